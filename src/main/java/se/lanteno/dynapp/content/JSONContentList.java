/*
 * ContentList over a JSONArray, parsed from a string or wrapped as given. Each get builds a new
 * JSONContent over the element. An element that is not an object, or an index out of range, is
 * logged and yields null.
 */
package se.lanteno.dynapp.content;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONContentList implements ContentList {

    private static final String TAG = JSONContentList.class.getSimpleName();
	
	private final JSONArray array;
	
	public JSONContentList(String json) throws JSONException {
	    this.array = new JSONArray(json);
	}
	
	public JSONContentList(JSONArray array) {
	    this.array = array;
	}

	@Override
	public JSONArray toJsonArray() {
		return array;
	}

	@Override
	public Content get(int idx) {
	    JSONContent content;
	    try {
	        content = new JSONContent(array.getJSONObject(idx));
        } catch (JSONException ex) {
        	content = null;
        	Log.e(TAG, "Could not get object", ex);
        }
		return content;
	}

	@Override
	public int size() {
        // A null array, possible through the JSONArray constructor, counts as empty.
        return array != null ? array.length() : 0;
	}

}
