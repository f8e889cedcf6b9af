package com.taldario.hiup.util;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the GCM heartbeat broadcasts, which make the push connection check itself at once instead
 * of waiting for its own interval.
 */
public class KeepAlive {
    private final Context context;

    public KeepAlive(Context context) {
        this.context = context;
    }

    public void broadcastIntents() {
        context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
    }
}
