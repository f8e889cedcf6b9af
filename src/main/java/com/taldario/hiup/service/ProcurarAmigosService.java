/*
 * A started background service that regularly looks for the user's friends near the current GPS
 * position and posts one notification for each match. onCreate posts a runnable on a Handler
 * created on the main thread, and each run schedules the next one before launching a search task.
 * The task's background step sends the position, friend phone numbers and radius to the server,
 * parses the JSON reply into the parallel pessoas and fotos lists, and downloads each photo.
 * onPostExecute then turns each index into a notification that opens the conversation screen.
 * onDestroy empties the handler queue, which ends the cycle.
 */
package com.taldario.hiup.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.taldario.hiup.R;
import com.taldario.hiup.activity.Conversa;
import com.taldario.hiup.helper.GPSTracker;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.model.Pessoa;
import com.taldario.hiup.model.classConversa;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProcurarAmigosService extends Service {
    final String TAG = "ProcurarAmigosService";
    GPSTracker location;
    DatabaseHandler DH;
    /**
     * Overwritten by every getSingleItemLargeIcon call; the local bitmap in onPostExecute hides
     * it.
     */
    Bitmap bitmap = null;
    String Telefone;
    Handler handler;


    ImageLoaderConfiguration config;
    DisplayImageOptions defaultOptions;
    ImageLoader imageLoader;
    /**
     * pessoas and fotos are parallel lists: index i of one matches index i of the other, because
     * both are filled in the same loop pass.
     */
    ArrayList<Pessoa> pessoas = new ArrayList<Pessoa>();
    ArrayList<Bitmap> fotos = new ArrayList<Bitmap>();



    /**
     * Returning null means clients cannot bind; the service is used only in the started form.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        location = new GPSTracker(getApplicationContext());
        DH = new DatabaseHandler(getApplicationContext());
        // The user's own phone number is read once here and later sent as the Conversa2 extra of
        // every notification.
        Telefone = DH.getTelefone();

        handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {

                // If the interval is null, nothing is reposted and scanning stops. The value "1"
                // is treated as 60 minutes; any other value is minutes, so "5" gives 5 × 60000 =
                // 300000 ms.
                String scanTime = DH.getScanTime();
                if(scanTime != null){
                    if(scanTime.equals("1")){
                        handler.postDelayed(this, 60*60000);
                    }
                    else{
                        handler.postDelayed(this,Integer.parseInt(DH.getScanTime()) * 60000);
                    }
                    // The next run is queued before the search starts, so the cycle continues
                    // whether or not this search succeeds.
                    new search().execute();
                }
            }
        });

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "started");

        // START_STICKY asks the system to recreate the service after it kills it, which runs
        // onCreate and restarts the cycle.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback, including the queued next scan.
        handler.removeCallbacksAndMessages(null);
        Log.d(TAG, "finished");

    }

    class search extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... p) {

            // Both lists are cleared at the start of each scan, so only the current results become
            // notifications.
            fotos.clear();
            pessoas.clear();
            String json =null;
            try {

                if (location.canGetLocation()) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();

                    // A coordinate exactly equal to 0.0 is treated as having no fix. The search
                    // also needs a network connection and a stored radius, and otherwise returns
                    // null without any request.
                    if(latitude != 0.0 && longitude != 0.0 && util.isConnected(getApplicationContext()) && DH.getRaio() != null) {

                        ServiceHandler Sh = new ServiceHandler();

                        List<classConversa> Amigos = DH.getAmigos();
                        ArrayList<String> amigos = new ArrayList<String>();

                        for(int i = 0; i<=Amigos.size()-1;i++){
                            classConversa amigo = Amigos.get(i);
                            amigos.add(amigo.getTelefone());
                        }

                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("latitude", latitude + ""));
                        params.add(new BasicNameValuePair("longitude", longitude + ""));
                        // ArrayList.toString formats the phones as "[111, 222]", and the server
                        // receives that text as a single parameter.
                        params.add(new BasicNameValuePair("amigos", amigos.toString()));
                        params.add(new BasicNameValuePair("raio", DH.getRaio()));

                        json = Sh.makeServiceCall(URLs.SERVER + "searchAmigos.php", ServiceHandler.POST, params);

                        if (json != null) {
                            try {
                                JSONArray jsonArray = new JSONArray(json);
                                for (int i = 0; i <= jsonArray.length() - 1; i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String nome = jsonObject.getString("Nome");
                                    String distancia = jsonObject.getString("Distancia");
                                    String foto = jsonObject.getString("Foto");
                                    String telefone = jsonObject.getString("Telefone");

                                    Pessoa pessoa = new Pessoa();
                                    pessoa.setNome(nome);
                                    pessoa.setFoto(foto);
                                    pessoa.setDistancia(distancia);
                                    pessoa.setTelefone(telefone);
                                    pessoas.add(pessoa);
                                    // A failed download yields a null bitmap that is still added,
                                    // which keeps the two lists aligned.
                                    fotos.add(getSingleItemLargeIcon(foto));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(String contents) {

            // The index doubles as the notification id and the PendingIntent request code. People
            // in one scan get separate notifications, and the next scan replaces them, with ids
            // starting again from 0.
            for (int i=0; i<= pessoas.size()-1;i++){
                Pessoa pessoa = pessoas.get(i);
                Bitmap bitmap = fotos.get(i);
                sendNotification(pessoa.getNome(),pessoa.getDistancia(),bitmap,i,pessoa.getTelefone());
            }
        }
    }
    private Bitmap getSingleItemLargeIcon(String imageUri){

        // Reset first, so a failed URL or stream returns null instead of the previous photo.
        bitmap = null;
        try {
            URL url = new URL(imageUri);
            // try-with-resources closes the stream after decoding, even if decoding throws.
            try (InputStream in = url.openConnection().getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    private void sendNotification(String nome,String distancia, Bitmap foto,int id,String tel) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent(getApplicationContext(), Conversa.class);
        // Conversa carries the found person's phone and Conversa2 the user's own phone for the
        // Conversa activity.
        i.putExtra("Conversa",tel);
        i.putExtra("Conversa2",Telefone);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a reused id opens the newest person.
        PendingIntent contentIntent = PendingIntent.getActivity(ProcurarAmigosService.this,id, i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setTicker(nome + " está perto de você!")
                        .setLargeIcon(foto)
                        .setContentTitle(nome + " está perto de você!")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(nome+" está a "+distancia+" km de você!"))
                        .setContentText(nome+" está a "+distancia+" km de você!");
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(id, mBuilder.build());

    }
}
