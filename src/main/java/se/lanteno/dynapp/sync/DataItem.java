package se.lanteno.dynapp.sync;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data item represents a local file and it's category.
 */
public class DataItem {

    private static final String CAT = "cat";
    private static final String SIZE = "size";

    /**
     * The etag name attribute.
     */
    public static final String ETAG = "etag";

    private String name;
    private String etag;
    private SyncCategory cat;
    private long size;

    /**
     * Create a data item.
     *
     * @param name the name of the local file.
     * @param json the json object definition to wrap.
     */
    public DataItem(String name, JSONObject json) {
        this.name = name;
        // A missing etag becomes an empty string, a missing or unknown category becomes
        // TRANSACTION, and a missing size becomes 0.
        this.etag = json.optString(ETAG, "");
        this.cat = SyncCategory.parse(json.optString(CAT));
        this.size = json.optLong(SIZE, 0);
    }

    /**
     * Create a data item.
     *
     * @param name the name of the local file.
     * @param etag the etag of the file.
     */
    public DataItem(String name, String etag) {
        this.name = name;
        this.etag = etag;
        // Used for older manifest entries that stored only an etag string; these default to
        // TRANSACTION with unknown size.
        this.cat = SyncCategory.TRANSACTION;
        this.size = 0;
    }

    /**
     * Return the name of the data item.
     *
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Return the current category of the data item.
     *
     * @return the category to which the item belongs.
     */
    public SyncCategory getCategory() {
        return cat;
    }

    /**
     * Return the current etag.
     *
     * @return the etag.
     */
    public String getEtag() {
        return etag;
    }

    /**
     * Return the size of the datastore item.
     *
     * @return the size.
     */
    public long getSize() {
        return size;
    }

    /**
     * Set Etag.
     *
     * @param etag Etag.
     */
    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set category.
     *
     * @param category category type
     */
    public void setCategory(SyncCategory category) {
        this.cat = category;
    }

    /**
     * Set the payload size.
     *
     * @param size payload in bytes
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Translate data into JSON object.
     *
     * @return the json meta data information.
     * @throws IOException if it fails to write data.
     */
    public JSONObject jsonMeta() throws IOException {
        try {
            JSONObject file = new JSONObject();
            file.put(ETAG, etag);
            if (this.cat != null) {
                file.put(CAT, this.cat.value());
            }
            // Size is left out when 0 or negative, and reading it back then gives 0 again.
            if (this.size > 0) {
                file.put(SIZE, this.size);
            }
            return file;
        } catch (JSONException e) {
            throw new IOException("Failed to serialize index: " + e);
        }
    }

    @Override
    public String toString() {
        // Built by hand without escaping, so this is for logging only and may not be valid JSON.
        return "{\"name\": \"" + name + "\", \""
                + ETAG + "\": \"" + etag + "\", \""
                + SIZE + "\": \"" + size + "\"}";
    }
}
