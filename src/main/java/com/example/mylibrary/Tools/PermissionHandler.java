/*
 * Checks runtime permissions for one activity and asks for any that are missing. Each check
 * returns true only when the permission is already held, or, for the SDK-gated methods, when the
 * device is below API 23. A false result means a request may have been started, and the answer
 * arrives later in the activity's onRequestPermissionsResult under the request code used.
 */
package com.example.mylibrary.Tools;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHandler {
    private Activity activity;

    public PermissionHandler (Activity activity){
        this.activity = activity;
    }

    /**
     * On API 23 and up, a missing permission is requested with the caller's requestId and false is
     * returned at once. Below that level permissions are granted at install, so the method returns
     * true.
     */
    public boolean requestPermission(String permission, int requestId) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{permission}, requestId);
            } else {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    public boolean checkForInternet(){
        boolean result=false;
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED){
           // When Android says a rationale should be shown, no request is made, so the caller gets
           // false without any dialog appearing.
           if(!ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.INTERNET)){
               ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.INTERNET}, 1);
           }
        }else{
            result=true;
        }
        return result;
    }

    public boolean checkForCamera(){
        boolean result=false;
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            if(!ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.CAMERA)){
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
            }
        }else{
            result=true;
        }
        return result;
    }

    public boolean checkForReadExternalStorage() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Uses request code 123, unlike the other checks, which use 1 or the caller's id.
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
            } else {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Returns nothing, so the caller only learns the outcome through onRequestPermissionsResult
     * with request code 1.
     */
    public void checkForContacts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
            }
        }
    }

}
