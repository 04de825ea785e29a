/*
 * Decodes a Base64 string into UTF-8 text under the name "base64decode"; values that are not
 * strings, and strings that fail to decode, are returned unchanged after logging.
 */
package se.lanteno.dynapp.binder.operation;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.util.SetUtil;

/**
 * Decode String with "Base64", cannot handle any other type properly.
 */
class Base64DecodeOperation implements Operation {

	private static final String TAG = Base64DecodeOperation.class.getSimpleName();
	
	/** Operation that would trigger this operation */
	private static final String BASE64DECODE = "base64decode";
	
	/** Supported operations */
	private final Set<String> supportedOperations = SetUtil.with(BASE64DECODE);

	/**
	 * {@inheritDoc}
	 */
	public Set<String> supportedOperations() {
		return supportedOperations;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object perform(JSONObject operation, Object value) {		
		if(value instanceof String) {
			try {
				// Base64.decode throws IllegalArgumentException on bad padding or characters; on
				// any failure the assignment is skipped, so value keeps the original string.
				value = new String(Base64.decode((String)value, Base64.NO_WRAP), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Could not decode value: " + value, e); 
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Could not decode value: " + value, e);
			}
		}
		// Null or non-String input reaches here untouched.
		return value;
	}
}
