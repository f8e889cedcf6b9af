/*
 * Background task that posts two phone numbers to the server's delete_conversa.php script and
 * reads the "result" field of the JSON reply. doInBackground returns that value, but onPostExecute
 * does nothing with it.
 */
package com.taldario.hiup.Async;

import android.os.AsyncTask;

import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.URLs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

//AsynTask que apaga conversa no servidor
public class ApagaConversa extends AsyncTask<String, String, String> {

    String Tel1, Tel2;
    String url = URLs.SERVER+"delete_conversa.php";
    /**
     * Stays null when the reply is not valid JSON or has no "result" field, and that null is what
     * gets returned.
     */
    String success;

    public ApagaConversa(String Tel1, String Tel2) {
        super();
        this.Tel1 = Tel1;
        this.Tel2 = Tel2;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected String doInBackground(String... args) {

        List<org.apache.http.NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("Tel1", Tel1));
        params.add(new BasicNameValuePair("Tel2", Tel2));
        ServiceHandler Sh = new ServiceHandler();

        String json = Sh.makeServiceCall(url, ServiceHandler.POST, params);

        try {

            JSONObject jsonObj = new JSONObject(json);
            success = jsonObj.getString("result");

        } catch (JSONException ignored) {}
        return success;
    }
    protected void onPostExecute(String file_url) {

    }

}
