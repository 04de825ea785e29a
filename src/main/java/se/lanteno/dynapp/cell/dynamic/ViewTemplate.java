/*
 * Copies every top-level key of a template into a view config, overwriting keys the config already
 * has; a null template leaves the config unchanged.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds and applies templates to views in a cell config file.
 */
public class ViewTemplate
{
    private static final String TAG = ViewTemplate.class.getSimpleName();

    private final JSONObject template;

    public ViewTemplate(JSONObject tpl) {
        this.template = tpl;
    }

    public void update(JSONObject config)
    {
        if (template != null) {
            for (Iterator<String> i = template.keys(); i.hasNext();) {
                String key = i.next();
                // A key that fails to copy is logged and skipped, so the remaining keys are still
                // applied.
                try {
                    Object value = template.get(key);
                    config.put(key, value);
                }
                catch (JSONException e) {
                    Log.e(TAG, "Could not update combined template", e);
                }
            }
        }
    }
}
