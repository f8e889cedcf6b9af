/*
 * Background task that posts one message, with sender, recipient and date, to the server's
 * enviaMensagem.php script. The reply is only written to the debug log and doInBackground always
 * returns null, so callers get no delivery status from it.
 */
package com.taldario.hiup.Async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

//AsynTask envia mensagem pro servidor
public class enviaMensagem extends AsyncTask<String, String, String>{

    DatabaseHandler DH;
    String url = URLs.SERVER+"enviaMensagem.php";
    /**
     * All four values are fixed at construction; the arguments passed to execute are ignored.
     */
    private String Mensagem, Destinatario, Remetente, Data;

    public enviaMensagem( String Msg, String Dest, String Rem, String data, Context C) {
        Mensagem = Msg;
        Destinatario = Dest;
        Remetente = Rem;
        Data = data;
        DH = new DatabaseHandler( C );
    }

    @Override
    protected String doInBackground(String... args) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("Mensagem", Mensagem));
        params.add(new BasicNameValuePair("Remetente", Remetente));
        params.add(new BasicNameValuePair("Destinatario", Destinatario));
        params.add(new BasicNameValuePair("Data", Data));

        ServiceHandler Sh = new ServiceHandler();

        String json = Sh.makeServiceCall(url, ServiceHandler.POST, params);
        // String.valueOf turns a null reply into the text "null" instead of throwing.
        Log.d("json", String.valueOf(json));
        return null;
    }

}
