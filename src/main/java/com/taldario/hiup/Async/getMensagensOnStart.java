/*
 * Runs util's ListMensagens and then MensagensGrupos off the main thread. If the first call
 * throws, the second is skipped and the exception is only printed.
 */
package com.taldario.hiup.Async;

import android.content.Context;
import android.os.AsyncTask;

import com.taldario.hiup.util.util;

public class getMensagensOnStart extends AsyncTask<Void, Void, Void> {
    Context context;

    public getMensagensOnStart(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            util u = new util();
            u.ListMensagens(context);
            u.MensagensGrupos(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
