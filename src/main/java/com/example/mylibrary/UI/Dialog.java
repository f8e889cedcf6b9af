/*
 * Builds and shows alert dialogs from a stored Context. One is a platform dialog with a title, a
 * message and two buttons that only close it; the others inflate R.layout.info_dialog, color its
 * toolbar, set its title and message, and wire the ok and fechar buttons. The styled variants
 * store their AlertDialog in the shared field d, and their button listeners read d only when
 * clicked, so they dismiss whichever dialog this instance created most recently. Callers pass
 * OnButtonClick callbacks, which run before the dismiss.
 */
package com.example.mylibrary.UI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.mylibrary.R;

public class Dialog {
    /**
     * Supplies the inflater, colors and strings, and is handed to every AlertDialog.Builder.
     */
    Context context;
    /**
     * Most recent dialog built by a styled method or by Custom(View); each such call overwrites
     * it, and the button listeners read it to dismiss.
     */
    AlertDialog d;
    public Dialog(Context context) {
        this.context=context;
    }
    /**
     * Platform-styled dialog whose two buttons only dismiss and take no callback, so the caller
     * receives no result from either.
     */
    public void simpleSystem(String title,String message,String positive,String negative){
        android.app.AlertDialog.Builder imageDialog=new android.app.AlertDialog.Builder(context);
        imageDialog.setTitle(title);
        imageDialog.setMessage(message);
        imageDialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        imageDialog.setNegativeButton(negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // This local shadows the field d, so the field keeps pointing at whatever styled dialog
        // was shown before.
        android.app.AlertDialog d=imageDialog.create();
        d.show();
    }
    public void Info(String message){

        android.app.AlertDialog.Builder imageDialog = new android.app.AlertDialog.Builder(context);
        // The layout is inflated with a null parent because setView attaches it later; with no
        // parent, the root's layout_ attributes are not applied.
        LayoutInflater   inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LinearLayout Layout = (LinearLayout) inflater.inflate(R.layout.info_dialog, null);

        Toolbar toolbar=(Toolbar)Layout.findViewById(R.id.toolbar);
        // Info, Warning, Danger and Custom share this layout and differ only in toolbar color,
        // title string and which buttons are wired.
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.info));
        toolbar.setTitle(context.getString(R.string.info));
        toolbar.setTitleTextColor(Color.WHITE);
        TextView lbl_msg=(TextView)Layout.findViewById(R.id.message);

