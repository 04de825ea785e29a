/*
 * Registry of component creators keyed by name, with created components cached under the same
 * name. The constructor registers the location, geocoder, alarm, camera and gallery creators, and
 * subclasses can add more through register. A component is built from the application context on
 * its first request and reused afterwards.
 */
package se.lanteno.dynapp.component;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import se.lanteno.dynapp.component.alarm.AlarmComponent;
import se.lanteno.dynapp.component.geocoder.GeocoderComponent;
import se.lanteno.dynapp.component.location.LocationComponent;
import se.lanteno.dynapp.component.media.camera.CameraComponent;
import se.lanteno.dynapp.component.media.gallery.GalleryComponent;

public class ComponentManager {

    private Map<String, Creator<Component>> creators = new HashMap<String, Creator<Component>>();
    private Map<String, Component> components = new HashMap<String, Component>();

    public ComponentManager() {
        register(new LocationComponent.LocationComponentCreator());
        register(new GeocoderComponent.GeocodingComponentCreator());
        register(new AlarmComponent.AlarmComponentCreator());
        register(new CameraComponent.CameraComponentCreator());
        register(new GalleryComponent.GalleryComponentCreator());
    }

    public Component getComponent(Context context, String component) throws UnknownComponentException {
        return get(context, component);
    }

    /**
     * A creator whose name is already registered replaces the earlier one.
     */
    protected void register(Creator<Component> creator) {
        creators.put(creator.name(), creator);
    }

    private boolean has(String component) {
        return creators.containsKey(component);
    }

    /**
     * Checks the cache without locking and enters the synchronized create only on a miss.
     */
    private Component get(Context context, String component) throws UnknownComponentException {
        return components.containsKey(component) ?
                components.get(component) : create(context, component);
    }

    /**
     * Rechecks the cache under the lock, so two callers that both missed get the same instance.
     * Throws when no creator has that name or the creator returns null; nothing is cached on
     * failure.
     */
    private synchronized Component create(Context context, String component) throws UnknownComponentException {
        Component retval = components.get(component);
        if(retval == null) {
            if (creators.containsKey(component)) {
                retval = creators.get(component).create(context.getApplicationContext());
                if (retval != null) {
                    components.put(component, retval);
                } else {
                    throw new UnknownComponentException("Could not create component");
                }
            } else {
                throw new UnknownComponentException("No component named " + component);
            }
        }
        return retval;
    }

    /**
     * Returns the key set view of the creator map.
     */
    public Set<String> availableComponents() {
        return creators.keySet();
    }
}
