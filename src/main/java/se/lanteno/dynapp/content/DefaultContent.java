/*
 * Map-backed Content filled through put. A missing key and a null value count alike as absent:
 * get-style lookups throw NoValueException, and opt-style lookups return null or the fallback.
 * getObject and getObjects also throw when the stored value has the wrong type. getInt and toJson
 * throw UnsupportedOperationException.
 */
package se.lanteno.dynapp.content;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultContent implements Content {
	private final Map<String, Object> content;

	public DefaultContent() {
		content = new HashMap<>();
	}

	public DefaultContent(Map<String, Object> content) {
		// A null map becomes an empty one, so lookups never hit a null map. A given map is kept as
		// the same object, so later changes to it show through.
		this.content = (content == null) ? new HashMap<String, Object>() : content;
	}

	public void put(String key, Object value) {
		content.put(key, value);
	}

	@Override
	public String getString(String key) throws NoValueException {
		Object value = content.get(key);
		if (value == null) {
			throw new NoValueException();
		}
		// Any non-null value is turned into text with toString, so numbers and nested objects also
		// yield a string here.
		return value.toString();
	}

	@Override
	public String optString(String key) {
		return optString(key, null);
	}

	@Override
	public String optString(String key, String fallback) {
		Object obj = content.get(key);
		return obj != null ? obj.toString() : fallback;
	}

	@Override
	public int getInt(String key) throws ValueException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object get(String key) throws NoValueException {
		Object value = content.get(key);
		if (value == null) {
			throw new NoValueException();
		}
		return value;
	}

	@Override
	public Object opt(String key) {
		return content.get(key);
	}

	@Override
	public Content getObject(String key) throws NoValueException {
		Object value = content.get(key);
		if (!(value instanceof Content)) {
			throw new NoValueException();
		}
		return (Content) value;
	}

	@Override
	public ContentList getObjects(String key) throws NoValueException {
		Object value = content.get(key);
		if (!(value instanceof ContentList)) {
			throw new NoValueException();
		}
		return (ContentList) value;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		throw new UnsupportedOperationException();
	}

}
