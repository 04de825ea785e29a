/*
 * Looks up the last value published for a field through the context's event bus, optionally
 * drilling into a key path of its JSON value, and offers a no-op bus for callers without one.
 */
package se.lanteno.dynapp.event;

import android.content.Context;

/**
 * The following is valid query syntax:
 *
 * <code>
 *     "event:field_id"
 *     "event:field_id:keyPath"
 *     "field_id"
 *     "event:application/device/isScreenLookNeg"
 * </code>
 *
 */
public class EventBusHelper {

    /**
     * Accepts and discards everything; last() always returns null.
     */
    public static final EventBus EMPTY_BUS = new EventBus() {
        @Override
        public void publish(Event event) {
        }

        @Override
        public Event last(String topic) {
            return null;
        }

        @Override
        public void subscribe(EventSubscriber handler, String topic) {
        }

        @Override
        public void unsubscribe(EventSubscriber handler) {
        }
    };

    private EventBusHelper() {
    }

    public static String currentValue(Context context, String fieldSpecifier) throws EventBusNotFoundException {
        if (!(context instanceof EventBusProvider)) {
            // Thrown rather than returning null, so callers can tell a missing bus from a missing
            // value.
            throw new EventBusNotFoundException("Provided context: " + context + " is not an EventBusProvider.");
        }

        String keyPath = null;
        String fieldId = fieldSpecifier;

        if (fieldSpecifier != null) {
            if (fieldSpecifier.startsWith("event:")) {
                int offset = "event:".length();
                // Searches after the prefix so the prefix's own colon is skipped;
                // "event:name:path" gives fieldId "event:name" and keyPath "path".
                int keyPathIndex = fieldSpecifier.substring(offset).indexOf(":");

                if (keyPathIndex != -1) {
                    keyPathIndex += offset;

                    keyPath = fieldSpecifier.substring(keyPathIndex + 1);
                    fieldId = fieldSpecifier.substring(0, keyPathIndex);
                }
            }
        }

        // Without a key path the full specifier, prefix included, is used as the topic.
        Event last = ((EventBusProvider) context).getEventBus().last(fieldId);
        return last != null ? (keyPath != null ? last.valueForKeyPath(context, keyPath) : last.value) : null;
    }
}
