/*
 * Applies one parsed update operation to the store. DELETE removes the item by identifier, UPDATE
 * stores parameters.object under that identifier, and LAST records parameters.last as a string.
 * Unknown operations are logged and skipped. A missing parameters object throws before the try
 * block, so it escapes without the log entry.
 */
package se.lanteno.dynapp.store;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultUpdateParser extends AbstractUpdateParser {
	
	private static final String TAG = DefaultUpdateParser.class.getSimpleName();

	@Override
	public void commitOperation(StoreUpdater updater, JSONObject delta) throws Exception {
		JSONObject item = null;
		// An operation without an identifier uses the empty string.
		String identifier = delta.getJSONObject("parameters").optString("identifier", "");
		
		try {
			if("DELETE".equals(delta.getString("operation"))) {
				updater.deleteItem(identifier);
			} else if ("UPDATE".equals(delta.getString("operation"))) {
				item = delta.getJSONObject("parameters").getJSONObject("object");
				updater.insertDocument(identifier, item);
			} else if("LAST".equals(delta.getString("operation"))) {
				String last = delta.getJSONObject("parameters").get("last").toString();
				updater.updateLast(last);
			} else {
				Log.w(TAG, "Ignoring unknown type of delta operation: " + delta);
			}
		} catch(JSONException fail) {
			Log.e(TAG, String.format("Failed to parse %s: '%s'", identifier, item), fail);
			// Rethrown so the whole updateStore run stops before notifyChanges.
			throw fail; 
		}
	}

}
