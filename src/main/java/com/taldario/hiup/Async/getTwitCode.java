/*
 * Looks up a Twitcode by its id through getTwitCode.php while a non-cancellable progress dialog is
 * shown. When the reply's "result" is "1", its nome, message, data and foto fields go to
 * util.handleTwitCode, which runs on the main thread in onPostExecute. Any other result, or any
 * parse problem, shows the same failure toast.
 */
package com.taldario.hiup.Async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class getTwitCode extends AsyncTask<String, String, String> {

    Activity context;
    String Id;
    private ProgressDialog pDialog;

    public getTwitCode(Activity context, String id) {
        this.Id = id;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(context);
        pDialog.setMessage("Lendo Twitcode...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected String doInBackground(String... p) {
        String json_str = null;

        ServiceHandler Sh = new ServiceHandler();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("Id", Id));

        json_str = Sh.makeServiceCall(URLs.SERVER + "getTwitCode.php", ServiceHandler.POST, params);

        return json_str;

    }

    @Override
    protected void onPostExecute(String json) {
        super.onPostExecute(json);
        pDialog.dismiss();
        try {
            // A reply that isn't a JSON object throws here and lands in the catch, which shows the
            // failure toast.
            JSONObject object = new JSONObject(json);
            if (object.getString("result").equals("1")) {
                // All four fields are read before handleTwitCode is called. If any one is missing,
                // getString throws and nothing is handled, instead of passing partial data.
                String nome = object.getString("nome");
                String mensagem = object.getString("message");
                String data = object.getString("data");
                String foto = object.getString("foto");

                util u = new util();
                u.handleTwitCode(context, mensagem, nome, data, foto);

            } else {
                Toast.makeText(context, "Falha ao ler Twitcode!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Falha ao ler Twitcode!", Toast.LENGTH_LONG).show();
        }


    }

}
