// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm, not served; the GCM
// service is gone). Registration ids are generated and kept on the device; pushes arrive as intents.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;
    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    // Returns the id kept for these senders, making one on the first call.
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String key = "regid:" + TextUtils.join(",", senderIds);
        String regId = prefs.getString(key, null);
        if (regId == null) {
            regId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, regId).apply();
        }
        return regId;
    }

    public synchronized void unregister() throws IOException {
        // Clears every locally kept id and tells no server, while the library's unregister revokes
        // the registration with the GCM service.
        prefs.edit().clear().apply();
    }

    // null for anything but a received push; else its "message_type" extra, "gcm" for a plain message.
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
