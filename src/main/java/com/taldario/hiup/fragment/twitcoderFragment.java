package com.taldario.hiup.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taldario.hiup.Async.addTwitCode;
import com.taldario.hiup.R;
import com.taldario.hiup.util.Parametros;
import com.taldario.hiup.util.util;

/**
 * TwitCoder: a message is stored on the server as a twitcode; addTwitCode then shows the QR code
 * of its id, which HiCard's scan reads back.
 */
public class twitcoderFragment extends Fragment {

    EditText mensagem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_twitcoder, container, false);
        mensagem = (EditText) rootView.findViewById(R.id.mensagem);

        Button gerar = (Button) rootView.findViewById(R.id.gerar);
        gerar.setBackgroundColor(getResources().getColor(Parametros.colorPrimaryDark));
        gerar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = mensagem.getText().toString().trim();
                // An empty message goes out too: the server refuses it and addTwitCode says so.
                if (util.isConnected(getActivity())) {
                    new addTwitCode(msg, getActivity()).execute();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.sem_conexao), Toast.LENGTH_LONG).show();
                }
            }
        });
        return rootView;
    }
}
