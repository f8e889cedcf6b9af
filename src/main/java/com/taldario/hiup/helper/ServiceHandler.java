package com.taldario.hiup.helper;

import com.example.mylibrary.HttpRequest.RequestHandler;

/**
 * The app's HTTP helper: the library's RequestHandler under the name the app's code uses.
 * makeServiceCall(url, 1 GET | 2 POST [, params]) returns the response body, or null when the
 * call fails.
 */
public class ServiceHandler extends RequestHandler {
}
