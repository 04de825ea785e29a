package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;

public class SwitchResolver implements Resolver {

    private static final String TAG = SwitchResolver.class.getSimpleName();

    public static final String TYPE = "switch";

    /**
     * @return The type this resolver can resolve
     */
    @Override
    public String type() {
        return TYPE;
    }

    /**
     * Resolves the value for the key and returns the raw value of the matching entry in "cases". If
     * no entry matches, the "default" case is used.
     *
     * @param context  The current context.
     * @param resolver The ValueResolver that is used to resolve sub queries.
     * @param source   The JSONObject with the data and the cases. The value for the key can be a
     *                 nested source object or a keypath.
     * @param content  The content to get values from.
     * @param key      The key to use for the source object to return the resolved value for.
     * @return The raw value of the selected case, or null if the cases could not be resolved.
     */
    @Override
    public Object resolve(Context context, ValueResolver resolver, JSONObject source, Content content, String key) {
        String value = null;
        Object result = null;

        String valueKey = source.optString(key);

        boolean found = false;

        JSONObject object;
        try {
            // If the value for the key parses as JSON, it is treated as a nested source; otherwise
            // it is treated as a keypath.
            object = new JSONObject(valueKey);
            value = resolver.resolve(context, object, content, key);
            found = true;
        } catch (JSONException e) {
            // Not a nested source object, the value key is a keypath
        }

        if (!found) {
            value = ContentHelper.valueForKeypath(context, content, valueKey);
        }

        JSONObject cases;
        try {
            // A null value selects the "default" case.
            if (value == null) {
                value = "default";
            }
            cases = source.getJSONObject("cases");

            // An unknown case falls back to "default"; if that is also missing, optString gives an
            // empty string to getRawValue.
            String key1 = cases.optString(value, null);
            if (key1 == null) {
                key1 = cases.optString("default");
            }

            result = ValueResolver.getRawValue(context, key1, content);

        } catch (JSONException e) {
            // A missing "cases" object is logged and makes this return null.
            Log.e(TAG, "Could not resolve case ", e);
        }

        return result;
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
        String valueKey = source.optString(key);

        Set<String> keys = new HashSet<>();
        // The raw string is always added, even when it is nested JSON, along with that source's
        // own keys.
        keys.add(valueKey);
        JSONObject object;
        try {
            object = new JSONObject(valueKey);
            keys.addAll(resolver.keys(object, content, key));
        } catch (JSONException e) {
            // Not a nested source object, only the keypath itself is needed
        }

        return keys;
    }

}
