/*
 * Posts the locally stored phone number under "Login" to URLs.getMyInfo and saves the reply's
 * "FotoMax" value through SetimgPerfil. No UI work is done, and the result is always null.
 */
package com.taldario.hiup.Async;

import android.content.Context;
import android.os.AsyncTask;

import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class getMyInfo extends AsyncTask<String, String, String> {

    Context c;

    public getMyInfo(Context c) {
        super();
        this.c = c;
    }

    @Override
    protected String doInBackground(String... params) {

        DatabaseHandler DH = new DatabaseHandler(c);

        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("Login", DH.getTelefone()));

        ServiceHandler Sh = new ServiceHandler();
        String json_string = Sh.makeServiceCall(URLs.getMyInfo, ServiceHandler.POST, param);

        try {
            JSONObject json = new JSONObject(json_string);
            // optString returns an empty string when "FotoMax" is absent, so a reply without it
            // still calls SetimgPerfil. Only a reply that fails to parse as a JSON object skips
            // the save.
            String Foto = json.optString("FotoMax");
            DH.SetimgPerfil(Foto);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return null;
    }


}
