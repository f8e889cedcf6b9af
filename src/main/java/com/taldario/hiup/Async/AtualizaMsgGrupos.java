package com.taldario.hiup.Async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.taldario.hiup.util.CommonUtilities;
import com.taldario.hiup.util.util;

/**
 * Fetches the new messages of one group and stores them. When it stored any, it sends
 * "listview_refresh", so the open Grupo reloads its list and shows them. Grupo runs this task on
 * that broadcast; the fetch it starts then finds nothing new and sends nothing, so it ends there.
 */
public class AtualizaMsgGrupos extends AsyncTask<String, String, Integer> {

    String id;
    Context context;

    public AtualizaMsgGrupos(String id, Context context) {
        this.id = id;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... args) {
        return util.MensagensGrupos(context, id);
    }

    @Override
    protected void onPostExecute(Integer guardadas) {
        if (guardadas > 0) {
            Intent intent = new Intent(CommonUtilities.DISPLAY_MESSAGE_ACTION);
            intent.putExtra("comando", "listview_refresh");
            context.sendBroadcast(intent);
        }
    }
}
