/*
 * Sends a password and the phone number stored in the local database to the server's
 * esqueciMeuLocker.php script. A reply of exactly "1" dismisses the given dialog, clears the saved
 * locker and reopens MainActivity. Any other reply shows an error toast. A progress dialog is
 * shown in onPreExecute and dismissed in onPostExecute, which AsyncTask always runs in that order
 * around doInBackground.
 */
package com.taldario.hiup.Async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.taldario.hiup.activity.MainActivity;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class esqueciMeuLocker extends AsyncTask<String, String, String> {

    private ProgressDialog pDialog;
    Activity activity;
    String Senha;
    AlertDialog dialog;

    DatabaseHandler DH;

    /**
     * The value given as senha is posted under the "senha" key.
     */
    public esqueciMeuLocker(Activity activity, String senha, AlertDialog dialog) {
        this.activity = activity;
        this.Senha = senha;
        this.dialog = dialog;
        // The handler is created here, on the calling thread. The same instance reads the phone
        // number in doInBackground and clears the locker in onPostExecute.
        DH = new DatabaseHandler(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(this.activity);
        pDialog.setMessage("Enviando...");
        pDialog.setIndeterminate(false);
        // The dialog can't be cancelled, so the user can't leave it while the request is still
        // running.
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected String doInBackground(String... arg0) {

        ServiceHandler Sh = new ServiceHandler();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("senha", Senha));
        params.add(new BasicNameValuePair("usuario", DH.getTelefone()));


        return Sh.makeServiceCall(URLs.SERVER + "esqueciMeuLocker.php", ServiceHandler.POST, params);

    }

    @Override
    protected void onPostExecute(String json_str) {
        pDialog.dismiss();
        Log.d("json", String.valueOf(json_str));
        try {
            // Only the exact text "1" counts as success. Replies such as "0" or JSON go to the
            // else branch. A null reply throws here and reaches the catch, which shows the same
            // toast.
            if (json_str.equals("1")) {
                // sucesso
                dialog.dismiss();
                // remove o locker salvo
                DH.updateLocker(null);
                // Finishing the current activity after starting MainActivity removes it from the
                // back stack.
                Intent i = new Intent(activity, MainActivity.class);
                activity.startActivity(i);
                activity.finish();
            } else {
                Toast.makeText(activity, "Senha incorreta!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, "Senha incorreta!", Toast.LENGTH_LONG).show();
        }


    }

}
