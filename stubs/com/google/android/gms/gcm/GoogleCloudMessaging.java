// Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm), which cannot be
// had here. register() hands back a made-up registration id at once; the stand-in sends nothing by
// itself: a push reaches the app as the broadcast GCM would deliver
// (com.google.android.c2dm.intent.RECEIVE to the app's receiver).
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        return "standin-" + UUID.randomUUID();
    }
}
