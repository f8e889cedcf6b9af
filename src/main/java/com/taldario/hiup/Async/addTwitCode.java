/*
 * Background task that uploads a message for the local user to the server's addTwitCode.php script
 * and, on success, generates a QR code from the id the server returns. A non-cancelable progress
 * dialog stays up from onPreExecute until onPostExecute. doInBackground returns the raw reply, and
 * all parsing and user feedback happen on the main thread.
 */
package com.taldario.hiup.Async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;
import com.google.zxing.WriterException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

//AsynTask que fas upload de um twitcode no servidor
public class addTwitCode extends AsyncTask<String, String, String>{
	
	public static final String url = URLs.SERVER+"addTwitCode.php";

    private ProgressDialog pDialog;
    DatabaseHandler DH;
    String Mensagem;
    Context context;

    public addTwitCode( String msg, Context c ) {
    	DH = new DatabaseHandler(c);
        Mensagem = msg;
        this.context = c;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(context);
        pDialog.setMessage("Gerando Twitcode...");
        pDialog.setIndeterminate(false);
        // Not cancelable, so the user waits until onPostExecute dismisses it.
        pDialog.setCancelable(false);
        pDialog.show();
    }

	@Override
	protected String doInBackground(String... arg0) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The sender is the number stored locally, read on the worker thread.
        params.add(new BasicNameValuePair("Usuario", DH.getTelefone()));
        params.add(new BasicNameValuePair("Mensagem", Mensagem));

        ServiceHandler Sh = new ServiceHandler();
        String json = Sh.makeServiceCall(url, ServiceHandler.POST, params);
        return json;
	}

    //se o código der certo
    protected void onPostExecute( String json_str ) {
        // Dismissed first so it closes on every outcome below.
        pDialog.dismiss();

        try {

            JSONObject json = new JSONObject( json_str );

            // Only the string "1" counts as success; any other result shows the failure toast.
            if( json.getString("result").equals("1") ){

                util u = new util();
                try {
                    // The QR content is the server's "id" field; a WriterException is only printed
                    // and no toast is shown.
                    u.generateQRCode_general(context, json.getString("id"));
                } catch (WriterException e) {
                    e.printStackTrace();
                }

            }
            //se o servidor retornar erro
            else
                Toast.makeText( context , "Falha ao gerar o twitcode" , Toast.LENGTH_LONG ).show();
        }
        //se tiver algum problema inesperado
        catch( Exception e ){
            // A missing field, or a reply that is not JSON (including null), ends up here.
            e.printStackTrace();
            Toast.makeText( context, "Falha ao gerar o twitcode" , Toast.LENGTH_LONG ).show();
        }
    }
}
