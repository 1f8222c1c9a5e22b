// Stand-in for Google Play services' GoogleCloudMessaging: a registration id per app and senders, kept until unregister.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /** The state lives in the app's preferences, so every instance behaves as the same one. */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    /** Same id for the same senders until unregister(); a new one after it. */
    public String register(String... senderIds) throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = prefs();
            String senders = TextUtils.join(",", senderIds);
            String id = prefs.getString("registration_id", null);
            if (id != null && senders.equals(prefs.getString("senders", null))) {
                return id;
            }
            String seed = context.getPackageName() + "|" + senders + "|" + prefs.getInt("generation", 0);
            id = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
            prefs.edit().putString("registration_id", id).putString("senders", senders).commit();
            return id;
        }
    }

    public void unregister() throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = prefs();
            prefs.edit().remove("registration_id").remove("senders")
                    .putInt("generation", prefs.getInt("generation", 0) + 1).commit();
        }
    }

    /** The type of a pushed RECEIVE broadcast: its message_type extra, a plain message when it has none. */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
