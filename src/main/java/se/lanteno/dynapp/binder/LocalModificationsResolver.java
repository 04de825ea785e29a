package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.store.ContentModificationStore;
import se.lanteno.dynapp.util.SetUtil;

public class LocalModificationsResolver implements Resolver {

    public static final String TYPE = "localmodifications";
    private static final String TAG = LocalModificationsResolver.class.getSimpleName();

    /**
     * @return The type this resolver can resolve
     */
    @Override
    public String type() {
        return TYPE;
    }

    /**
     * Returns the local modifications stored for the source's value as a json string.
     *
     * @param context  The current context
     * @param resolver The ValueResolver that is used to resolve sub queries.
     * @param source   The JSONObject with the data. This source object can contain other nested
     *                 objects.
     * @param content  The content that may be queried for dynamic data.
     * @param key      The key to use for the source object to return the resolved value for.
     * @return The modifications as a json string, or null if they could not be converted to json.
     */
    @Override
    public Object resolve(Context context, ValueResolver resolver, JSONObject source, Content content, String key) {
        String value = null;
        try {
            // The store key is the source's "value" entry; a missing entry is looked up as an
            // empty string.
            value = ContentModificationStore.getInstance().getModifications(source.optString("value")).toJson().toString();
        } catch (JSONException e) {
            Log.e(TAG, "Could not convert modifications to json", e);
        }
        return value;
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
        String value = source.optString("value");

        // The binding re-resolves only when this store key changes; an empty key depends on
        // nothing.
        return !TextUtils.isEmpty(value) ? SetUtil.with(value) : Collections.<String>emptySet();
    }
}
