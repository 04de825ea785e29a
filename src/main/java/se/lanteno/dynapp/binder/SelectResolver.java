package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;

import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;

/**
 * This is functionally identical to {@link LookupResolver} but also allows selection through pre- and suffix
 * "parsing". Meaning if there are any given startpattern and/or endpattern the final result will be
 * based on these. Be aware that the last option will override earlier ones, ie if both exists
 * failing the startpattern search will yield the original string, but failing the endpattern search
 * will yield the startpattern-remainder.
 *
 * <code>
 * <p/>
 * {"attribute":"text", "source":{"resolver":"select", "value":"value1", "startpattern":"Source: ", "endpattern":"?"}}
 * <p/>
 * </code>
 * <p/>
 * This will extract the source only from a "value1" string like "Source: http://www.example.com?key=value".
 */
public class SelectResolver implements Resolver {

    public static final String TYPE = "select";

    /**
     * @return The type this resolver can resolve
     */
    @Override
    public String type() {
        return TYPE;
    }

    /**
     * Returns the selection from the requested key from the source object.
     *
     * @param context  The current context.
     * @param resolver The ValueResolver that is used to resolve sub queries.
     * @param source   The JSONObject with the data. Supports dynamic patterns for the data. This
     *                 source object can contain other nested objects.
     * @param content  The content that may be queried for dynamic data.
     * @param key      The key to use for the source object to return the resolved value for.
     * @return The requested part of the value or null if the value could not be found.
     */
    @Override
    public Object resolve(Context context, ValueResolver resolver, JSONObject source, Content content, String key) {
        // The "value" keypath is looked up through a lookup source, so content, event bus and
        // Environment are all searched.
        String rawValue = ValueResolver.getValueForKey(context, ValueResolver.createLookupSource(source.optString("value")), content, "value");
        return select(rawValue, source);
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
        JSONObject lookupSource = ValueResolver.createLookupSource(source.optString("value"));
        // Dependencies are those of the lookup on "value", so the binding updates when that
        // keypath changes.
        return resolver.keys(lookupSource, content, "value");
    }

    /**
     * Cuts out the text between the first startpattern and the first endpattern after it; for
     * example "Source: a?b" gives "a". Null or empty input is returned as it is.
     */
    protected static String select(String rawValue, JSONObject source) {
        if (!TextUtils.isEmpty(rawValue)) {
            // Passing null as the fallback makes a missing pattern mean "no trimming"; an empty
            // pattern matches at index 0 and changes nothing.
            String startPattern = source.optString("startpattern", null);
            if (startPattern != null) {
                int index = rawValue.indexOf(startPattern);
                if (index > -1) {
                    rawValue = rawValue.substring(index + startPattern.length());
                }
            }
            String endPattern = source.optString("endpattern", null);
            if (endPattern != null) {
                // The endpattern is searched in the already trimmed remainder, not in the original
                // string.
                int index = rawValue.indexOf(endPattern);
                if (index > -1) {
                    rawValue = rawValue.substring(0, index);
                }
            }
        }
        return rawValue;
    }
}
