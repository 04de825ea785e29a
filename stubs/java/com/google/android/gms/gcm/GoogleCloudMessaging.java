/*
 * Stand-in for Google Play services' GoogleCloudMessaging: the real one registers with Google's
 * push service through Play services, a host program on the device that is not available here.
 * This one makes the registration id on this machine.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GoogleCloudMessaging {
    /** The message type of a data message, also taken when the intent names none. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    private static final String PREFERENCES = "GoogleCloudMessaging";
    private static final String REGISTRATION_ID = "registration_id";
    private final SharedPreferences preferences;

    private GoogleCloudMessaging(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * The registration id of this installation: a UUID made at the first call and kept in
     * SharedPreferences, the same for any senders.
     */
    public String register(String... senderIds) {
        // Sender ids are ignored and nothing goes over the network, so no IOException, unlike Play
        // services.
        String id = preferences.getString(REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(REGISTRATION_ID, id).commit();
        }
        return id;
    }

    /** The "message_type" extra of a received message, or MESSAGE_TYPE_MESSAGE when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
