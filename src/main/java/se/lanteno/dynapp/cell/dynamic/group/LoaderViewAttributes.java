/*
 * Group attributes that keep two more JSON arrays besides the normal subviews, "errorsubviews" and
 * "loadingsubviews". Each is replaced by an empty array when absent, so readers never get null.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoaderViewAttributes extends GroupViewAttributes {
    private JSONArray errorsubviews;
    private JSONArray loadingsubviews;

    public LoaderViewAttributes(Context context, JSONObject json) {
        super(context, json);

        errorsubviews = json.optJSONArray("errorsubviews");
        if (errorsubviews == null) {
            errorsubviews = new JSONArray();
        }

        loadingsubviews = json.optJSONArray("loadingsubviews");
        if (loadingsubviews == null) {
            loadingsubviews = new JSONArray();
        }
    }

    /**
     * Returns the stored array itself, so a caller's changes to it affect these attributes.
     */
    public JSONArray getLoadingsubviews() {
        return loadingsubviews;
    }

    public JSONArray getErrorsubviews() {
        return errorsubviews;
    }
}
