/*
 * Immutable event record carrying scope, topic, string value, stickiness and sender id, with the
 * value parsed into JSON content only the first time a key path is requested, so plain-string
 * events are never parsed.
 */
package se.lanteno.dynapp.event;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;

import se.lanteno.dynapp.binder.ContentHelper;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.JSONContent;

public class Event {
    private static final String TAG = Event.class.getSimpleName();

    public final Scope scope;
    public final String topic;
    public final String value;

    public final boolean sticky;

    public final int senderId;

    private Content inflated;

    public Event(Scope scope, String topic, String value, boolean sticky) {
        this.scope = scope;
        this.topic = topic;
        this.value = value;
        this.sticky = sticky;
        // Zero is the sender id when none is given.
        senderId = 0;
    }

    public Event(Scope scope, String topic, String value, boolean sticky, int senderId) {
        this.scope = scope;
        this.topic = topic;
        this.value = value;
        this.sticky = sticky;
        this.senderId = senderId;
    }

    @Override
    public String toString() {
        return "Scope: " + scope + " topic: " + topic + " value: " + value + " sticky: " + sticky;
    }

    public String valueForKeyPath(Context context, String keyPath) {
        if (inflated == null) {
            inflate();
        }

        // Null when the value is null or not valid JSON; in that case parsing is retried on every
        // call, since inflated stays null.
        return inflated != null ? ContentHelper.valueForKeypath(context, inflated, keyPath) : null;
    }

    /**
     * Being synchronized and rechecking inflated keeps two threads from both assigning a parsed
     * result.
     */
    private synchronized void inflate() {
        if (inflated == null && value != null) {
            try {
                inflated = new JSONContent(value);
            } catch (JSONException e) {
                Log.e(TAG, "Could not inflate value", e);
            }
        }
    }
}
