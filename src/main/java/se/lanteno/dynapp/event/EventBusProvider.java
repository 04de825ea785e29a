package se.lanteno.dynapp.event;

/**
 * Implemented by contexts that own an event bus.
 */
public interface EventBusProvider {

    /**
     * Return the event bus.
     */
    public EventBus getEventBus();
}
