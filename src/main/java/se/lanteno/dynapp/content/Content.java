/*
 * Read access to keyed values: get-style methods declare NoValueException (ValueException for
 * getInt) for a failed lookup, while opt-style methods declare none and return a value or a
 * fallback.
 */
package se.lanteno.dynapp.content;

import org.json.JSONException;
import org.json.JSONObject;

public interface Content {
    String getString(String key) throws NoValueException;

    String optString(String key);

    String optString(String key, String fallback);

    int getInt(String key) throws ValueException;

    Object get(String key) throws NoValueException;

    Object opt(String key);

    Content getObject(String key) throws NoValueException;

    ContentList getObjects(String key) throws NoValueException;

    JSONObject toJson() throws JSONException;
}
