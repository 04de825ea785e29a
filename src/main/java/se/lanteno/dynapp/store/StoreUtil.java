package se.lanteno.dynapp.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of useful methods used across the store stuff.
 */
class StoreUtil {

    /**
     * Get a value. A path value can be used to locate nested properties.
     * @param obj the object to fetch contents from.
     * @param path the path to use to descend down into the object to find the value.
     * @return the located value represented as a string, or null if not found.
     */
    static String getString(JSONObject obj, String path) {
        String result = null;
        if (path != null && obj != null) {

            // Only the last dot splits the path: for "a.b.c" the object at "a.b" is resolved and
            // then "c" is read from it.
            int dot = path.lastIndexOf(".");
            if (dot == -1) {
                // optString returns an empty string, not null, for a missing key, so null comes
                // back only when the path, object or an intermediate object is missing.
                result = obj.optString(path);
            } else {
                obj = getJSONObject(obj, path.substring(0, dot));
                if (obj != null) {
                    result = obj.optString(path.substring(dot + 1));
                }
            }
        }
        return result;
    }

    /**
     * Get a value. A path value can be used to locate nested properties.
     * @param obj the object to fetch contents from.
     * @param path the path to use to descend down into the object to find the value.
     * @return the located value represented as a JSON object, or null if not found.
     */
    static JSONObject getJSONObject(JSONObject obj, String path) {
        JSONObject result = null;
        if (obj != null && path != null) {
            JSONObject subObj = obj;
            String[] paths = path.split("\\.");
            if (paths.length != 0) {
                int i = 0;
                try {
                    // Every segment but the last must be an object; getJSONObject throws on a
                    // missing or non-object value, which ends the walk with null.
                    for (; i < paths.length - 1; ++i) {
                        subObj = subObj.getJSONObject(paths[i]);
                    }
                    result = subObj.optJSONObject(paths[paths.length - 1]);
                } catch (JSONException j) {
                    // Ignore, and allow to return null.
                }
            }
        }
        return result;
    }

    /**
     * Fetch all tables from the document except the last table.
     * @param db the database to use.
     * @return a list of all table names in the data store, except for the last table.
     */
    static List<String> allDocumentTables(SQLiteDatabase db) {
        List<String> tables = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                tables.add(c.getString(c.getColumnIndex("name")));
                c.moveToNext();
            }
        }
        // The remaining rows are the document tables; these names are the bookkeeping tables that
        // are never document tables.
        tables.remove(StoreUpdater.LAST);                 // Subtract internal table
        tables.remove("sqlite_master");                 // Subtract internal table
        tables.remove("android_metadata");              // Subtract internal table
        return tables;
    }

    /**
     * Utility method to convert a list of JSONObject into a JSONArray (for some reason JSONArray
     * does not have a constructor which accepts a collection.
     * @param list the list to convert.
     * @return the JSON array.
     */
    static JSONArray toJSONArray(List<JSONObject> list) {
        JSONArray array = new JSONArray();
        for (JSONObject object : list) {
            array.put(object);
        }
        return array;
    }
}
