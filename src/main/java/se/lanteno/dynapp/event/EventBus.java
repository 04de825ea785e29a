package se.lanteno.dynapp.event;

/**
 * Topic-based publish/subscribe with an optional last-event lookup.
 */
public interface EventBus {

    /**
     * Publish an event to all subscribers.
     */
    public void publish(Event event);

    /**
     * Get the latest event for a certain topic
     */
    public Event last(String topic);

    /**
     * Subscribe to a topic
     */
    public void subscribe(EventSubscriber handler, String topic);

    /**
     * Unsubscribe from topic(s)
     */
    public void unsubscribe(EventSubscriber handler);
}
