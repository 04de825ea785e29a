/*
 * Publishes the outcome of one media request as application-scoped events on an event bus. It uses
 * two subtopics of a fixed base topic: progress goes under "/status" and the result goes under
 * "/value".
 */
package se.lanteno.dynapp.component.media;

import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus;
import se.lanteno.dynapp.event.Scope;

public class Publisher {
    private final EventBus eventBus;
    private final String baseTopic;

    public Publisher(EventBus eventBus, String baseTopic) {
        this.eventBus = eventBus;
        this.baseTopic = baseTopic;
    }

    public void publishStatus(String status) {
        eventBus.publish(new Event(Scope.APPLICATION, this.baseTopic + "/status", status, true));
    }

    public void publishValue(String data) {
        eventBus.publish(new Event(Scope.APPLICATION, this.baseTopic + "/value", data, true));
    }

}
