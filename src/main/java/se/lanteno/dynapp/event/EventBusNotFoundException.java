/*
 * Checked exception raised when a context cannot supply an event bus, as in
 * EventBusHelper.currentValue.
 */
package se.lanteno.dynapp.event;

public class EventBusNotFoundException extends Exception {
    public EventBusNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    public EventBusNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
