/*
 * Background task that posts the local user's number, read from DatabaseHandler, together with a
 * given number as Rem to the server's AtualizaMensagens.php script. The reply is only printed to
 * standard output, and doInBackground always returns null.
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

public class AtualizaStatus extends AsyncTask<String, String, String>{
	
	public static final String url = URLs.SERVER+"AtualizaMensagens.php";
	
	DatabaseHandler DH;
	String Telefone;

    public AtualizaStatus( String tel, Context c ) {
    	DH = new DatabaseHandler(c);
        Telefone = tel;
    }

	@Override
	protected String doInBackground(String... arg0) {
		try{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The database read runs on the worker thread inside the try, so its failures are
			// swallowed along with network errors.
			params.add(new BasicNameValuePair("Telefone", DH.getTelefone()));
            params.add(new BasicNameValuePair("Rem", Telefone));

	        ServiceHandler Sh = new ServiceHandler();
	        String r = Sh.makeServiceCall(url, ServiceHandler.POST, params);

			System.out.println("RESPONSE FROM SERVER => "+r);

		}
		catch(Exception e){
		}
		return null;
	}
}
