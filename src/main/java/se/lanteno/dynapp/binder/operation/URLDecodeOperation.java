package se.lanteno.dynapp.binder.operation;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.util.SetUtil;

/**
 * Decode Uniform Resource Locator encoded strings.
 */
class URLDecodeOperation implements Operation {

	private static final String TAG = URLDecodeOperation.class.getSimpleName();
	
	/** Operation that would trigger this operation */
	private static final String URLDECODE = "urldecode";
	
	/** Supported operations */
	private final Set<String> supportedOperations = SetUtil.with(URLDECODE);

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
				// Decodes form encoding as UTF-8, so "+" becomes a space and "%C3%A5" becomes one
				// character. A malformed escape such as "%zz" throws IllegalArgumentException,
				// which is caught below.
				value = URLDecoder.decode((String)value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				/*
				 * Unlikely to happen for String, but if it does this strange behaviour 
				 * is catered for here. 
				 */
				Log.d(TAG, "Failed to decode value " + value, e);
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Failed to decode value " + value, e);
			}
		}
		// When decoding fails the original String is returned as it is.
		return value;
	}
}
