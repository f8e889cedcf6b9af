/*
 * Callback that Request invokes on the UI thread with the response string.
 */
package com.example.mylibrary.HttpRequest;

public interface Task {
    void make(String response);
}
