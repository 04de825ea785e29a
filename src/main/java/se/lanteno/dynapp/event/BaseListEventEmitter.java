/*
 * Keeps a JSON copy of a content list and writes values from per-item view events back into it,
 * then republishes the whole list as one sticky scene event on a topic derived from the collection
 * name. List rows are addressed by the event's senderId.
 */
package se.lanteno.dynapp.event;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;

public class BaseListEventEmitter implements ListEventEmitter {
    public static final String TOPIC_EVENT = "event";
    public static final String TOPIC_VIEW = "view";

    private static final String TAG = BaseListEventEmitter.class.getSimpleName();

    protected final String topic;
    protected final Context context;

    protected JSONArray contentList;

    public BaseListEventEmitter(Context context, String collectionName, ContentList contentList) throws JSONException {
        if (contentList != null) {
            // Parsed from a string, so edits made here go to a new array, not the one toJsonArray
            // returned.
            this.contentList = new JSONArray(contentList.toJsonArray().toString());
        }

        this.topic = getTopicFromCollectionName(collectionName);
        this.context = context;
    }

    protected String getTopicFromCollectionName(String name) {
        // For a collection named "items" this gives "event:view/items/value".
        return TOPIC_EVENT + ":" + TOPIC_VIEW + "/" + name + "/value";
    }

    protected String extractNameFromViewTopic(String topic) {
        String[] topicElements = topic.split("[:/]");
        // Splitting "event:view/title/value" on ':' and '/' gives
        // ["event","view","title","value"], so the name is "title"; topics not starting with
        // event:view yield null.
        return topicElements.length > 2 && TOPIC_EVENT.equals(topicElements[0]) && TOPIC_VIEW.equals(topicElements[1]) ? topicElements[2] : null;
    }

    @Override
    public void interceptedEvent(Event event, Content content) {
        String name = extractNameFromViewTopic(event.topic);

        if (name != null && contentList != null) {
            try {
                // Sets the field in the row at index senderId; a missing row throws JSONException,
                // which is caught below.
                contentList.getJSONObject(event.senderId).put(name, event.value);

                // Publish event of entire collection

                Event collectionEvent = new Event(Scope.SCENE, topic, contentList.toString(), true);

                // Publication happens only when the context supplies a bus.
                if (context instanceof EventBusProvider) {
                    ((EventBusProvider) context).getEventBus().publish(collectionEvent);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not read content list, collection event not sent", e);
            }
        }
    }
}
