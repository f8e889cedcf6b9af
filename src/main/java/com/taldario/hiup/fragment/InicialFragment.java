package com.taldario.hiup.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldario.hiup.R;

/**
 * Start screen (drawer row 0): the conversation list, as a child ConversasFragment, whose menu
 * (people, about, twitcode) shows with it.
 */
public class InicialFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inicial, container, false);
        // After a recreation the child manager restores the list itself.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container_inicial, new ConversasFragment())
                    .commit();
        }
        return rootView;
    }
}
