/*
 * Background task that posts a phone number and a group id to the server's Remover_do_Grupo.php
 * script and returns the "result" string from its JSON reply. onPostExecute ignores the value, so
 * a caller sees it only by waiting on the task's result.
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

public class RemoverDoGrupo extends AsyncTask<String, String, String>{
	
	String Tel;
	String Id;
    String url = URLs.SERVER+"Remover_do_Grupo.php";
    /**
     * Null unless the reply parses and contains a "result" field.
     */
    String success;


    public RemoverDoGrupo(String tel, String id) {
        super();
        Tel = tel;
        Id = id;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    protected String doInBackground(String... args) {

        List<org.apache.http.NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("Tel", Tel));
        params.add(new BasicNameValuePair("Id", Id));

        ServiceHandler Sh = new ServiceHandler();
        String json_str = Sh.makeServiceCall(url, ServiceHandler.POST, params);

        try {
            JSONObject jsonObj = new JSONObject(json_str);

            success = jsonObj.getString("result");

        } catch (JSONException ignored) {}
        return success;
    }
    protected void onPostExecute(String file_url) {
    }

}
