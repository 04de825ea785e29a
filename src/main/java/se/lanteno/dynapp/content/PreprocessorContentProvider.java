/*
 * Loads content named by a URI whose path picks a DataProvider entry and whose query tunes JSON
 * post-processing. For a .json path the text is parsed as an object, or as a bare array wrapped
 * under "items". The item array may then get local edits merged in (uidkey) and afterwards be
 * filtered by a regex on one field (match, matchpattern). Other paths return the raw string.
 * Change events come from DataProvider for a random per-instance group id.
 */
package se.lanteno.dynapp.content;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.content.store.ContentModificationStore;

public class PreprocessorContentProvider implements DynappContentProvider, OnGroupChanged {

	private static final String TAG = PreprocessorContentProvider.class.getSimpleName();

	/**
	 * Default key of the item array, and the key a top-level JSON array is stored under.
	 */
	private static final String ITEMS = "items";

    /**
     * Use only if different from {@link #ITEMS}.
     */
    private static final String ITEM_CONTENT_KEY = "itemcontentkey";
    /**
     * Instructs the preprocessor to add local modifications to the items in the data source.
     */
    public static final String UID_KEY = "uidkey";
    /**
     * Instructs the preprocessor to filter out only the items with a value for the provided
     * key that matches the provided pattern. Use with {@link #MATCH_PATTERN}.
     */
    public static final String MATCH = "match";
    /**
     * The pattern to match, see {@link #MATCH}.
     */
    public static final String MATCH_PATTERN = "matchpattern";

    /**
     * Provider name that ContentProviderFactory maps to this class.
     */
    public static final String DATA_ITEMS_PREPROCESSOR = "data-items-preprocessor";


    private final String groupId;
    private DataProvider dataProvider;
    private final Context context;
    private OnGroupChanged listener;

    public PreprocessorContentProvider(Context context) {
        groupId = UUID.randomUUID().toString();
        this.context = context;
        this.dataProvider = new DataProvider(context, groupId);
    }

    @Override
    public boolean available(String contentId) {
        return dataProvider.available(contentId);
    }

    @Override
    public Object getContent(String contentId) throws IOException {
        Object contentObject = null;
        // Null or empty ids return null without touching the DataProvider.
        if(TextUtils.isEmpty(contentId)) {
            return contentObject;
        }

        // Example: "list.json?uidkey=id&match=type&matchpattern=a.*" reads path list.json, merges
        // stored edits by each item's id field, then keeps items whose type matches a.*.
        Uri uri = Uri.parse(contentId);
        String path = uri.getPath();
        String content = dataProvider.getString(path);
        contentObject = content;
        // The suffix test uses only the path, so query parameters never affect it, and it ignores
        // case.
        if (path.toLowerCase().endsWith(".json")) {
            JSONObject jsonObject = loadContent(contentId, content);

            String modifiedKey = resolveItemContentKey(uri);
            String uidKey = uri.getQueryParameter(UID_KEY);
            if (!TextUtils.isEmpty(uidKey)) {
                addModifications(path, jsonObject, modifiedKey, uidKey);
            }

            String match = uri.getQueryParameter(MATCH);
            if (!TextUtils.isEmpty(match)) {
                filterOnMatch(uri, jsonObject, modifiedKey, match);
            }
            contentObject = new JSONContent(jsonObject);
        }

        return contentObject;
    }

    /**
     * Keeps only elements whose match field is present and matches the whole pattern, as
     * String.matches anchors at both ends. A missing pattern, a bad regex or a non-object element
     * is caught and logged, and the array is left unchanged, since the filtered one is put only
     * after the loop.
     */
    private void filterOnMatch(Uri uri, JSONObject jsonObject, String modifiedKey, String match) {
        try {
            String pattern = uri.getQueryParameter(MATCH_PATTERN);
            JSONArray jsonArray = jsonObject.optJSONArray(modifiedKey);
            if (jsonArray != null) {
                JSONArray modifiedJsonArray = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String value = object.optString(match, null);
                    if (value != null) {
                        if (value.matches(pattern)) {
                            modifiedJsonArray.put(object);
                        }
                    }
                }
                jsonObject.put(modifiedKey, modifiedJsonArray);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not match with pattern", e);
        }
    }

    /**
     * An item without the uid key makes getString throw. That is logged and the original array
     * stays in place, though items before it have already been changed.
     */
    private void addModifications(String path, JSONObject jsonObject, String modifiedKey, String uidKey) {
        JSONArray jsonArray = jsonObject.optJSONArray(modifiedKey);
        // Removing the key before the put means an array missing under that key stays absent, because
        // addLocalModifications returns null and putting a null value removes the key.
        try {
            JSONArray modifiedArray = addLocalModifications(jsonArray, path, uidKey);
            jsonObject.remove(modifiedKey);
            jsonObject.put(modifiedKey, modifiedArray);
        } catch (JSONException e) {
            Log.e(TAG, "Could not add local modifications", e);
        }
    }

    private String resolveItemContentKey(Uri uri) {
        String modifiedKey = uri.getQueryParameter(ITEM_CONTENT_KEY);
        if (TextUtils.isEmpty(modifiedKey)) {
            modifiedKey = ITEMS;
        }
        return modifiedKey;
    }

    /**
     * If both parses fail, the IOException names the content id and carries the object parse error
     * as its cause.
     */
    private JSONObject loadContent(String contentId, String content) throws IOException {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(content);
        } catch (JSONException ex) {
            try {
                JSONArray jsonArray = new JSONArray(content);
                jsonObject = new JSONObject();
                jsonObject.put(ITEMS, jsonArray);
            } catch (JSONException ex2) {
                IOException ioe = new IOException("Could not load items for: " + contentId);
                ioe.initCause(ex);
                throw ioe;
            }
        }
        return jsonObject;
    }

    /**
     * Builds a new array of the same item objects, each with its stored string pairs from
     * ContentModificationStore, looked up by path and uid value, written over its fields. The
     * items are mutated, not copied, so the source array sees the changes.
     */
    private JSONArray addLocalModifications(JSONArray jsonArray, String prototypeId, String uidKey) throws JSONException {
        if(jsonArray == null) {
            return null;
        }

        JSONArray adapterArray = new JSONArray();
        ContentModificationStore modificationStore = ContentModificationStore.getInstance();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String id = jsonObject.getString(uidKey);
            Map<String, String> modifications = modificationStore.getValues(prototypeId, id);
            if(modifications == null) {
                adapterArray.put(jsonObject);
            } else {
                for (Map.Entry<String, String> entry : modifications.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
                adapterArray.put(jsonObject);
            }
        }

        return adapterArray;
    }

    @Override
    public void register(OnGroupChanged listener) {
        this.listener = listener;
        DataProvider.register(context, this, groupId);
    }

    @Override
    public void forget() {
        DataProvider.remove(context, groupId);
        listener = null;
    }

    @Override
    public void onGroupChanged(String group) {
        // A new DataProvider for the same group id picks up the changed data; listeners get an
        // empty group name.
        this.dataProvider = new DataProvider(context, groupId);
        if(listener != null) {
            listener.onGroupChanged("");
        }
    }

    @Override
    public Uri getUri(String name) throws IOException {
        return dataProvider.getUri(name);
    }
}
