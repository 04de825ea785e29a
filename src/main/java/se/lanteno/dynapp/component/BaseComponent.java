/*
 * Base for components that need the application context and its shared event bus; the constructor
 * looks both up once and keeps the application context instead of the one passed in.
 */
package se.lanteno.dynapp.component;

import android.content.Context;

import se.lanteno.dynapp.event.EventBus;
import se.lanteno.dynapp.event.EventBusProvider;

public abstract class BaseComponent implements Component {

    public static final String DEFAULT_REQUEST_ID = "0";

    private final EventBus eventBus;
    private final Context context;

    /**
     * Throws a RuntimeException unless the application object provides an event bus.
     */
    public BaseComponent(Context context) {
        Context applicationContext = context.getApplicationContext();
        if(!(applicationContext instanceof EventBusProvider)) {
            throw new RuntimeException("Unexpected application context, should be instance of " + EventBusProvider.class.getName());
        }
        eventBus = ((EventBusProvider)applicationContext).getEventBus();
        this.context = applicationContext;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public Context getContext() {
        return context;
    }
}
