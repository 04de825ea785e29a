/*
 * Binds one configured topic to an action: when an event arrives on that topic it builds an Action
 * from its JSON config and content and runs it, ignoring the event's own value. Register and
 * unregister attach it to a given bus.
 */
package se.lanteno.dynapp.event;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.Content;

public class EventHandler implements EventSubscriber {
    private static final String TAG = EventHandler.class.getSimpleName();

    public final String topic;

    private final JSONObject config;
    private final Context context;
    private final Content content;

    public static EventHandler create(Context context, JSONObject config, Content content) throws JSONException {
        // The config must contain a "topic" string or JSONException is thrown.
        return new EventHandler(context, config.getString("topic"), config, content);
    }

    private EventHandler(Context context, String topic, JSONObject config, Content content) {
        this.context = context;
        this.topic = topic;
        this.config = config;
        this.content = content;
    }

    public void register(EventBus eventBus) {
        eventBus.subscribe(this, topic);
    }

    public void unregister(EventBus eventBus) {
        eventBus.unsubscribe(this);
    }

    @Override
    public void onEvent(Event event) {
        Log.d(TAG, topic + " is handling event: " + event);

        // A fresh action is built for each event from the same config and content.
        new Action.Builder().fromJson(context, config, content).buildAndHandle(context);
    }

    @Override
    public String toString() {
        return "" + config;
    }
}
