/*
 * Inflates the about layout and fills two text views: the version line from util.getAppVersion for
 * the hosting activity, and the site from URLs.SITE.
 */
package com.taldario.hiup.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldario.hiup.R;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;

/**
 * About: the app's name, its version and the site (a link).
 */
public class SobreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sobre, container, false);

        TextView versao = (TextView) rootView.findViewById(R.id.versao);
        // getActivity() is available here because onCreateView only runs while the fragment is
        // attached.
        versao.setText("Versão " + util.getAppVersion(getActivity()));

        TextView site = (TextView) rootView.findViewById(R.id.site);
        site.setText(URLs.SITE);
        return rootView;
    }
}
