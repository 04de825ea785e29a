/*
 * Builds a JSON object by resolving each entry of the binding's "value" object through
 * ValueResolver, and keys() gathers every entry's dependency keys. An entry whose source can't be
 * read is logged and skipped. A missing "value" object gives an empty dictionary or key set.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;

public class DictionaryResolver implements Resolver {
	
	public static final String TYPE = "dictionary";
	private static final String TAG = DictionaryResolver.class.getSimpleName();
	
	@Override public String type() {
		return TYPE;
	}

	@Override
  public Object resolve(final Context context, final ValueResolver resolver,
			final JSONObject source, final Content content,
			final String valueKey) {
		JSONObject dict = new JSONObject();
		JSONObject sources;
		try {
			sources = source.getJSONObject("value");
			Iterator<String> keys = sources.keys();
			while(keys.hasNext()) {
	      String key = keys.next();
	      try {
	        Object object = ValueResolver.getRawValue(context, sources.getString(key), content);
	        // Only empty strings are dropped by this test. A null result is passed to put, and
	        // JSONObject.put with null removes the key, so unresolved entries are left out as
	        // well.
	        if((object instanceof String && !TextUtils.isEmpty((String)object)) || !(object instanceof String) || object == null) {
	          dict.put(key, object);
	        }
        } catch (JSONException e) {
          Log.e(TAG, "Could not get source for key: " + key, e);
        }
      }
		} catch (JSONException e) {
			Log.e(TAG, "Invalid binding: " + source, e);
		}
		return dict;
	}

	@Override
	public Set<String> keys(final ValueResolver resolver,
			final JSONObject source, final Content content,
			final String valueKey) {
		HashSet<String> valueKeys = new HashSet<String>();
		try {
			JSONObject sources = source.getJSONObject("value");
			Iterator<String> keys = sources.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					// Each entry is itself a binding source, so its keys come recursively from the
					// shared ValueResolver.
					valueKeys.addAll(resolver.keys(sources.getString(key), content, valueKey));
				} catch (JSONException e) {
					Log.e(TAG, "Could not get source for key: " + key, e);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Could not resolve keys", e);
		}
		
		return valueKeys;
	}
}
