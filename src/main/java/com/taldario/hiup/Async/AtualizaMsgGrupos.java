package com.taldario.hiup.Async;

import android.content.Context;
import android.os.AsyncTask;

import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the new messages of one group and stores them. It sends no "listview_refresh": Grupo,
 * its only caller, runs it on that broadcast, so sending it would loop. Grupo shows the stored
 * messages when it next reloads its list from the database (onResume, the next broadcast).
 */
public class AtualizaMsgGrupos extends AsyncTask<String, String, String> {

    String id;
    Context context;

    public AtualizaMsgGrupos(String id, Context context) {
        this.id = id;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... args) {
        DatabaseHandler DH = new DatabaseHandler(context);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("Telefone", DH.getTelefone()));
        params.add(new BasicNameValuePair("ID", id));

        // 2 = POST
        String json = new ServiceHandler().makeServiceCall(URLs.SERVER + "getMensagensGrupo.php", 2, params);
        try {
            JSONArray mensagens = new JSONArray(json);
            for (int i = 0; i < mensagens.length(); i++) {
                JSONObject obj = mensagens.getJSONObject(i);
                // Texts arrive URL-encoded, as the app sent them. Stored as seen ("S"): the group
                // is on screen.
                DH.addMensagemGrupo(obj.getString("ID"), URLDecoder.decode(obj.getString("Cont"), "UTF-8"),
                        obj.getString("Remetente"), obj.getString("Data"), obj.getString("Nome"), "S", obj.getString("Tipo"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
