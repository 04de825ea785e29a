/*
 * Static helpers over org.json. They merge objects, join and sort arrays of objects by an int or
 * long field, read values along dot-separated key paths and convert between arrays, lists and
 * string sets. Path readers split at the last dot, walk the prefix with getJSONObject and then
 * read the final key; depending on the method, a missing step gives null, "" or a JSONException.
 * The sorts copy the elements into a list, sort it with a private comparator and build a new
 * array.
 */
package se.lanteno.dynapp.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.NoValueException;

public class JSONUtil {
	private static final String TAG = JSONUtil.class.getSimpleName();

	/**
	 * src wins because overwrite is copied first and src then replaces shared keys: src {a:1} and
	 * overwrite {a:2,b:3} give {a:1,b:3}. Either argument may be null.
	 */
	public static JSONObject merge(JSONObject src, JSONObject overwrite) {
		JSONObject dest = new JSONObject();
		addAll(overwrite, dest);
		addAll(src, dest);
		return dest;
	}

	/**
	 * Result holds the elements of a followed by those of b; throws if any element is not a JSON
	 * object.
	 */
	public static JSONArray combine(JSONArray a, JSONArray b) throws JSONException {
		List<JSONObject> aValues = JSONUtil.toList(a);
		List<JSONObject> bValues = JSONUtil.toList(b);
		aValues.addAll(bValues);
		return toArray(aValues);
	}

	private static void addAll(JSONObject src, JSONObject dest) {
		if (src == null || dest == null) {
			return;
		}
		for (Iterator<String> iter = src.keys(); iter.hasNext();) {
			try {
				String key = iter.next();
				dest.put(key, src.opt(key));
			} catch (JSONException e) {
				Log.e(TAG, "Could not merge request with response", e);
			}
		}
	}

	/**
	 * Every element must be a JSON object. Collections.sort is stable, so objects with equal
	 * values keep their input order.
	 */
	public static JSONArray integerSort(JSONArray jsonArray, String sortBy) throws JSONException {
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();

		for (int i = 0; i < jsonArray.length(); i++) {
			jsonValues.add(jsonArray.getJSONObject(i));
		}

		JSONIntComparator c = new JSONIntComparator(sortBy);
		Collections.sort(jsonValues, c);
		JSONArray out = new JSONArray();
		for (JSONObject o : jsonValues) {
			out.put(o);
		}

		return out;
	}

	private static class JSONIntComparator implements Comparator<JSONObject> {

		private final String key;

		public JSONIntComparator(String key) {
			super();
			this.key = key;
		}

		@Override
		public int compare(JSONObject lhs, JSONObject rhs) {
			// A missing or non-numeric field counts as Integer.MAX_VALUE, so such objects sort
			// last.
			int a = lhs.optInt(key, Integer.MAX_VALUE);
			int b = rhs.optInt(key, Integer.MAX_VALUE);
			return a - b;
		}
	}

	/**
	 * Unlike the other path readers this one throws. For "a.b.c" it reads the object at "a.b" and
	 * then the int "c", and a missing prefix, a missing final key or a non-int final value each
	 * raise JSONException.
	 */
	public static int getInt(JSONObject src, String keyPath) throws JSONException {
		if (keyPath == null) {
			throw new JSONException("path is null");
		}

		int ret;

		int i = keyPath.lastIndexOf(".");
		if (i == -1) {
			ret = src.getInt(keyPath);
		} else {
			JSONObject o = getJSONObject(src, keyPath.substring(0, i));
			if (o == null) {
				throw new JSONException("No value for key path");
			}

			ret = o.getInt(keyPath.substring(i + 1));
		}

		return ret;
	}

	/**
	 * Null input or a missing prefix gives null, while a missing final key gives "" from
	 * optString.
	 */
	public static String getString(JSONObject src, String keyPath) {
		if (keyPath == null || src == null) {
			return null;
		}

		String ret = null;
		int i = keyPath.lastIndexOf(".");
		if (i == -1) {
			ret = src.optString(keyPath);
		} else {
			JSONObject o = getJSONObject(src, keyPath.substring(0, i));
			if (o != null) {
				ret = o.optString(keyPath.substring(i + 1));
			}
		}

		return ret;
	}

