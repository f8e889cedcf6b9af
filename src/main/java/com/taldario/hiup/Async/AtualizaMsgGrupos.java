package com.taldario.hiup.Async;

import android.content.Context;
import android.os.AsyncTask;

import com.taldario.hiup.util.util;

/**
 * Fetches the new messages of one group and stores them. It sends no "listview_refresh": Grupo,
 * its only caller, runs it on that broadcast, so sending it would loop. Grupo shows the stored
 * messages when it next reloads its list from the database (onResume, the next broadcast).
 */
public class AtualizaMsgGrupos extends AsyncTask<String, String, String> {

    String id;
    Context context;

    public AtualizaMsgGrupos(String id, Context context) {
        this.id = id;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... args) {
        util.MensagensGrupos(context, id);
        return null;
    }
}
