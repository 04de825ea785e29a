/*
 * Reads view configuration as JSON and turns its fields into layout constants, strings and lists.
 * loadConfig takes either a name the DataProvider can supply or inline JSON text, and the other
 * readers fall back to fixed defaults when a field is absent. getAllUsedCells resolves a cell-name
 * template against every item of a ContentList to collect the distinct cell ids in use.
 */
package se.lanteno.dynapp.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.ContentList;

public class ConfigUtil {
	private static final String TAG = ConfigUtil.class.getSimpleName();

	/**
	 * Returns null for null or empty input and after any read or parse failure; errors are logged,
	 * not thrown. The provider is checked first, so a string that is both a known name and valid
	 * JSON is loaded as a name.
	 */
	public static JSONObject loadConfig(DataProvider dataProvider, String config) {
		JSONObject out = null;

		if (!TextUtils.isEmpty(config)) {
			// It can either be a file name,
			if (dataProvider.available(config)) {
				try {
					out = new JSONObject(dataProvider.getString(config));
				} catch (IOException e) {
					Log.e(TAG, "Could not load cell config", e);
				} catch (JSONException e) {
					Log.e(TAG, "Could not parse cell config", e);
				}
				// or it might be inline JSON
			} else {
				try {
					out = new JSONObject(config);
				} catch (JSONException e) {
					Log.e(TAG, "Could not parse inline cell config", e);
				}
			}

		}

		return out;
	}

	public static int resolveGravity(JSONObject config) {
		// optString yields "" for a missing key. Any unmatched value, including "top" or a
		// different letter case, maps to TOP.
		String s = config.optString("gravity");
		if ("left".equals(s)) {
			return Gravity.LEFT;
		} else if ("right".equals(s)) {
			return Gravity.RIGHT;
		} else if ("bottom".equals(s)) {
			return Gravity.BOTTOM;
		} else if ("center".equals(s)) {
			return Gravity.CENTER;
		} else {
			return Gravity.TOP;
		}
	}

	// The inner orientation runs perpendicular to the configured one
	public static int getInnerOrientation(JSONObject configuration) {
		// Only the exact value "vertical" gives HORIZONTAL; a missing or other value gives
		// VERTICAL.
		String orDef = configuration.optString("orientation");
		if ("vertical".equals(orDef)) {
			return LinearLayout.HORIZONTAL;
		} else {
			return LinearLayout.VERTICAL;
		}
	}
	
	/**
	 * Only the exact value "vertical" gives VERTICAL; a missing or other value gives HORIZONTAL.
	 */
	public static int getOrientation(JSONObject configuration) {
		String orDef = configuration.optString("orientation");
		if ("vertical".equals(orDef)) {
			return LinearLayout.VERTICAL;
		} else {
			return LinearLayout.HORIZONTAL;
		}
	}

	/**
	 * Returns null when any argument is null or the key is absent. Otherwise the list keeps
	 * first-seen order without empties or repeats: items resolving to "a", "b", "a", "" give ["a",
	 * "b"].
	 */
	public static List<String> getAllUsedCells(Context context, ContentList contentList, JSONObject config, String key) {
		if (contentList == null || config == null || key == null) {
			return null;
		}

		String dynamicCellName = config.optString(key, null);
		if (dynamicCellName == null) {
			return null;
		}

		List<String> dynamicCells = new ArrayList<String>();
		// The template is converted once and then reused for every item in the loop.
		JSONObject cellNameSpec = ValueResolver.convertSourceFormat(dynamicCellName);

		for (int i = 0; i < contentList.size(); i++) {
			String cellId = ValueResolver.getValue(context, cellNameSpec, contentList.get(i));
			if (!TextUtils.isEmpty(cellId)) {
				if (!dynamicCells.contains(cellId)) {
					dynamicCells.add(cellId);
				}
			}
		}

		return dynamicCells;
	}

	
	/**
	 * Yields "data-items" when the config is null or has no "contentprovider" field.
	 */
	public static String contentProviderType(JSONObject configuration) {
		if (configuration != null) {
			return configuration.optString("contentprovider", "data-items");
		}
		return "data-items";
	}
	
	/**
	 * Yields "items" when the config is null or has no "itemcontentkey" field.
	 */
	public static String getItemContentKey(JSONObject config) {
		if (config == null) {
			return "items";
		}
		return config.optString("itemcontentkey", "items");
	}
}