	/**
	 * Null when the path is null, the prefix is missing or the final value is not an array.
	 */
	public static JSONArray getJSONArray(JSONObject src, String keyPath) {
		if (keyPath == null) {
			return null;
		}
		JSONArray ret = null;
		int i = keyPath.lastIndexOf(".");
		if (i == -1) {
			ret = src.optJSONArray(keyPath);
		} else {
			JSONObject o = getJSONObject(src, keyPath.substring(0, i));
			if (o != null) {
				ret = o.optJSONArray(keyPath.substring(i + 1));
			}
		}
		return ret;
	}

	/**
	 * Intermediate keys use getJSONObject, which throws on a missing or non-object value; that
	 * exception is turned into null here, and the last key uses opt, which also gives null.
	 */
	public static JSONObject getJSONObject(JSONObject src, String keyPath) {
		if (src == null) {
			return null;
		}

		if (keyPath == null) {
			return null;
		}

		// split drops trailing empty strings, so a path made only of dots such as ".." yields zero
		// keys.
		String[] keys = keyPath.split("\\.");
		if (keys.length == 0) {
			return null;
		}

		try {
			JSONObject ret = src;
			for (int i = 0; i < keys.length - 1; i++) {
				ret = ret.getJSONObject(keys[i]);
			}
			ret = ret.optJSONObject(keys[keys.length - 1]);
			return ret;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Same walk as getJSONObject, but over Content; NoValueException from any step gives null.
	 */
	protected static String resolveValue(Content src, String keyPath) {
		if (keyPath == null) {
			return null;
		}

		String[] keys = keyPath.split("\\.");
		if (keys.length == 0) {
			return null;
		}

		try {
			Content ret = src;
			for (int i = 0; i < keys.length - 1; i++) {
				ret = ret.getObject(keys[i]);
			}
			String value = ret.optString(keys[keys.length - 1]);
			return value;
		} catch (NoValueException e) {
			return null;
		}
	}
	
	/**
	 * A null array gives null, and an empty sortBy returns the same array unsorted; otherwise a
	 * new sorted array is built.
	 */
	public static JSONArray sortLong(JSONArray jsonArray, String sortBy, final boolean ascending) throws JSONException {
		if(jsonArray == null) {
			return  null;
		}
		if(sortBy == null || sortBy.length() == 0) {
			return jsonArray;
		}
		List<JSONObject> jsonValues = JSONUtil.toList(jsonArray);
		Collections.sort( jsonValues, new JSONLongComparator(sortBy, ascending));
		return JSONUtil.toArray(jsonValues);
	}
	
	
	/**
	 * Throws JSONException if any element is not a JSON object.
	 */
	public static List<JSONObject> toList(JSONArray json) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();	
		for (int i = 0; i < json.length(); i++) {
			l.add(json.getJSONObject(i));
		}
		return l;
	}
	
	private static JSONArray toArray(List<JSONObject> list) {
		JSONArray array = new JSONArray();
		for(JSONObject obj : list) {
			array.put(obj);
		}
		return array;
	}
	
	public static JSONArray toArray(Set<String> strings) {
		JSONArray array = new JSONArray();
		for(String str : strings) {
			array.put(str);
		}
		return array;
	}
	
	/**
	 * A null array yields an empty set; repeated strings collapse into one entry.
	 */
	public static Set<String> toStringSet(JSONArray array) throws JSONException {
		Set<String> set = new HashSet<String>();
		if(array != null) {
			int size = array.length();
			for(int i = 0 ; i < size ; i ++) {
				set.add(array.getString(i));
			}
		}
		return set;
	}
	
	private static class JSONLongComparator implements Comparator<JSONObject> {
		private final String key;
		private final boolean ascending;
		public JSONLongComparator(String key, boolean ascending) {
			this.key = key;
			this.ascending = ascending;
		}
		/**
		 * If either object lacks a long value for the key, the pair counts as equal and the
		 * failure is only logged.
		 */
		@Override
		public int compare(JSONObject lhs, JSONObject rhs) {
			try {
				long valueLHS = lhs.getLong(key);
				long valueRHS =rhs.getLong(key);
				
				if(valueLHS > valueRHS) {
					// ascending false flips both signs, giving a descending order.
					return ascending ? 1 : -1;
				} else if (valueLHS < valueRHS) {
					return ascending ? -1 : 1; 
				} else {
					return 0;
				}
			} catch (JSONException e) {
				Log.d(TAG, "Could not parse ");
			}
			return 0;
		}
	}
}
