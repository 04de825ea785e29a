/*
 * Keeps a bound view current by rebinding it when matching events arrive. When the view is
 * attached, whether already at construction or later, it collects the "event:" keys from the
 * binding's value source and required keys, records their topics, and subscribes to the event bus
 * under "*". Each incoming event whose topic was recorded makes the ContentBinder rebind the view.
 * Detaching unsubscribes. The view's Context must implement EventBusProvider, or construction
 * throws. isNeeded checks the same two key sets for any "event:" key.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus;
import se.lanteno.dynapp.event.EventBusProvider;
import se.lanteno.dynapp.event.EventSubscriber;

public class ValueObserver implements View.OnAttachStateChangeListener, EventSubscriber {

    public static final String EVENT_PREFIX = "event:";

    private static final String TAG = ValueObserver.class.getSimpleName();

    private final View view;
    private final Content content;
    private final EventBus eventBus;
    private final ContentBinder binder;
    private final Binding binding;
    /**
     * Each entry is "event:" plus the topic name, cut off at the next colon. Entries are never
     * removed, so re-attaching only re-adds the same strings.
     */
    private final Set<String> topics = new HashSet<String>();

    public ValueObserver(final View view, final Content content, ContentBinder binder, Binding binding) {
        final Context context = view.getContext();

        this.view = view;
        this.content = content;
        this.binder = binder;
        this.binding = binding;

        if (context instanceof EventBusProvider) {
            eventBus = ((EventBusProvider) context).getEventBus();
        } else {
            // The observer cannot work without a bus, so construction fails here instead of
            // returning a silent observer.
            throw new RuntimeException("Could not get hold of event bus");
        }

        // The listener is added first, and subscribe runs now only when the view already has a
        // window token. Otherwise onViewAttachedToWindow subscribes later.
        view.addOnAttachStateChangeListener(this);
        if (view.getWindowToken() != null) {
            subscribe();
        }
    }

    @Override
    public void onEvent(Event event) {
        // The bus keeps one topic per subscriber, so this one takes every event and rebinds the
        // view only for its own topics.
        if (!topics.contains(event.topic)) {
            return;
        }
        Log.d(TAG, "Rebinding " + view.getTag());
        binder.rebindView(view.getContext(), view, binding, content);
    }

    private void subscribe() {
        // These are the content keys read by the binding source's "value" path, as reported by the
        // source's resolver.
        final Set<String> valueSubscriptions = ValueResolver.sharedInstance().keys(binding.getSource(), content, "value");
        subscribeToKeys(valueSubscriptions);
        final Set<String> keySubscriptions = binding.requireKeys();
        subscribeToKeys(keySubscriptions);
    }

    private boolean subscribeToKeys(Set<String> keys) {
        boolean subscribed = false;
        for (String subscription : keys) {
            if (subscription.startsWith(EVENT_PREFIX)) {
                // The colon is searched after the prefix. For "event:cart:updated", the rest is
                // "cart:updated", colonPos is 4, and the topic becomes substring(0, 6 + 4), which
                // is "event:cart". "event:cart" has no further colon and is kept whole.
                int colonPos = subscription.substring(EVENT_PREFIX.length()).indexOf(":");
                if (colonPos != -1) {
                    subscription = subscription.substring(0, EVENT_PREFIX.length() + colonPos);
                }
                topics.add(subscription);
                subscribed = true;
            }
        }
        if (subscribed) {
            // Subscription happens only when at least one event key was found, so a binding
            // without event keys never registers with the bus.
            eventBus.subscribe(this, "*");
        }

        return subscribed;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        subscribe();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Topics are kept, and the next attach runs subscribe again and re-adds the same entries.
        eventBus.unsubscribe(this);
    }

    /**
     * This uses the same two key sources as subscribe, so it is true exactly when subscribe would
     * find at least one topic.
     */
    public static boolean isNeeded(Binding binding, Content content) {
        Set<String> keys = ValueResolver.sharedInstance().keys(binding.getSource(), content, "value");
        return containsEvents(keys) || containsEvents(binding.requireKeys());
    }

    private static boolean containsEvents(Set<String> keys) {
        boolean containsEvents = false;
        for (String key : keys) {
            if (key.startsWith(EVENT_PREFIX)) {
                containsEvents = true;
                break;
            }
        }

        return containsEvents;
    }
}
