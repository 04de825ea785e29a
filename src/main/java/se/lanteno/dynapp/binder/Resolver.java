package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;

/**
 * A Resolver can be used to resolve values from a {@link se.lanteno.dynapp.content.Content}. The
 * Resolver determines if a view should be updated or not, with no need for in-view state.
 */
public interface Resolver {

    /**
     * @return The type this resolver can resolve
     */
    String type();

    /**
     * @param context  The current context.
     * @param resolver The ValueResolver that can be used for resolving sub-resolvers.
     * @param source   The JSONObject source data which may contain sub resolvers.
     * @param content  The content that may be queried for dynamic data.
     * @param key      The key to use for the source object to return the resolved value for.
     * @return The resolved value or null
     */
    Object resolve(Context context, ValueResolver resolver, JSONObject source, Content content, String key);

    /**
     * @param resolver The valueResolver that can be used for resolving sub-resolvers.
     * @param source   The JSONObject source data which may contain sub resolvers.
     * @param content  The content that may be queried for dynamic data.
     * @param key      The key to use for the source object to return the resolved value for.
     * @return Set of keypaths to extract values from the Binder's context (events, modifications or
     * other). Those are the only keypaths that may trigger an update of this binding.
     */
    Set<String> keys(ValueResolver resolver, JSONObject source, Content content, String key);
}
