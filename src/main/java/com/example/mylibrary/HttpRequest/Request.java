/*
 * Runs one HTTP call off the UI thread through RequestHandler.makeServiceCall and hands the
 * response string to callbacks. Configuration comes through a constructor or the setters and must
 * be in place before execute(). onPreExecute may show a ProgressDialog, and doInBackground
 * performs the call and fires OnExecute on the worker thread. onPostExecute then passes the
 * response to Task on the UI thread, closes the dialog and may show an Alert, with the dialog
 * field shared between the pre and post steps.
 */
package com.example.mylibrary.HttpRequest;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.example.mylibrary.UI.Alert;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class Request extends AsyncTask<Void, String, String> {

    /**
     * Method codes passed on to makeServiceCall; GET is the default.
     */
    public static int POST=2, GET=1;
    Context context;
    private String Url;
    private List<NameValuePair> Params;
    private int Method = GET;
    private boolean dialogOnPreExecute = false;
    private ProgressDialog dialog;
    private String message_pre = null;
    private String message_post = null;
    private Task task;
    private OnPreExecute onPreExecute;
    private OnExecute onExecute;

    /**
     * Leaves the URL unset, so setUrl and the other setters must be called before execute().
     */
    public Request(Context context){
        this.context = context;
    }

    public Request(Context context, String url, int method, Task task){
        this.setUrl(url);
        this.setMethod(method);
        this.setDialogOnPreExecute(false);
        this.context=context;
        this.setTask(task);
    }

    public Request(Context context, String url, int method, String message_pre_execute, String message_post_execute, Task task){
        this.setUrl(url);
        this.setMethod(method);
        this.setDialogOnPreExecute(true);
        this.context=context;
        this.setMessageOnPreExecute(message_pre_execute);
        this.setMessageOnPostExecute(message_post_execute);
        this.setTask(task);
    }

    public Request(Context context, String url, int method, ArrayList<NameValuePair> params, Task task){
        this.setUrl(url);
        this.setParams(params);
        this.setMethod(method);
        this.setDialogOnPreExecute(false);
        this.context=context;
        this.setTask(task);
    }

    /**
     * Turns the progress dialog on but leaves the post message null, so no Alert follows.
     */
    public Request(Context context, String url, int method, ArrayList<NameValuePair> params, String message_pre_execute, Task task){
        this.setUrl(url);
        this.setParams(params);
        this.setMethod(method);
        this.setDialogOnPreExecute(true);
        this.context=context;
        this.setMessageOnPreExecute(message_pre_execute);
        this.setTask(task);
    }

    public Request(Context context, String url, int method, ArrayList<NameValuePair> params, String message_pre_execute, String message_post_execute, Task task){
        this.setUrl(url);
        this.setParams(params);
        this.setMethod(method);
        this.setDialogOnPreExecute(true);
        this.context=context;
        this.setMessageOnPreExecute(message_pre_execute);
        this.setMessageOnPostExecute(message_post_execute);
        this.setTask(task);
    }

    @Override
    protected void onPreExecute() {
        // The dialog needs both the flag and a pre message. With a null message nothing is shown,
        // and the null check in onPostExecute then skips the dismiss.
        if (this.isDialogOnPreExecute()) {
            if (this.getMessage_pre()!=null){
                super.onPreExecute();
                this.setDialog(new ProgressDialog(context));
                this.getDialog().setMessage(this.getMessage_pre());
                // Together these stop the user from closing the dialog by pressing back or
                // touching outside it, so it stays until onPostExecute dismisses it.
                this.getDialog().setCancelable(false);
                this.getDialog().setCanceledOnTouchOutside(false);
                this.getDialog().show();
            }
        }

        if(onPreExecute!=null){
            onPreExecute.onPreExecute();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        String response;
        RequestHandler Rh = new RequestHandler();

        // The params field picks the overload: a list selects the three-argument call, and null
        // selects the two-argument one.
        if (this.getParams() != null) {
            response = Rh.makeServiceCall(this.getUrl(), this.getMethod(), this.getParams());
        } else {
            response = Rh.makeServiceCall(this.getUrl(), this.getMethod());
        }

        // Runs on the background thread, so the callback must not touch views. It receives the
        // same response that Task gets later.
        if(onExecute!=null){
            onExecute.onExecute(response);
        }

        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        // Task runs before the dialog is dismissed, so the dialog is still showing while make()
        // works.
        if (this.getTask() != null) {
            this.getTask().make(response);
        }

        if (this.isDialogOnPreExecute()) {

            if (this.getDialog() != null)
                this.getDialog().dismiss();

            // A post message only appears when the dialog flag is also true, which the
            // message-taking constructors set.
            if (this.getMessage_post() != null) {
                Alert a = new Alert(context);
                a.simpleLongAlert(this.getMessage_post());
            }

        }
    }

    /**
     * The getters are private, so outside code can write the configuration but never read it.
     */
    private String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    private List<NameValuePair> getParams() {
        return Params;
    }

    public void setParams(List<NameValuePair> params) {
        Params = params;
    }

    private int getMethod() {
        return Method;
    }

    public void setMethod(int method) {
        Method = method;
    }

    private boolean isDialogOnPreExecute() {
        return dialogOnPreExecute;
    }

    public void setDialogOnPreExecute(boolean dialogOnPreExecute) {
        this.dialogOnPreExecute = dialogOnPreExecute;
    }

    private ProgressDialog getDialog() {
        return dialog;
    }

    private void setDialog(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    private String getMessage_pre() {
        return message_pre;
    }

    public void setMessageOnPreExecute(String MessageOnPreExecute) {
        this.message_pre = MessageOnPreExecute;
    }

    private String getMessage_post() {
        return message_post;
    }

    public void setMessageOnPostExecute(String MessageOnPostExecute) {
        this.message_post = MessageOnPostExecute;
    }

    private Task getTask(){
        return task;
    }

    public void setTask(Task task){
        this.task=task;
    }

    public interface OnPreExecute{
        void onPreExecute();
    }

    public void setOnPreExecute(OnPreExecute onPreExecute){
        this.onPreExecute = onPreExecute;
    }

    public interface OnExecute{
        void onExecute(String response);
    }

    public void setOnExecute(OnExecute onExecute){
        this.onExecute = onExecute;
    }



}
