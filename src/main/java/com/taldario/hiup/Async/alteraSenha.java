/*
 * Background task that sends the local user's number and two password fields to the server's
 * alteraSenha.php script and maps the plain-text reply to a toast. A non-cancelable progress
 * dialog covers the request. The caller's AlertDialog is dismissed only when the server answers
 * "1", so after any other reply it stays open for another attempt.
 */
package com.taldario.hiup.Async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class alteraSenha extends AsyncTask<String, String, String>{

    Activity activity;
    String Senha1,Senha2;
    private ProgressDialog pDialog;
    AlertDialog dialog;

    public alteraSenha( Activity activity, String senha1, String senha2, AlertDialog dialog  ) {
        this.activity = activity;
        Senha1 = senha1;
        Senha2 = senha2;
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog( activity );
        pDialog.setMessage("Alteranmdo Senha...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected String doInBackground(String... p) {

        ServiceHandler Sh = new ServiceHandler();
        // The database is opened on the worker thread to read the stored number.
        DatabaseHandler DH = new DatabaseHandler( activity );

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("Usuario", DH.getTelefone() ));
        params.add(new BasicNameValuePair("Senha1", Senha1 ));
        params.add(new BasicNameValuePair("Senha2", Senha2 ));

        // The reply is returned raw, not parsed as JSON.
        String json = Sh.makeServiceCall(URLs.SERVER + "alteraSenha.php", ServiceHandler.POST, params);

        return json;
    }

    @Override
    protected void onPostExecute( String json ) {
        super.onPostExecute(json);
        pDialog.dismiss();

        try {
            // Reply codes are "1" for success, "2" for a rejected current password, and anything
            // else for a generic failure. The comparison is exact, so surrounding whitespace falls
            // to the generic branch.
            if( json.equals("1") ){
                Toast.makeText( activity, "Senha alterada com sucesso!", Toast.LENGTH_LONG ).show();
                dialog.dismiss();
            }

            else if( json.equals("2") )
                Toast.makeText( activity, "Senha atual incorreta!", Toast.LENGTH_LONG ).show();

            else
                Toast.makeText( activity, "Falha ao alterar senha!", Toast.LENGTH_LONG ).show();

        } catch (Exception e) {
            // A null reply throws on equals and also ends in the failure toast.
            e.printStackTrace();
            Toast.makeText( activity, "Falha ao alterar senha!", Toast.LENGTH_LONG ).show();
        }
    }
}
