package com.taldario.hiup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.mylibrary.model.NavDrawerItem;
import com.taldario.hiup.R;

import java.util.ArrayList;

/**
 * MainActivity's drawer: the library's drawer with the app's header and five fixed rows. A tap
 * reports the row's position to the FragmentDrawerListener (MainActivity.displayView), which picks
 * the screen: 0 start, 1 groups, 2 HiCards, 3 HiScan, 4 broadcast lists.
 */
public class FragmentDrawer extends com.example.mylibrary.activity.FragmentDrawer {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<NavDrawerItem> rows = new ArrayList<>();
        rows.add(new NavDrawerItem(getString(R.string.app_name), null));
        rows.add(new NavDrawerItem(getString(R.string.nav_item_grupos), null));
        rows.add(new NavDrawerItem(getString(R.string.nav_item_hicards), null));
        rows.add(new NavDrawerItem(getString(R.string.nav_item_hiscan), null));
        rows.add(new NavDrawerItem(getString(R.string.nav_item_list_transmission), null));
        setMenuItems(rows);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        // The app's header (photo and name, which MainActivity fills in and opens the profile
        // from) takes the place of the library's.
        View cabecalho = layout.findViewById(R.id.nav_header_container);
        int posicao = layout.indexOfChild(cabecalho);
        layout.removeViewAt(posicao);
        layout.addView(inflater.inflate(R.layout.drawer_header, layout, false), posicao);
        return layout;
    }
}
