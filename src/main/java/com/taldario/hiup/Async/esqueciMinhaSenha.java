/*
 * Posts an email address to the server's esqueciMinhaSenha.php script behind a non-cancellable
 * progress dialog. The reply is checked in onPostExecute. Exactly "1" shows a success toast and
 * closes the given dialog. Anything else shows a failure toast.
 */
package com.taldario.hiup.Async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.URLs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class esqueciMinhaSenha extends AsyncTask<String, String, String> {

    private ProgressDialog pDialog;
    Activity activity;
    String Email;
    AlertDialog dialog;

    public esqueciMinhaSenha(Activity activity, String email, AlertDialog dialog) {
        this.activity = activity;
        this.Email = email;
        this.dialog = dialog;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(activity);
        pDialog.setMessage("Enviando...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected String doInBackground(String... arg0) {

        ServiceHandler Sh = new ServiceHandler();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The key is "Email" with a capital E, unlike the lowercase keys the other requests use.
        params.add(new BasicNameValuePair("Email", Email));

        return Sh.makeServiceCall(URLs.SERVER + "esqueciMinhaSenha.php", ServiceHandler.POST, params);

    }

    @Override
    protected void onPostExecute(String json_str) {
        pDialog.dismiss();
        Log.d("json", String.valueOf(json_str));
        try {
            // A null reply throws on equals and is handled by the catch below with the same
            // failure toast.
            if (json_str.equals("1")) {
                // sucesso
                Toast.makeText(activity, "Email enviado com sucesso!", Toast.LENGTH_LONG).show();
                // The dialog is dismissed only on success. On failure it stays open, so the user
                // can correct the address and try again.
                dialog.dismiss();
            } else {
                Toast.makeText(activity, "Falha ao enviar email!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Falha ao enviar email!", Toast.LENGTH_LONG).show();
        }


    }

}
