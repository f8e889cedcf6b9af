/*
 * Fire-and-forget task that posts an app identifier and the user's phone number to the server's
 * atualizaVersao.php script. The reply is discarded and doInBackground always returns null, so
 * callers get no outcome from it.
 */
package com.taldario.hiup.Async;

import android.os.AsyncTask;

import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.URLs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

//AsynTask que envia ao servidor o app e o telefone do usuário
public class atualizaVersao extends AsyncTask<Void, Void, Void>{

    /**
     * Both values are sent exactly as given to the constructor, with no check for null or empty.
     */
    String app, telefone;

    public atualizaVersao( String app, String telefone ) {
        this.app = app;
        this.telefone = telefone;
    }

    @Override
    protected Void doInBackground(Void... p) {
        ServiceHandler sh = new ServiceHandler();
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add( new BasicNameValuePair( "app", app ) );
        params.add( new BasicNameValuePair( "telefone", telefone ) );

        sh.makeServiceCall( URLs.SERVER + "atualizaVersao.php", ServiceHandler.POST, params);
        return null;
    }

}
