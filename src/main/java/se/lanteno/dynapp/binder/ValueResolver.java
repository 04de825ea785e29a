/*
 * Turns a JSON source description into a value. Each source names a "type" that selects one of the
 * registered Resolver instances. resolveRaw hands the source to that resolver and applies any
 * "operations" to a non-null result. On a null result or a malformed source it resolves the
 * "fallback" source instead, when one is present. Static helpers go through the shared instance.
 * They replace %{key} placeholders with Localization text and convert plain-string sources
 * ("$path" for lookup, anything else literal) into JSON. keys asks the same resolver which content
 * keys a source reads.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Localization;
import se.lanteno.dynapp.binder.operation.ValueOperation;
import se.lanteno.dynapp.content.Content;

public class ValueResolver {

    /**
     * This instance is created eagerly, and every static helper resolves through it.
     */
    private static final ValueResolver sharedInstance = new ValueResolver();

    private static final String TAG = ValueResolver.class.getSimpleName();

    /**
     * Group 1 includes the delimiters, which callers strip with substring(2, length - 1), so
     * "%{title}" becomes "title".
     */
    public static final Pattern LOCALIZATION_PATTERN = Pattern.compile("(%\\{[^}]+\\})");
    /**
     * The map is keyed by Resolver.type(), so a later registration with the same type replaces the
     * earlier one.
     */
    private final Map<String, Resolver> resolvers = new HashMap<>();

    private ValueResolver() {
        register(new LiteralResolver());
        register(new LookupResolver());
        register(new FormatResolver());
        register(new SwitchResolver());
        register(new UnixTimeResolver());
        register(new CurrencyResolver());
        register(new DateFormatResolver());
        register(new BasicAuthResolver());
        register(new TimeIntervalResolver());
        register(new DictionaryResolver());
        register(new LocalModificationsResolver());
        register(new SelectResolver());
    }

    public static ValueResolver sharedInstance() {
        return sharedInstance;
    }

    public static Object getRawValue(Context context, JSONObject source, Content content) {
        Object raw = getRawValueForKey(context, source, content, "value");

        // This second localization runs on the resolved text, and only when the source sets
        // "localizevalue". Placeholders in the source's own "value" field were already replaced by
        // getRawValueForKey.
        if (raw instanceof String && source.optBoolean("localizevalue", false)) {
            raw = localize((String) raw);
        }

        return raw;
    }

    public static Object getRawValue(Context context, String sourceString, Content content) {
        return getRawValue(context, convertSourceFormat(sourceString), content);
    }

    public static Object getRawValueForKey(Context context, JSONObject source, Content content, String key) {
        // The source is localized before resolving, so a resolver sees its "value" field with
        // placeholders already replaced.
        return source == null ? null : sharedInstance.resolveRaw(context, localize(source), content, key);
    }

    private static JSONObject localize(JSONObject source) {
        // An absent "value" gives "", which finds no match, so the source comes back unchanged.
        String value = source.optString("value");
        StringBuffer buffer = new StringBuffer();
        Matcher matcher = LOCALIZATION_PATTERN.matcher(value);
        boolean changed = false;
        while (matcher.find()) {
            changed = true;
            String key = matcher.group(1);
            key = key.substring(2, key.length() - 1);
            String replacement = Localization.instance().get(key);
            if (replacement == null) {
                // An unknown key becomes empty text, so "Hi %{name}!" with no entry gives "Hi !".
                replacement = "";
            }
            // quoteReplacement keeps "$" and "\" in translated text from being read as group
            // references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);

        if (changed) {
            try {
                // The changed value goes into a copy made by a toString round trip, so the
                // caller's JSONObject is left as it was.
                JSONObject copy = new JSONObject(source.toString());
                copy.put("value", buffer.toString());
                source = copy;
            } catch (JSONException e) {
                // If copying fails, the original source, with placeholders intact, is returned.
                Log.e(TAG, "Could not copy source");
            }
        }

        return source;
    }

    public static String getValueForKey(Context context, JSONObject source, Content content, String key) {
        Object raw = getRawValueForKey(context, source, content, key);
        String result = raw != null ? raw.toString() : null;

        // The isEmpty guard keeps "" as "", because localize(String) would turn it into null.
        if (!TextUtils.isEmpty(result) && source.optBoolean("localizevalue", false)) {
            result = localize(result);
        }

        return result;
    }

    public static String localize(String value) {
        if (TextUtils.isEmpty(value)) {
            // Both null and empty input give null, not "".
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        Matcher matcher = LOCALIZATION_PATTERN.matcher(value);
        while (matcher.find()) {
            String key = matcher.group(1);
            key = key.substring(2, key.length() - 1);
            String replacement = Localization.instance().get(key);
            if (replacement == null) {
                replacement = "";
            }
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    // The source to look up the value for the given key
    public static JSONObject createLookupSource(String key) {
        // If building fails, an empty object is returned. It has no "type", so resolveRaw logs it
        // and returns null.
        JSONObject source = new JSONObject();
        try {
            source.put("type", "lookup");
            source.put("value", key);
        } catch (JSONException e) {
            Log.e(TAG, "Could not create lookup binding", e);
            source = new JSONObject();
        }

        return source;
    }

    public static String getValue(Context context, JSONObject source, Content content) {
        return getValueForKey(context, source, content, "value");
    }

    public static String getValue(Context context, String source, Content content) {
        return getValue(context, convertSourceFormat(source), content);
    }

    public static String getValue(Context context, JSONObject source, JSONObject fallbackSource,
                                  Content content) {
        String value = getValue(context, source, content);
        // Only null triggers the fallback; an empty string counts as resolved.
        if (value == null) {
            value = getValue(context, fallbackSource, content);
        }

        return value;
    }

    public void register(Resolver resolver) {
        resolvers.put(resolver.type(), resolver);
    }

    /**
     * Resolve the {@code bindingPath} for the source and content.
     *
     * @param context     The Context
     * @param source      The source
     * @param content     The content
     * @param bindingPath The binding path for the source
     * @return The resolved value, the value of the fallback source if resolving failed, or null.
     */
    public Object resolveRaw(Context context, JSONObject source, Content content,
                             String bindingPath) {
        if (source == null) {
            Log.w(TAG, "Resolving without source!");
            return null;
        }

        try {
            String type = source.getString("type");
            Resolver resolver = resolvers.get(type);
            if (resolver == null) {
                Log.w(TAG, "Unknown type: " + type);
                return null;
            }

            Object resolverValue = resolver.resolve(context, this, source, content,
                    bindingPath);
            // A null result skips operations and falls through to the fallback step at the end.
            if (resolverValue != null) {
                if (source.has("operations")) {
                    try {
                        JSONArray operations = source.getJSONArray("operations");
                        return ValueOperation.getInstance().performAll(operations, resolverValue);
                    } catch (JSONException e) {
                        // If "operations" is not a readable array, the unmodified resolver value
                        // is returned.
                        Log.e(TAG, "Could not perform value operations for source " + source);
                    }
                }

                return resolverValue;
            }
        } catch (JSONException e) {
            // Sources carrying a "config" key are not logged here, but the fallback below still
            // applies to them.
            if (!source.has("config")) {
                Log.e(TAG, "Invalid source " + source, e);
            }
        }

        // Resolver failed
        return source.has("fallback") ?
                resolveRaw(context, convertSourceFormat(source.optString("fallback")), content, "value") :
                null;
    }

    public String resolve(Context context, JSONObject source, Content content,
            String bindingPath) {
        Object value = resolveRaw(context, source, content, bindingPath);
        // Non-string results, such as numbers, are turned into text with toString.
        return value == null ? null : value instanceof String ? (String) value : value.toString();
    }

    /**
     * A string that parses as a JSON object is used as is. Otherwise "$user.name" becomes
     * {"type":"lookup","value":"user.name"} and "Hello" becomes
     * {"type":"literal","value":"Hello"}. Null input gives null.
     */
    public static JSONObject convertSourceFormat(String oldFormat) {
        JSONObject source = null;
        if (oldFormat != null) {
            try {
                // Maybe the new format survived, just return it
                source = new JSONObject(oldFormat);
            } catch (JSONException e) {
                // Oops, old format
                try {
                    source = new JSONObject();
                    if (oldFormat.startsWith("$")) {
                        source.put("type", "lookup");
                        source.put("value", oldFormat.substring(1));
                    } else {
                        source.put("type", "literal");
                        source.put("value", oldFormat);
                    }
                } catch (JSONException ignoredCantTouchThis) {
                    source = null;
                }
            }
        }

        return source;
    }

    public Set<String> keys(String source, Content content, String bindingPath) {
        return keys(convertSourceFormat(source), content, bindingPath);
    }

    public Set<String> keys(JSONObject source, Content content, String bindingPath) {
        if (source == null) {
            Log.w(TAG, "Resolving without source!");
            return Collections.emptySet();
        }

        try {
            String type = source.getString("type");
            Resolver resolver = resolvers.get(type);
            if (resolver == null) {
                Log.w(TAG, "Unknown type: " + type);
                return Collections.emptySet();
            }

            // The binding path is passed through, so a resolver can report keys for a path other
            // than "value".
            return resolver.keys(this, source, content, bindingPath);
        } catch (JSONException e) {
            return Collections.emptySet();
        }
    }
}
