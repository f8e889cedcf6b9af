package com.taldario.hiup.Async;

import android.app.Activity;
import android.os.AsyncTask;

import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.URLs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Takes the user out of a group on the server. The result (read with get()) is the server's
 * "result" text, or "Falha" when the call or its reply fails.
 */
public class SairDoGrupo extends AsyncTask<String, String, String> {

    Activity activity;
    String Tel;
    String Id;

    public SairDoGrupo(Activity activity, String tel, String id) {
        this.activity = activity;
        this.Tel = tel;
        this.Id = id;
    }

    @Override
    protected String doInBackground(String... args) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("Tel", Tel));
        params.add(new BasicNameValuePair("Id", Id));

        String json_str = new ServiceHandler().makeServiceCall(URLs.SERVER + "Remover_do_Grupo.php", ServiceHandler.POST, params);
        try {
            return new JSONObject(json_str).getString("result");
        } catch (Exception e) {
            e.printStackTrace();
            return "Falha";
        }
    }
}
