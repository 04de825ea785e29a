/*
 * Scene-level bus layered on an application bus: application-scoped publishes go up, all others
 * stay local, and lookups fall back to the application's last events.
 */
package se.lanteno.dynapp.event;

public class SceneEventBus extends BaseEventBus implements EventSubscriber {
    private EventBus application;

    public SceneEventBus(EventBus applicationBus) {
        application = applicationBus;
        // Subscribing to "*" forwards every application event here; release() detaches it.
        application.subscribe(this, "*");
    }

    @Override
    public void publish(Event event) {
        if (event.scope == Scope.APPLICATION) {
            application.publish(event);
        } else {
            super.publish(event);
        }
    }

    @Override
    public Event last(String topic) {
        Event last = super.last(topic);
        if (last == null) {
            last = application.last(topic);
        }

        return last;
    }

    public void release() {
        application.unsubscribe(this);
    }

    @Override
    public void onEvent(Event event) {
        // We'll get application events forwarded to us
        super.publish(event);
    }
}
