/*
 * Converts percentages of the screen size, or of a parent view's layout-param size, into pixel
 * values and writes them into a view's size, margins or padding. It also adds centering rules for
 * views inside a RelativeLayout. The screen width and height are read in the constructor, or again
 * by calling getScreenSize, and every percentage method reads those two fields. Each value is
 * rounded up with Math.ceil, so a positive percentage of a nonzero dimension is at least 1 pixel.
 */
package com.example.mylibrary.Design;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class Size {
    /**
     * Screen size in pixels; both stay 0 until getScreenSize runs.
     */
    private int height=0, width=0;

    public Size(Activity activity){
        getScreenSize(activity);
    }

    /**
     * Refreshes the cached width and height from the activity's default display; call it again
     * after the screen size changes.
     */
    public void getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.width = size.x;
        this.height = size.y;
    }

    //usando o tamanho da tela
    public void setSize(View v, float width_percentage, float height_percentage) {
        // Percentage of screen height, rounded up: with a height of 1920 and 10.5, 1920 * 10.5 /
        // 100 = 201.6, which becomes 202.
        int h = (int) Math.ceil((getHeight() * height_percentage) / 100);
        int w = (int) Math.ceil((getWidth() * width_percentage) / 100);
        // The view must already have layout params. The fields are edited in place without
        // setLayoutParams, so nothing here requests a new layout.
        v.getLayoutParams().height = h;
        v.getLayoutParams().width = w;
    }

    /**
     * Sizes the view as a percentage of its parent's layout-param height and width. If the view
     * has no parent yet, it falls back to the screen size.
     */
    public void setSizeFromParent(View v, float width_percentage, float height_percentage){
        View r;
        ViewParent parent = v.getParent();
        if (parent==null) {
            Log.d("Size.java", "this.getParent() is null");
            int h = (int) Math.ceil((getHeight() * height_percentage) / 100);
            int w = (int) Math.ceil((getWidth() * width_percentage) / 100);
            v.getLayoutParams().height = h;
            v.getLayoutParams().width = w;
        }else{
            r = (View) parent;
            Log.d("altura",""+r.getLayoutParams().height);
            // These are the parent's declared layout-param values, not its measured size, so the
            // result depends on the parent having fixed pixel dimensions.
            int referenceHeight = r.getLayoutParams().height;
            int referenceWidth = r.getLayoutParams().width;
            int h = (int) Math.ceil((referenceHeight * height_percentage) / 100);
            int w = (int) Math.ceil((referenceWidth * width_percentage) / 100);
            v.getLayoutParams().height = h;
            v.getLayoutParams().width = w;
        }
    }

    /**
     * Replaces the view's layout params with new LinearLayout params. Top and bottom margins are
     * percentages of screen height; left and right are percentages of screen width.
     */
    public void setMarginLinear(View v, float top_percentage, float bottom_percentage, float left_percentage, float right_percentage) {
        int t = (int) Math.ceil((getHeight() * top_percentage) / 100);
        int b = (int) Math.ceil((getHeight() * bottom_percentage) / 100);
        int l = (int) Math.ceil((getWidth() * left_percentage) / 100);
        int r = (int) Math.ceil((getWidth() * right_percentage) / 100);
        int h = v.getLayoutParams().height;
        int w = v.getLayoutParams().width;

        // Only width and height carry over, so weight, gravity and every other field of the old
        // params is lost.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
        layoutParams.setMargins(l, t, r, b);

        v.setLayoutParams(layoutParams);
    }

    public void setMarginRelative(View v, float top_percentage, float bottom_percentage, float left_percentage, float right_percentage) {
        int t = (int) Math.ceil((getHeight() * top_percentage) / 100);
        int b = (int) Math.ceil((getHeight() * bottom_percentage) / 100);
        int l = (int) Math.ceil((getWidth() * left_percentage) / 100);
        int r = (int) Math.ceil((getWidth() * right_percentage) / 100);
        int h = v.getLayoutParams().height;
        int w = v.getLayoutParams().width;

        // Any RelativeLayout rules set earlier are dropped here, so call this before
        // centerVertical, centerHorizontal or centralize.
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        layoutParams.setMargins(l, t, r, b);

        v.setLayoutParams(layoutParams);
    }

    public void centerVertical(View v) {
        // The view's params must already be RelativeLayout.LayoutParams, otherwise the cast throws
        // ClassCastException. The new rule is added to those already present.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        v.setLayoutParams(layoutParams);
    }

    public void centerHorizontal(View v) {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        v.setLayoutParams(layoutParams);
    }

    public void setPadding(View v, float top_percentage, float bottom_percentage, float left_percentage, float right_percentage) {
        int t = (int) Math.ceil((getHeight() * top_percentage) / 100);
        int b = (int) Math.ceil((getHeight() * bottom_percentage) / 100);
        int l = (int) Math.ceil((getWidth() * left_percentage) / 100);
        int r = (int) Math.ceil((getWidth() * right_percentage) / 100);
        // View.setPadding takes left, top, right, bottom, which is why the computed values are
        // passed in that order.
        v.setPadding(l, t, r, b);
    }

    /**
     * Adds both centering rules, the same as calling centerHorizontal and then centerVertical.
     */
    public void centralize(View v) {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        v.setLayoutParams(layoutParams);
    }

    /**
     * Like setSize, but changes only the width and leaves the height untouched.
     */
    public void setWidth(View v, float width_percentage) {
        int w = (int) Math.ceil((getWidth() * width_percentage) / 100);
        v.getLayoutParams().width = w;
    }

    public void setHeight(View v, float height_percentage) {
        int h = (int) Math.ceil((getHeight() * height_percentage) / 100);
        v.getLayoutParams().height = h;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
