/*
 * Lists the broadcast lists stored in the local database, one card per list. Tapping a card opens
 * BroadCastActivity with that list's recipients. Long-pressing a card offers deletion after a
 * confirmation dialog. The list is read once in onCreateView. A deletion removes the database
 * entry, the in-memory item and the card, and shows "Sem Listas" once none remain. The floating
 * button opens EncaminharActivity and finishes the host activity.
 */
package com.taldario.hiup.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldario.hiup.R;
import com.taldario.hiup.activity.BroadCastActivity;
import com.taldario.hiup.activity.EncaminharActivity;
import com.taldario.hiup.model.Transmissao;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.Parametros;

import java.util.ArrayList;

public class TransmissionListFragment extends Fragment{

    DatabaseHandler DH;
    LinearLayout container;
    TextView status;
    /**
     * The confirmation dialog on screen, if any; dismissDialog clears it.
     */
    Dialog d;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup c, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_transmission_list, c, false);
        DH = new DatabaseHandler(getActivity());

        FloatingActionButton add = (FloatingActionButton) rootView.findViewById(R.id.fab);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), EncaminharActivity.class);
                startActivity(i);
                // The host activity is finished right after the start, so it does not stay on the
                // back stack beneath EncaminharActivity.
                getActivity().finish();
            }
        });

        status = (TextView) rootView.findViewById(R.id.status);
        status.setVisibility(View.GONE);

        container = (LinearLayout) rootView.findViewById(R.id.container);

        // Read once; later changes come only from deletions made on this screen.
        final ArrayList<Transmissao> listas = DH.getTransmissoes();

        // Cleared first, so that only the cards built from this read are shown.
        container.removeAllViews();

        if (listas.size() > 0) {
            for (final Transmissao transmissao : listas) {
                final View v = inflater.inflate(R.layout.transmissoes_row, null);
                TextView title = (TextView) v.findViewById(R.id.title);
                title.setText(transmissao.getNome());

                TextView data = (TextView) v.findViewById(R.id.releaseYear);
                data.setText(transmissao.getData());

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The recipients go through a static field, set before startActivity so
                        // BroadCastActivity can read it; the title and id go as extras.
                        Parametros.enviarPara = transmissao.getDestinatarios();
                        Intent i = new Intent(getActivity(), BroadCastActivity.class);
                        i.putExtra("title", transmissao.getNome());
                        i.putExtra("id", transmissao.getId());
                        startActivity(i);
                    }
                });


                // Gives each card a white background with rounded corners and a faint one-pixel
                // border.
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.WHITE);
                gd.setCornerRadius(5);
                gd.setStroke(1, 0x11110000);

                v.setBackgroundDrawable(gd);

                // Returning true consumes the long press, so the tap listener does not also fire.
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Apagar Lista");
                        builder.setMessage("Tem certeza que deseja apagar esta lista?");
                        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes in the database, then in the in-memory list, then on
                                // screen, and only then checks whether the list is empty.
                                DH.deleteTransmissao(transmissao.getId());
                                listas.remove(transmissao);
                                container.removeView(v);
                                if(listas.size()==0){
                                    status.setText("Sem Listas");
                                    status.setVisibility(View.VISIBLE);
                                }

                                dismissDialog();
                            }
                        });
                        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog();
                            }
                        });

                        d = builder.create();
                        d.show();
                        // A touch outside the dialog does not close it; the buttons do.
                        d.setCanceledOnTouchOutside(false);


                        return true;
                    }
                });
                container.addView(v);
            }
        }else{
            status.setText("Sem Listas");
            status.setVisibility(View.VISIBLE);
        }


        return rootView;
    }


    /**
     * Dismisses only a dialog that exists and is still showing. Clearing d makes a second call do
     * nothing.
     */
    private void dismissDialog() {
        if (d != null && d.isShowing()) {
            d.dismiss();
            d = null;
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

}
