/*
 * Content backed by an org.json JSONObject, either given or parsed from a string, so a parse error
 * is thrown from the constructor. Lookups delegate to the JSONObject and turn its JSONException
 * into NoValueException. Nested objects and arrays come back wrapped as JSONContent and
 * JSONContentList. Beyond the interface it extracts raw and string arrays.
 */
package se.lanteno.dynapp.content;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONContent implements Content {

	private JSONObject object;

	public JSONContent(JSONObject object) {
        this.object = object;
    }

    public JSONContent(String json) throws JSONException {
        this.object = new JSONObject(json);
    }
	
	@Override
	public String getString(String key) throws NoValueException {
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // throws here with a message naming the key.
        if(object.isNull(key)) {
        	throw new NoValueException("value for " + key + " is null");
        }
		try {
        	return object.getString(key);
        } catch (JSONException ex) {
        	throw new NoValueException(ex);
        }
	}

	@Override
	public String optString(String key) {
		return optString(key, null);
	}

	@Override
	public String optString(String key, String fallback) {
		// A missing key and an explicit JSON null both give the fallback. Other values pass to
		// JSONObject.optString, which renders non-string values as text.
		return !object.isNull(key) ? object.optString(key, fallback) : fallback;
	}

	@Override
	public int getInt(String key) throws NoValueException {
		try {
			return object.getInt(key);
		} catch (JSONException ex) {
			throw new NoValueException(ex);
		}
	}

	@Override
	public Object get(String key) throws NoValueException {
		try {
			return object.get(key);
		} catch (JSONException ex) {
			throw new NoValueException(ex);
		}
	}

	@Override
	public Object opt(String key) {
		return object.opt(key);
	}

	@Override
	public Content getObject(String key) throws NoValueException {
        try {
            return new JSONContent(object.getJSONObject(key));
        } catch (JSONException ex) {
            throw new NoValueException(ex);
        }
	}

	@Override
	public ContentList getObjects(String key) throws NoValueException {
        try {
            return new JSONContentList(object.getJSONArray(key));
        } catch (JSONException ex) {
            throw new NoValueException(ex);
        }
	}

	/**
	 * Copies the array elements as they are, so nested objects stay JSONObject and nulls stay
	 * JSONObject.NULL.
	 */
	public Object[] getArray(String key) throws NoValueException {
		try {
			JSONArray array = object.getJSONArray(key);
			Object[] values = new Object[array.length()];
			for(int i=0; i<array.length(); i++) {
				values[i] = array.get(i);
			}
			return values;
		} catch (JSONException ex) {
			throw new NoValueException(ex);
		}
	}
	
	public String[] getStringArray(String key) throws NoValueException {
		try {
			JSONArray a = object.getJSONArray(key);
			String[] values = new String[a.length()];
			for(int i=0; i<a.length(); i++) {
				// Uses getString on each element, so any element that cannot be read as a string
				// aborts the whole call with NoValueException.
				values[i] = a.getString(i);
			}
			return values;
		} catch (JSONException ex) {
			throw new NoValueException(ex);
		}
	}
	
	@Override
	public JSONObject toJson() throws JSONException {
        // Returns the backing object itself, so changes made to it alter this content.
        return object;
	}
	
	@Override
	public String toString() {
	    return object != null ? object.toString() : "";
	}
}