        // Only ok is wired here; fechar keeps whatever visibility the layout declares.
        Button ok=(Button)Layout.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        lbl_msg.setText(message);
        imageDialog.setView(Layout);
        // d is assigned before show, and the ok listener reads it only at click time, so it sees
        // this dialog unless another call on this instance has replaced d first.
        d= imageDialog.create();
        d.show();
    }
    /**
     * Identical to Info except for the alert color and the alert title string.
     */
    public void Warning(String message){
        android.app.AlertDialog.Builder imageDialog = new android.app.AlertDialog.Builder(context);
        LayoutInflater   inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LinearLayout Layout = (LinearLayout) inflater.inflate(R.layout.info_dialog, null);

        Toolbar toolbar=(Toolbar)Layout.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.alert));
        toolbar.setTitle(context.getString(R.string.alert));
        toolbar.setTitleTextColor(Color.WHITE);
        TextView lbl_msg=(TextView)Layout.findViewById(R.id.message);

        Button ok=(Button)Layout.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        lbl_msg.setText(message);
        imageDialog.setView(Layout);
        d= imageDialog.create();
        d.show();
    }
    /**
     * Two-button danger dialog: fechar is made visible and only dismisses, while ok runs
     * positive_action with the clicked view and then dismisses.
     */
    public void Danger(String message, final OnButtonClick positive_action
    ){

        android.app.AlertDialog.Builder imageDialog = new android.app.AlertDialog.Builder(context);
        LayoutInflater   inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LinearLayout Layout = (LinearLayout) inflater.inflate(R.layout.info_dialog, null);

        Toolbar toolbar=(Toolbar)Layout.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.danger));
        toolbar.setTitle(context.getString(R.string.danger));
        toolbar.setTitleTextColor(Color.WHITE);
        TextView lbl_msg=(TextView)Layout.findViewById(R.id.message);

        Button ok=(Button)Layout.findViewById(R.id.ok);
        Button fechar=(Button)Layout.findViewById(R.id.fechar);
        fechar.setVisibility(View.VISIBLE);
        fechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              d.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, so it still sees the dialog open.
                positive_action.onClick(v);
                d.dismiss();
            }
        });




        lbl_msg.setText(message);
        imageDialog.setView(Layout);
        d= imageDialog.create();
        d.show();
    }

    /**
     * Like the two-argument Danger, but either callback may be null, in which case its button just
     * dismisses.
     */
    public void Danger(String message,final OnButtonClick positive_action,final OnButtonClick negative_action
                         ){

        android.app.AlertDialog.Builder imageDialog = new android.app.AlertDialog.Builder(context);
        LayoutInflater   inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LinearLayout Layout = (LinearLayout) inflater.inflate(R.layout.info_dialog, null);

        Toolbar toolbar=(Toolbar)Layout.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.danger));
        toolbar.setTitle(context.getString(R.string.danger));
        toolbar.setTitleTextColor(Color.WHITE);
        TextView lbl_msg=(TextView)Layout.findViewById(R.id.message);

        Button ok=(Button)Layout.findViewById(R.id.ok);
        Button fechar=(Button)Layout.findViewById(R.id.fechar);
        fechar.setVisibility(View.VISIBLE);
        fechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(negative_action!=null){
                    negative_action.onClick(v);
                }
                d.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(positive_action!=null){
                    positive_action.onClick(v);
                }

                d.dismiss();
            }
        });




        lbl_msg.setText(message);
        imageDialog.setView(Layout);
        d= imageDialog.create();
        d.show();
    }


    /**
     * Same as the three-argument Danger, but the toolbar takes the caller's color as a raw ARGB
     * int rather than a resource. For example, 0xFF2196F3 is opaque blue, while a resource id
     * passed here would be read as a color value itself. The title still comes from
     * R.string.danger.
     */
    public void Custom(int color,String message,final OnButtonClick positive_action,final OnButtonClick negative_action
    ){

        android.app.AlertDialog.Builder imageDialog = new android.app.AlertDialog.Builder(context);
        LayoutInflater   inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LinearLayout Layout = (LinearLayout) inflater.inflate(R.layout.info_dialog, null);

        Toolbar toolbar=(Toolbar)Layout.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(color);
        toolbar.setTitle(context.getString(R.string.danger));
        toolbar.setTitleTextColor(Color.WHITE);
        TextView lbl_msg=(TextView)Layout.findViewById(R.id.message);

        Button ok=(Button)Layout.findViewById(R.id.ok);
        Button fechar=(Button)Layout.findViewById(R.id.fechar);
        fechar.setVisibility(View.VISIBLE);
        fechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(negative_action!=null){
                    negative_action.onClick(v);
                }
                d.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(positive_action!=null){
                    positive_action.onClick(v);
                }

                d.dismiss();
            }
        });




        lbl_msg.setText(message);
        imageDialog.setView(Layout);
        d= imageDialog.create();
        d.show();
    }



    /**
     * Single-button danger dialog, built like Info but with the danger color and title.
     */
    public void Danger(String message){

        android.app.AlertDialog.Builder imageDialog = new android.app.AlertDialog.Builder(context);
        LayoutInflater   inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        LinearLayout Layout = (LinearLayout) inflater.inflate(R.layout.info_dialog, null);

        Toolbar toolbar=(Toolbar)Layout.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.danger));
        toolbar.setTitle(context.getString(R.string.danger));
        toolbar.setTitleTextColor(Color.WHITE);
        TextView lbl_msg=(TextView)Layout.findViewById(R.id.message);

        Button ok=(Button)Layout.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        lbl_msg.setText(message);
        imageDialog.setView(Layout);
        d= imageDialog.create();
        d.show();
    }


    /**
     * Shows a caller-built view with no toolbar or buttons. Nothing here wires a close action, so
     * closing depends on the view's own listeners or the builder's default back-press cancel. The
     * dialog is stored in d like the styled ones.
     */
    public void Custom(View view){
       android.app.AlertDialog.Builder imageDialog = new android.app.AlertDialog.Builder(context);
        imageDialog.setView(view);
        d= imageDialog.create();
        d.show();
    }


    /**
     * Callback for the styled dialogs' buttons; it receives the clicked Button view and runs
     * before the dialog is dismissed.
     */
    public interface OnButtonClick{
        void onClick(View view);
    }
}
