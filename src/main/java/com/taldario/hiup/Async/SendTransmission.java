package com.taldario.hiup.Async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sends one broadcast message: the server delivers it as an ordinary direct message to each
 * recipient of the list ("[a, b]"). A text goes as a form, a file as multipart.
 */
public class SendTransmission extends AsyncTask<String, String, String> {

    Context context;
    String Mensagem;
    String path;
    String fileName;
    List<NameValuePair> params = new ArrayList<NameValuePair>();

    /**
     * Text: mensagem is the already URL-encoded text, tipo "T".
     */
    public SendTransmission(Context context, String remetente, String destinatarios, String mensagem, String tipo) {
        this.context = context;
        this.Mensagem = mensagem;
        addParams(remetente, destinatarios, tipo);
    }

    /**
     * Media: path is the local file, fileName the name it gets on the server.
     */
    public SendTransmission(Context context, String remetente, String destinatarios, String path, String tipo, String fileName) {
        this.context = context;
        this.path = path;
        this.fileName = fileName;
        addParams(remetente, destinatarios, tipo);
    }

    private void addParams(String remetente, String destinatarios, String tipo) {
        params.add(new BasicNameValuePair("Remetente", remetente));
        params.add(new BasicNameValuePair("Destinatarios", destinatarios));
        params.add(new BasicNameValuePair("Tipo", tipo));
        params.add(new BasicNameValuePair("Data", util.NOW()));
    }

    @Override
    protected String doInBackground(String... args) {
        String url = URLs.SERVER + "enviaTransmissao.php";
        if (path == null) {
            params.add(new BasicNameValuePair("Mensagem", Mensagem));
            return new ServiceHandler().makeServiceCall(url, ServiceHandler.POST, params);
        }
        File arquivo = new File(path);
        if (!arquivo.isFile())
            return null;
        return UploadFileToServer.postMultipart(url, params, arquivo, fileName);
    }

    @Override
    protected void onPostExecute(String json_str) {
        Log.d("json", String.valueOf(json_str));
        try {
            if (new JSONObject(json_str).getInt("success") == 1)
                return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(context, "Falha ao enviar a transmissão!", Toast.LENGTH_LONG).show();
    }
}
