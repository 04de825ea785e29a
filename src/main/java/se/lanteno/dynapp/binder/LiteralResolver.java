package se.lanteno.dynapp.binder;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;

/**
 * Resolver for literal attributes. Takes a normal JSONObject and returns the requested key, no more
 * no less.
 */
public class LiteralResolver implements Resolver {

    public static final String TYPE = "literal";

    /**
     * @return The type this resolver can resolve
     */
    @Override
    public String type() {
        return TYPE;
    }

    /**
     * Returns the requested value from the source object.
     *
     * @param context  The current context.
     * @param resolver The ValueResolver that is used to resolve sub queries.
     * @param source   The JSONObject with the data. This source object can contain other nested
     *                 objects.
     * @param content  The content that may be queried for dynamic data.
     * @param key      The key to use for the source object to return the resolved value for.
     * @return The requested property from the source object, or null if it could not be found.
     */
    @Override
    public Object resolve(Context context, ValueResolver resolver, JSONObject source, Content content, String key) {
        // A null source or key yields null instead of throwing; a missing key also gives null
        // through opt.
        return (source != null && key != null) ? source.opt(key) : null;
    }

    /**
     * @param resolver The valueResolver to resolve the keys for nested structures and it handles
     *                 value binding exceptions.
     * @param source   The source object
     * @param content  The content to get event values from
     * @param key      The key in the source used to get the value
     * @return The keypaths the resolver depends on the source object.
     */
    @Override
    public Set<String> keys(ValueResolver resolver, JSONObject source, Content content, String key) {
        // Literal values never depend on dynamic data, so no keypath can trigger a rebind.
        return Collections.emptySet();
    }
}
