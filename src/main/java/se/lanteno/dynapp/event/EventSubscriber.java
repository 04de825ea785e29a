package se.lanteno.dynapp.event;

/**
 * Receiver of events from an EventBus.
 */
public interface EventSubscriber {
    /**
     * Callback called when an event was dispatched.
     */
    public void onEvent(Event event);
}
