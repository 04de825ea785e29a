/*
 * Expands a cell configuration before it is stored. An "import" item is replaced by the layout
 * from ViewImporter, and the names in its "class" entry are applied from the template map. The
 * same steps run recursively on each item in "subviews", "errorsubviews" and "loadingsubviews". A
 * failed import anywhere in the tree throws and fails the whole call.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.text.TextUtils;
import android.util.Log;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.util.JSONUtil;
import se.lanteno.dynapp.util.SetUtil;

public class LayoutPreprocessor {
    private static final String TAG = LayoutPreprocessor.class.getSimpleName();

    private final ViewImporter importer;
    private final Map<String, ViewTemplate> templateCollection;

    public LayoutPreprocessor(ViewImporter importer, Map<String, ViewTemplate> templateCollection) {
        this.importer = importer;
        this.templateCollection = templateCollection;
    }

    /**
     * An import replaces the whole configuration, so keys other than "type" and "layout" on the
     * importing item are dropped; it is the imported layout's own "class" entry that is applied
     * next.
     */
    public JSONObject prepare(JSONObject cellConfiguration) throws InvalidCellConfigurationException {
        if ("import".equals(cellConfiguration.optString("type"))) {
            try {
                Log.d(TAG, "Importing: " + cellConfiguration.optString("layout"));
                cellConfiguration = importer.getLayout(cellConfiguration.optString("layout"));
            } catch (ViewInflateException e) {
                throw new InvalidCellConfigurationException("Could not import layout", e);
            }
        }
        JSONObject rv = applyClasses(cellConfiguration);

        // recursively prepare every nested subview list
        Set<String> subviewKeys = subviewKeys();
        for (String key : subviewKeys) {
            JSONArray subviewConfigurations = rv.optJSONArray(key);
            if (subviewConfigurations != null) {
                JSONArray resolvedViews = new JSONArray();
                // Entries that are not objects are logged and left out, so the list shrinks: ["x",
                // {...}] becomes a one-item list. An InvalidCellConfigurationException from a
                // nested import is not caught here and propagates.
                for (int i = 0; i < subviewConfigurations.length(); i++) {
                    try {
                        JSONObject importConfig = prepare(subviewConfigurations.getJSONObject(i));
                        resolvedViews.put(importConfig);
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to resolve subview", e);
                    }
                }
                try {
                    rv.put(key, resolvedViews);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to update subviews", e);
                }
            }
        }
        return rv;
    }

    /**
     * "class" holds space-separated names. Each known template updates one shared object in the
     * listed order, and unknown names only log a warning. The result is then combined with the
     * configuration through JSONUtil.merge; without a "class" value the object is returned
     * unchanged.
     */
    private JSONObject applyClasses(JSONObject cellConfiguration) {
        String classes = cellConfiguration.optString("class", null);
        if (!TextUtils.isEmpty(classes)) {
            String[] split = classes.split(" ");
            JSONObject referenceObject = new JSONObject();
            for (String aSplit : split) {
                ViewTemplate template = templateCollection.get(aSplit);
                if (template == null) {
                    Log.w(TAG, "No class defined for " + aSplit);
                } else {
                    template.update(referenceObject);
                }
            }
            cellConfiguration = JSONUtil.merge(cellConfiguration, referenceObject);
        }
        return cellConfiguration;
    }

    private static Set<String> subviewKeys() {
        return SetUtil.with("subviews", "errorsubviews", "loadingsubviews");
    }
}
