package com.example.mylibrary.model;

import android.support.v4.app.Fragment;

/**
 * One row of the navigation drawer: the title shown in the list and the fragment put into
 * container_body when the row is tapped (null: the tap changes nothing).
 */
public class NavDrawerItem {
    private String title;
    private Fragment fragment;

    public NavDrawerItem(String title, Fragment fragment) {
        this.title = title;
        this.fragment = fragment;
    }

    public String getTitle() {
        return title;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
