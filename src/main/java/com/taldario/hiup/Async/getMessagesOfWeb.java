/*
 * Downloads the messages waiting for the locally stored phone number, using a single POST to
 * getMessagesWeb.php. Each message is written to the local database and its conversation is added
 * or updated. A file download is queued for messages of type I, V, A or D. All of this runs in
 * doInBackground. Downloads are handed to the main thread through a Handler, and two refresh
 * broadcasts go out when processing ends.
 */
package com.taldario.hiup.Async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.CommonUtilities;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class getMessagesOfWeb extends AsyncTask<Object, Object, Object> {
    Context context;
    DatabaseHandler DH;
    ServiceHandler sh = new ServiceHandler();
    /**
     * The handler is bound to the context's main looper, so runnables posted through it run on the
     * main thread even though this class is not an Activity.
     */
    private final Handler handler;


    public getMessagesOfWeb(Context context) {
        this.context = context;
        DH = new DatabaseHandler(context);
        handler = new Handler(context.getMainLooper());
    }

    @Override
    protected Object doInBackground(Object... params) {
        String temp = null;
        int numMessages = 0;
        List<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("telefone", DH.getTelefone()));

        String json = sh.makeServiceCall(URLs.SERVER + "getMessagesWeb.php", ServiceHandler.POST, param);
        System.out.println(this.getClass().getSimpleName() + " => " + json);

        try {
            // The reply must parse as a JSON array. Any other text throws at once, nothing is
            // stored, and the finally block still runs.
            JSONArray response = new JSONArray(json);
            // A missing key makes getString throw, which stops the loop. Messages already handled
            // stay stored and the rest of the array is skipped.
            for (int i = 0; i < response.length(); i++) {
                JSONObject obj = response.getJSONObject(i);
                String Dest = obj.getString("Destinatario");
                String Rem = obj.getString("Remetente");
                String Data = obj.getString("Data");
                String Nome = obj.getString("Nome");
                String Foto = obj.getString("Foto");
                String Tipo = obj.getString("Tipo");
                if (temp == null) {
                    temp = obj.getString("Remetente");
                } else {
                    if (temp.equals(Rem)) {
                        numMessages++;
                    } else {
                        temp = Rem;
                        numMessages = 0;
                        numMessages++;
                    }
                }

                // The stored content is Cont URL-decoded as UTF-8. The download branches below use
                // the raw, undecoded Cont.
                DH.addMensagem(Dest, Rem, Data, URLDecoder.decode(obj.getString("Cont"), "UTF-8"), Nome, Tipo, "S");

                // A new conversation is added, a known one gets this message's date. Files are
                // downloaded either way.
                if (!DH.VerificaConversas(Rem, Dest)) {
                    DH.addConversa(Nome, Rem, Foto, Data);
                } else {
                    DH.updateConversa(Data, Rem);
                }
                if (Tipo.equals("I")) {
                    // The file name is the last "/" segment of Cont. For example,
                    // "midia/2/foto.jpg" gives "foto.jpg". With no "/", the whole string is used.
                    final String[] nome = obj.getString("Cont").split("/");
                    final DownloadFileFromURL DW = new DownloadFileFromURL(obj.getString("Cont"), nome[nome.length - 1]);
                    download(DW);
                } else if (Tipo.equals("V")) {
                    final String[] nome = obj.getString("Cont").split("/");
                    final DownloadFileFromURL DW = new DownloadFileFromURL(obj.getString("Cont"), nome[nome.length - 1]);
                    download(DW);

                } else if (Tipo.equals("A")) {
                    final String[] nome = obj.getString("Cont").split("/");
                    final DownloadFileFromURL DW = new DownloadFileFromURL(obj.getString("Cont"), nome[nome.length - 1]);
                    download(DW);

                } else if (Tipo.equals("D")) {
                    final String[] nome = obj.getString("Cont").split("/");
                    final DownloadFileFromURL DW = new DownloadFileFromURL(obj.getString("Cont"), nome[nome.length - 1]);
                    download(DW);
                }
            }

        } catch (
                Exception e
                )

        {
            e.printStackTrace();
        } finally

        {
            // Being in finally, the database is closed and both refreshes are broadcast even when
            // the request or parsing failed. The two commands go in separate intents because each
            // carries one "comando" value.
            DH.close();
            Intent intent = new Intent(CommonUtilities.DISPLAY_MESSAGE_ACTION);
            intent.putExtra("comando", "listview_refresh");
            context.sendBroadcast(intent);

            Intent intent2 = new Intent(CommonUtilities.DISPLAY_MESSAGE_ACTION);
            intent2.putExtra("comando", "conversas_refresh");
            context.sendBroadcast(intent2);
        }

        return null;
    }

    /**
     * This only posts to the main-thread handler and returns at once. A download may therefore
     * start after doInBackground has finished.
     */
    private void runOnUiThread(Runnable r) {
        handler.post(r);
    }

    // AsyncTask precisa ser iniciada na thread principal
    private void download(final DownloadFileFromURL DW) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DW.execute();
            }
        });
    }
}
