package se.lanteno.dynapp.binder.operation;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.util.SetUtil;

/**
 * Encode {@link String}s into Uniform Resource Locator encoded strings.
 */
class URLEncodeOperation implements Operation {

	private static final String TAG = URLEncodeOperation.class.getSimpleName();
	
	/** Operation that would trigger this operation */
	private static final String URLENCODE = "urlencode";
	
	/** Supported operations */
	private final Set<String> supportedOperations = SetUtil.with(URLENCODE);

	/**
	 * {@inheritDoc}
	 */
	public Set<String> supportedOperations() {
		return supportedOperations;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object perform(JSONObject operation, Object value){
		if(value instanceof String) {
			try {
				// Encodes as application/x-www-form-urlencoded in UTF-8, so a space becomes "+"
				// and not "%20"; e.g. "a b&c" becomes "a+b%26c".
				value = URLEncoder.encode((String)value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				/*
				 * Unlikely to happen for String, but if it does this strange behaviour 
				 * is catered for here. 
				 */
				Log.d(TAG, "Failed to encode encode value " + value, e);
			}
		}
		// When encoding fails the original String is returned unencoded.
		return value;
	}
}
