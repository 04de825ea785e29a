/*
 * Loads layout JSON by name from a data provider and caches each parsed object, so later requests
 * for the same name return the stored JSONObject without reloading.
 */
package se.lanteno.dynapp.cell.dynamic;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;

public class ViewImporter
{
    private Map<String, JSONObject> cache = new HashMap<String, JSONObject>();

    private final DataProvider provider;

    public ViewImporter(DataProvider provider) {
        this.provider = provider;
    }

    public JSONObject getLayout(String layout) throws ViewInflateException
    {
        JSONObject tpl;

        // Only successful parses are cached; a read or parse failure is wrapped in
        // ViewInflateException, and the next call tries again.
        if (cache.containsKey(layout)) {
            tpl = cache.get(layout);
        }
        else {
            try {
                String c = provider.getString(layout);
                tpl = new JSONObject(c);
                cache.put(layout, tpl);
            }
            catch (JSONException e) {
                throw new ViewInflateException("Could not parse layout: " + layout, e);
            }
            catch (IOException e) {
                throw new ViewInflateException("Could not load layout: " + layout, e);
            }
        }

        return tpl;
    }
}
