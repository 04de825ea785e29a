package se.lanteno.dynapp.event;

import se.lanteno.dynapp.content.Content;

/**
 * Receives events intercepted from list items.
 */
public interface ListEventEmitter {

    /**
     * This method is called by the ListEventHandler when something is published to its topic.
     *
     * @param event Event that was published to the topic.
     * @param content Content of the list item that sent the event.
     */
    public void interceptedEvent(Event event, Content content);
}
