/*
 * Background task that posts a message with its group id, sender and date to the server's
 * enviaMensagemGrupo.php script. The reply is discarded, onPreExecute and onPostExecute add
 * nothing, and doInBackground always returns null.
 */
package com.taldario.hiup.Async;

import android.os.AsyncTask;

import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.URLs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

//AsynTask pra mandar mensagem para grupo
public class enviaMensagemGrupo extends AsyncTask<String, String, String>{

    String url = URLs.SERVER+"enviaMensagemGrupo.php";
    /**
     * Set once by the constructor; the varargs passed to execute are not used.
     */
    private String ID, Mensagem, Remetente, Data;

    public enviaMensagemGrupo( String Msg, String id, String Rem, String data) {
        Mensagem = Msg;
        ID = id;
        Remetente = Rem;
        Data = data;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... args) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("Mensagem", Mensagem));
        params.add(new BasicNameValuePair("Remetente", Remetente));
        params.add(new BasicNameValuePair("ID", ID));
        params.add(new BasicNameValuePair("Data", Data));

        ServiceHandler Sh = new ServiceHandler();

        Sh.makeServiceCall(url, ServiceHandler.POST, params);
        return null;
    }

    @Override
    protected void onPostExecute(String file_url) {}

}
