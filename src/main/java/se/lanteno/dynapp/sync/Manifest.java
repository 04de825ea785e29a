package se.lanteno.dynapp.sync;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.local.LocalCache;

/**
 * Utility class that wraps an index of items.
 *
 */
public class Manifest {

    private static final String LOG = Manifest.class.getSimpleName();

    /**
     * The index name.
     */
    public static final String INDEXFILE = ".manifest.json";

    /**
     * Load a local index object.
     *
     * @param context current context.
     * @return a loaded index from file, if it exits.
     * @throws IOException if loading fails.
     */
    public static Manifest loadLocal(Context context) throws IOException {
        DataProvider dataProv = new DataProvider(context);

        Manifest indexObject;
        try {
            String index = dataProv.getUnverifiedString(INDEXFILE);
            indexObject = new Manifest();
            indexObject.populateIndex(index);
        } catch (IOException e) {
            indexObject = new Manifest();
        }

        return indexObject;
    }

    /**
     * Cleans the index by resetting it.
     *
     * @param context the current context.
     * @throws IOException if it fails to clear the data.
     */
    public static void clear(Context context) throws IOException {
        Manifest newObject = new Manifest();
        newObject.persist(context);
    }

    private Map<String, DataItem> dataItemIndex = new HashMap<String, DataItem>();

    /**
     * Get the eTag of a document
     *
     * @param name
     *            the document name.
     * @return eTag
     */
    public String getEtag(String name) {
        DataItem item = dataItemIndex.get(name);
        return (item != null) ? item.getEtag() : null;
    }

    /**
     * Set the eTag of a document
     *
     * @param name  the document name.
     * @param eTag Etag
     */
    public void setEtag(String name, String eTag) {
        DataItem item = dataItemIndex.get(name);
        if (item != null) {
            item.setEtag(eTag);
        } else {
            // A new entry is built from JSON so the DataItem defaults apply: TRANSACTION category,
            // size 0.
            JSONObject json = new JSONObject();
            try {
                json.put(DataItem.ETAG, eTag);
            } catch (JSONException e) {
                Log.e(LOG, "Failed to setEtag", e);
            }
            DataItem newItem = new DataItem(name, json);
            dataItemIndex.put(name, newItem);

        }
    }

    /**
     * Update data item element.
     *
     * @param item data item data
     */
    public void update(DataItem item) {
        this.dataItemIndex.put(item.getName(), item);
    }

    /**
     * Remove values from the index.
     *
     * @param remove the value to remove.
     */
    public void remove(Collection<String> remove) {
        for (String item : remove) {
            dataItemIndex.remove(item);
        }
    }

    /**
     * @return Index Name
     */
    public Set<String> getName() {
        // The live key set is returned, so removing from it also removes entries from the index.
        return dataItemIndex.keySet();
    }

    /**
     * @return the collection of values.
     */
    public Collection<DataItem> getItems() {
        return dataItemIndex.values();
    }

    /**
     * Set the if none match properties on a message.
     * @param m the message to set the header for.
     * @param etag the etag value which cant be used in the if none match.
     */
    public static void addIfNoneMatch(HttpMessage m, String etag) {
        // The etag is sent quoted; parseEtag strips quotes on the way in, so stored etags stay
        // unquoted.
        m.setHeader("If-None-Match", "\"" + etag + "\"");
    }

    /**
     * Return an ETag from the message.
     * @param m the message.
     * @return the etag, if present, or null if not set.
     */
    public static String parseEtag(HttpMessage m) {
        String etag = (m != null && m.getFirstHeader("ETag") != null)
                ? m.getFirstHeader("ETag").getValue() : null;
        if (etag != null) {
            // Removes every quote, not only the outer pair, so a weak tag such as W/"x" becomes
            // W/x.
            etag = etag.replaceAll("\"", "");
        }
        return etag;
    }

    /**
     * Populate index from JSON.
     *
     * @param json JSON object
     * @throws IOException if it fails to populate the index
     */
    public void populateIndex(String json) throws IOException {
        Map<String, DataItem> index = new HashMap<String, DataItem>();

        JSONObject indexObj;
        try {
            indexObj = new JSONObject(json);
            JSONArray files = indexObj.names();
            if (files == null) {
                files = new JSONArray();
            }
            for (int i = 0; i < files.length(); i++) {
                String name = files.optString(i, null);
                DataItem item;
                try {
                    // An entry holds either a metadata object or, in the older form, just the etag
                    // string; getString on another kind of value throws and fails the whole load.
                    JSONObject meta = indexObj.getJSONObject(name);
                    item = new DataItem(name, meta);
                } catch (JSONException e) {
                    item = new DataItem(name,
                            indexObj.getString(name));
                }
                index.put(name, item);
            }
            // The new index replaces the old one only after every entry has parsed, so a failure
            // leaves the current index unchanged.
            this.dataItemIndex = index;
        } catch (JSONException e) {
            throw new IOException("Failed to populate index: " + e);
        }
    }

    /**
     * Serialize a JSON String.
     *
     * @return serialized JSON object.
     */
    public String serialize() throws IOException {
        try {
            JSONObject indexObj = new JSONObject();
            for (String i : dataItemIndex.keySet()) {
                DataItem dataItem = dataItemIndex.get(i);

                indexObj.put(i, dataItem.jsonMeta());
            }
            return indexObj.toString();
        } catch (JSONException e) {
            throw new IOException("Failed to serialize index: " + e);
        }
    }

    /**
     * Store data as default index file.
     *
     * @param context current context.
     * @throws IOException if it fails to store data.
     */
    public void persist(Context context) throws IOException {
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(
                this.serialize().getBytes("UTF-8"));
        LocalCache.put(context, Manifest.INDEXFILE, inputStream);
    }
}
