package se.lanteno.dynapp.binder.operation;

import android.util.Base64;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Encode object with "Base64".
 */
class Base64EncodeOperation implements Operation {

	private static final String TAG = Base64EncodeOperation.class.getSimpleName();
	
	/** Operation that would trigger this operation */
	private static final String BASE64ENCODE = "base64encode";
	
	/** Supported operations */
	private final Set<String> supportedOperations = SetUtil.with(BASE64ENCODE);

	/**
	 * {@inheritDoc}
	 */
	public Set<String> supportedOperations() {
		return supportedOperations;
	}

	/**
	 * Encodes using the "Base64" algorithm.
	 * @param operation included in description how to perform this operation
	 * @param value to encode using operation
	 */
	public Object perform(JSONObject operation, Object value) {

		// Represent object as string before encoding
		if(value instanceof Content) {
			try {
				// Content is serialized to its JSON text first, so decoding gives back JSON rather
				// than the object. Note that getBytes() uses the platform default charset, not a
				// fixed UTF-8.
				value = Base64.encodeToString(((Content)value).toJson().toString().getBytes(), Base64.NO_WRAP);
			} catch (JSONException e) {
				// If serialization fails the original Content object is returned unchanged, not a
				// String.
				Log.e(TAG, "Could not encode value " + value, e); 
			}
		} else if (value instanceof ContentList) {
			// A ContentList is encoded the same way, through its JSON array text.
			value = Base64.encodeToString(((ContentList)value).toJsonArray().toString().getBytes(), Base64.NO_WRAP);
		} else if(value instanceof String) {
			value = Base64.encodeToString(((String)value).getBytes(), Base64.NO_WRAP);
		}
		// Types other than Content, ContentList and String are passed through untouched.
		return value;
	}
}
