/*
 * Dispatches events to subscribers by exact topic or the "*" wildcard, and remembers the latest
 * event per topic so later readers can fetch it through last(). Each subscriber holds at most one
 * topic, since the map is keyed by subscriber. Subscribe and unsubscribe calls made while publish
 * is iterating are queued and applied once the outermost publish finishes, which keeps the
 * subscriber map from changing mid-iteration even when handlers publish further events.
 */
package se.lanteno.dynapp.event;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseEventBus implements EventBus {
    private static final String TAG = BaseEventBus.class.getSimpleName();

    private Map<EventSubscriber, String> subscribers;
    private Map<String, Event> lastEvents;

    /**
     * Depth of nested publish calls; above zero means a dispatch loop is active and subscription
     * changes must be queued.
     */
    private int notifySubscribersRecursionLevel = 0;
    private ArrayList<EventSubscriber> toUnsubscribe;
    private ArrayList<SubscribeEventEntry> toSubscribe;

    public BaseEventBus() {
        this.subscribers = new HashMap<EventSubscriber, String>();
        this.lastEvents = new HashMap<String, Event>();

        this.toUnsubscribe = new ArrayList<EventSubscriber>();
        this.toSubscribe = new ArrayList<SubscribeEventEntry>();
    }

    @Override
    public void publish(Event event) {
        // Stored before dispatch so handlers can read this event through last() even if it is not
        // sticky; non-sticky events are removed again afterwards.
        lastEvents.put(event.topic, event);

        notifySubscribersRecursionLevel++;
        for (EventSubscriber handler : subscribers.keySet()) {
            String subscription = subscribers.get(handler);
            if (match(subscription, event.topic)) {
                Log.d(TAG, handler.getClass().getSimpleName() + " receiving event for topic: " + subscription);

                handler.onEvent(event);
            }
        }

        if (!event.sticky) {
            lastEvents.remove(event.topic);
        }

        notifySubscribersRecursionLevel--;

        // Only the outermost publish applies queued changes; unsubscriptions run first, so a
        // handler queued in both lists ends up subscribed.
        if (notifySubscribersRecursionLevel == 0) {
            // Handle subscribers and unsubscribers

            for (EventSubscriber eventSubscriber : toUnsubscribe) {
                subscribers.remove(eventSubscriber);
            }
            toUnsubscribe.clear();

            for (SubscribeEventEntry subscribeEventEntry : toSubscribe) {
                subscribers.put(subscribeEventEntry.eventSubscriber, subscribeEventEntry.topic);
            }
            toSubscribe.clear();
        }
    }

    private boolean match(String subscription, String topic) {
        // Matching is exact string equality; apart from a lone "*" there is no prefix or pattern
        // matching.
        return "*".equals(subscription) || subscription.equals(topic);
    }

    @Override
    public Event last(String topic) {
        Event event = lastEvents.get(topic);

        if (event != null) {
            Log.d(TAG, "Requested last " + event + " for topic: " + topic);
        }

        return event;
    }

    @Override
    public void subscribe(EventSubscriber handler, String topic) {
        Log.d(TAG, "Subscriber: " + handler.getClass().getSimpleName() + ", subscribing to topic: " + topic);

        if (notifySubscribersRecursionLevel > 0) {
            this.toSubscribe.add(new SubscribeEventEntry(topic, handler));
        } else {
            // Replaces any earlier topic for this handler.
            subscribers.put(handler, topic);

        }
    }

    @Override
    public void unsubscribe(EventSubscriber handler) {
        Log.d(TAG, "Subscriber: " + handler.getClass().getSimpleName() + ", unsubscribing from topic: " + subscribers.get(handler));

        if (notifySubscribersRecursionLevel > 0) {
            toUnsubscribe.add(handler);
        } else {
            subscribers.remove(handler);
        }
    }

    private class SubscribeEventEntry {
        public String topic;
        public EventSubscriber eventSubscriber;

        public SubscribeEventEntry(String topic, EventSubscriber eventSubscriber) {
            this.topic = topic;
            this.eventSubscriber = eventSubscriber;
        }
    }
}
