package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.event.EventBusHelper;
import se.lanteno.dynapp.event.EventBusNotFoundException;
import se.lanteno.dynapp.util.SetUtil;

public class LookupResolver implements Resolver {

    private static final String TAG = LookupResolver.class.getSimpleName();

    /**
     * @return The type this resolver can resolve
     */
    @Override
    public String type() {
        return "lookup";
    }

    /**
     * Returns the value for the source key from the content. If the content has no such value, the
     * current value on the event bus is used. If there is none, and the Environment contains a value
     * for the source key, that value is returned. Otherwise, return null.
     *
     * @param context  The current context.
     * @param resolver The ValueResolver that is used to resolve sub queries.
     * @param source   The JSONObject with the data. Supports dynamic patterns for sourceKey. This
     *                 source object can contain other nested objects.
     * @param content  The content to get values from.
     * @param key      The key to use for the source object to return the resolved value for.
     * @return The requested value for the source object, or null if nothing could be found.
     */
    @Override
    public Object resolve(Context context, ValueResolver resolver, JSONObject source, Content content, String key) {
        // The keypath itself may contain dynamic patterns and is resolved before the lookup.
        String sourceKey = source.optString(key);
        sourceKey = ValueResolver.getValue(context, sourceKey, content);
        Object object = null;
        // Lookup order is content, then the current event bus value, then Environment; the first
        // non-null value wins.
        object = ContentHelper.objectForKeypath(content, sourceKey);
        if (object == null) {
            try {
                object = EventBusHelper.currentValue(context, sourceKey);
            } catch (EventBusNotFoundException e) {
                Log.e(TAG, "Event bus not available when trying to resolve event value for sourceKey: " + sourceKey, e);
            } finally {
                // This returns from inside finally, so a non-null event value is returned here
                // whether or not an exception occurred.
                if (object != null) {
                    return object;
                }
            }
        }
        if (object == null) {
            object = Environment.instance().getValue(sourceKey);
        }
        return object;
    }

    /**
     * @param resolver The valueResolver that can be used for resolving sub-resolvers.
     * @param source   The JSONObject source data which may contain sub resolvers.
     * @param content  The content that may be queried for dynamic data.
     * @param key      The key to use for the source object to return the resolved value for.
     * @return Set of keypaths to extract values from the Binder's context (events, modifications or
     * other). Those are the only keypaths that may trigger an update of this binding.
     */
    @Override
    public Set<String> keys(ValueResolver resolver, JSONObject source, Content content, String key) {
        // Only the unresolved keypath is reported as a dependency.
        return SetUtil.with(source.optString(key));
    }
}
