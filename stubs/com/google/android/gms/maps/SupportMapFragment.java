// Stand-in for Google Maps (com.google.android.gms:play-services-maps), which cannot be had here.
// A support Fragment (usable as <fragment class="com.google.android.gms.maps.SupportMapFragment">)
// whose view is a ScrollView holding the plain GoogleMap's rows; getMapAsync calls back at once.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SupportMapFragment extends Fragment {

    private LinearLayout rows;
    private GoogleMap map;

    public SupportMapFragment() {
    }

    private GoogleMap map(Context context) {
        if (map == null) {
            rows = new LinearLayout(context);
            rows.setOrientation(LinearLayout.VERTICAL);
            map = new GoogleMap(rows);
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map(inflater.getContext());
        if (rows.getParent() != null) {
            ((ViewGroup) rows.getParent()).removeView(rows);
        }
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(rows, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scroll;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map(getContext()));
    }
}
