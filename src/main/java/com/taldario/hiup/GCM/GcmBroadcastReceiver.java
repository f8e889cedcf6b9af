package com.taldario.hiup.GCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.taldario.hiup.Async.getMessagesOfWeb;
import com.taldario.hiup.R;
import com.taldario.hiup.activity.Conversa;
import com.taldario.hiup.util.ActivityAtual;
import com.taldario.hiup.util.CommonUtilities;

/**
 * Receives the GCM push of a new direct message. The push carries the sender ("Remetente", phone),
 * his name ("Nome"), optionally his photo ("Foto"), and the text to show ("message"). The messages
 * are fetched by getMessagesOfWeb, which tells the open lists to reload; when that chat is not in
 * front, a notification opens it. Its id is the int of the sender's first 6 digits, as Conversa
 * cancels it.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Registrar also registers this receiver for DISPLAY_MESSAGE, which getMessagesOfWeb itself
        // sends: only the push starts a fetch.
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }

        new getMessagesOfWeb(context.getApplicationContext()).execute();

        Bundle extras = intent.getExtras();
        String remetente = extras == null ? null : extras.getString("Remetente");
        if (remetente == null || remetente.length() < 6) {
            return;
        }
        if (ActivityAtual.Activity && remetente.equals(ActivityAtual.num)) {
            return;
        }
        sendNotification(context, remetente, extras.getString("Nome", ""), extras.getString("Foto", ""),
                extras.getString(CommonUtilities.EXTRA_MESSAGE, ""));
    }

    private void sendNotification(Context context, String remetente, String nome, String foto, String mensagem) {
        int notifyID = Integer.parseInt(remetente.substring(0, 6));

        Intent i = new Intent(context, Conversa.class);
        i.putExtra("Conversa", remetente);
        i.putExtra("Nome", nome);
        i.putExtra("Foto", foto);
        i.putExtra("redirect", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyID, i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setTicker(nome)
                        .setContentTitle(nome.equals("") ? remetente : nome)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(mensagem))
                        .setContentText(mensagem)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notifyID, mBuilder.build());
    }
}
