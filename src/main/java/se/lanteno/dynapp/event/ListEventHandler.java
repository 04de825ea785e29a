/*
 * Subscribes to a configured topic on behalf of a list and, for each event, runs the configured
 * action against the list item whose index is the event's senderId, then passes the event and that
 * item to the emitter so the list's collection data can be updated.
 */
package se.lanteno.dynapp.event;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.ContentList;

public class ListEventHandler implements EventSubscriber {
    private static final String TAG = ListEventHandler.class.getSimpleName();

    public final String topic;

    private final JSONObject configuration;
    private final Context context;
    private final ContentList contentList;
    private ListEventEmitter listEventEmitter;

    public static ListEventHandler create(Context context, JSONObject configuration, ContentList contentList, ListEventEmitter listEventEmitter) throws JSONException {
        // Throws JSONException when the configuration lacks a "topic" string.
        return new ListEventHandler(context, configuration.getString("topic"), configuration, contentList, listEventEmitter);
    }

    public ListEventHandler(Context context, String topic, JSONObject configuration, ContentList contentList, ListEventEmitter listEventEmitter) {
        this.topic = topic;
        this.configuration = configuration;
        this.context = context;
        this.contentList = contentList;
        this.listEventEmitter = listEventEmitter;
    }

    public void register(EventBus eventBus) {
        eventBus.subscribe(this, topic);
    }

    public void unregister(EventBus eventBus) {
        eventBus.unsubscribe(this);
    }

    @Override
    public void onEvent(Event event) {
        int senderId = event.senderId;

        // The action runs before the emitter sees the event; an event with the default senderId of
        // zero targets the first item.
        new Action.Builder().fromJson(context, configuration, contentList.get(senderId)).buildAndHandle(context);
        listEventEmitter.interceptedEvent(event, contentList.get(senderId));
    }

    @Override
    public String toString() {
        return "" + configuration;
    }
}
