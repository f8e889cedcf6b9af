/*
 * A started service that loops on a main-thread Handler. onCreate posts atualiza at once, and each
 * run schedules the next run before launching an AsyncTask. That task reads the stored phone and
 * the GPSTracker position and posts them to atualizaPosicao.php. onDestroy removes the pending
 * run.
 */
package com.taldario.hiup.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.taldario.hiup.helper.GPSTracker;
import com.taldario.hiup.helper.ServiceHandler;
import com.taldario.hiup.util.DatabaseHandler;
import com.taldario.hiup.util.URLs;
import com.taldario.hiup.util.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the own position to the server when it starts and then every INTERVALO, so friends and
 * HiScan see where the user is.
 */
public class AtualizaPosicaoService extends Service {
    final String TAG = "AtualizaPosicaoService";
    /**
     * 5 × 60000 ms = 300000 ms, i.e. five minutes between sends.
     */
    static final long INTERVALO = 5 * 60000;

    GPSTracker location;
    DatabaseHandler DH;
    /**
     * Created at field initialisation, on the thread that builds the service, so atualiza runs on
     * that thread's looper.
     */
    final Handler handler = new Handler();

    final Runnable atualiza = new Runnable() {
        @Override
        public void run() {
            // Rescheduling first keeps the five-minute cadence regardless of how long the network
            // call takes.
            handler.postDelayed(this, INTERVALO);
            new atualizaPosicao().execute();
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        location = new GPSTracker(getApplicationContext());
        DH = new DatabaseHandler(getApplicationContext());
        // Scheduled here rather than in onStartCommand, so extra startService calls do not start
        // extra loops.
        handler.post(atualiza);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "started");
        // After the system kills the service, START_STICKY lets it be recreated; onCreate then
        // restarts the loop.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only the next scheduled run; a task already executing still completes its
        // request.
        handler.removeCallbacks(atualiza);
        Log.d(TAG, "finished");
    }

    class atualizaPosicao extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... p) {
            String Telefone = DH.getTelefone();
            // Nothing is sent without a stored user, a known position or a connection.
            if (Telefone == null || !location.canGetLocation() || !util.isConnected(getApplicationContext())) {
                return null;
            }
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("Telefone", Telefone));
            params.add(new BasicNameValuePair("latitude", latitude + ""));
            params.add(new BasicNameValuePair("longitude", longitude + ""));

            // The response is not used: no onPostExecute is defined, and a failed call waits for
            // the next tick.
            return new ServiceHandler().makeServiceCall(URLs.SERVER + "atualizaPosicao.php", ServiceHandler.POST, params);
        }
    }
}
