/*
 * Shows one-line user messages from a stored Context, either as a Toast or as a Snackbar anchored
 * to a CoordinatorLayout that the caller passes in. Each method builds its message and shows it in
 * a single call.
 */
package com.example.mylibrary.UI;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

public class Alert {
    /**
     * Used only by the Toast methods; the Snackbar methods take their anchor view from the caller
     * instead.
     */
    private Context contexto;

    public Alert(Context context){
        this.contexto=context;
    }


    public void simpleLongAlert(String message){
        Toast.makeText(contexto,message,Toast.LENGTH_LONG).show();
    }

    public void simpleShort(String message){
        Toast.makeText(contexto,message,Toast.LENGTH_SHORT).show();
    }

    public void snackLong(String message,CoordinatorLayout coordinatorLayout){
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }
    public void snackShort(String message,CoordinatorLayout coordinatorLayout){
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    /**
     * Same as the two-argument long Snackbar, but adds one action button whose label and click
     * listener go straight to setAction.
     */
    public void snackLong(String message,CoordinatorLayout coordinatorLayout,String action_title,View.OnClickListener action){
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).setAction(action_title, action);
        snackbar.show();
    }

    public void snackShort(String message,CoordinatorLayout coordinatorLayout,String action_title,View.OnClickListener action){
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT).setAction(action_title, action);
        snackbar.show();
    }


}
