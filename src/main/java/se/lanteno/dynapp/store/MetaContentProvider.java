/*
 * Serves the document-store manifest itself as JSON content. The manifest is loaded through a
 * DataProvider bound to a random group id at construction and again whenever that group changes; a
 * failed load leaves it null, so available returns false and getContent throws. A key with no path
 * segments returns the whole manifest, while a first path segment selects the "stores" entries
 * whose name equals it, each given a "language" field. Change notices arrive through
 * DataProvider.register into onGroupChanged, which reloads and then tells the registered listener.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.DynappContentProvider;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.util.TextUtil;

/**
 * Document store meta information content provider.
 */
public class MetaContentProvider implements DynappContentProvider, OnGroupChanged {

    private static final String TAG = MetaContentProvider.class.getSimpleName();
    /**
     * Random per instance; the same id builds the DataProvider and is passed to register and
     * remove, so both act on one group.
     */
    private final String groupId = UUID.randomUUID().toString();
    private JSONObject manifest;
    private OnGroupChanged listener;
    private final Context context;
    private DataProvider dataProvider;

    public MetaContentProvider(Context context) {
        this.context = context.getApplicationContext();
        this.dataProvider = new DataProvider(context.getApplicationContext(), groupId);
        update();
    }

    /**
     * NoConfigurationException is an IOException, so a manifest that is missing or not valid JSON
     * also ends up as null.
     */
    private void update() {
        try {
            manifest = DocumentStoreConfiguration.loadManifest(dataProvider);
        } catch (IOException e) {
            manifest = null;
        }
    }

    /* (non-Javadoc)
     * @see se.lanteno.dynapp.content.DynappContentProvider#available(java.lang.String)
     */
    @Override
    public boolean available(String key) {
        boolean available = false;
        if (manifest != null) {
            Uri uri = Uri.parse(key);
            List<String> path = uri.getPathSegments();
            if (path.size() == 0) {
                available = true;
            } else {
                try {
                    JSONArray stores = manifest.getJSONArray("stores");
                    for (int i = 0; i < stores.length(); i++) {
                        JSONObject value = stores.getJSONObject(i);
                        // getString throws when an entry has no "name"; the catch below then
                        // leaves available false unless an earlier entry already matched.
                        if (value.getString("name").equals(path.get(0))) {
                            available = true;
                            break;
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Invalid store configuration", e);
                }
            }
        }
        return available;
    }

    /* (non-Javadoc)
     * @see se.lanteno.dynapp.content.DynappContentProvider#getContent(java.lang.String)
     */
    @Override
    public Content getContent(String key) throws IOException {
        Content content;
        if (manifest == null) {
            throw new IOException("No store manifest present");
        }
        Uri uri = Uri.parse(key);
        List<String> path = uri.getPathSegments();
        if (path.size() == 0) {
            content = new JSONContent(manifest);
        } else {
            try {
                JSONArray stores = manifest.getJSONArray("stores");
                JSONArray selected = new JSONArray();
                for (int i = 0; i < stores.length(); i++) {
                    JSONObject value = stores.getJSONObject(i);
                    if (value.getString("name").equals(path.get(0))) {
                        // optString with a null fallback yields null when "locale" is absent, so
                        // such entries get no "language" field; for "sv" the field is Swedish
                        // named in Swedish with a capital first letter.
                        String tag = value.optString("locale", null);
                        if (tag != null) {
                            Locale locale = new Locale(tag);
                            String display = TextUtil.capitalizeFirstLetter(locale.getDisplayLanguage(locale));
                            // getJSONObject hands back the entry stored in the cached manifest, so
                            // this field stays in it and shows up in later whole-manifest
                            // responses.
                            value.put("language", display);
                        }
                        selected.put(value);
                    }
                }
                // Shadows the field; the response holds only the matching entries, and no match
                // gives {"stores": []}.
                JSONObject manifest = new JSONObject();
                manifest.put("stores", selected);
                content = new JSONContent(manifest);
            } catch (JSONException e) {
                // The new IOException takes the JSON error's message and that error's own cause,
                // not the JSONException itself.
                IOException exception = new IOException(e.getMessage());
                exception.initCause(e.getCause());
                throw exception;
            }
        }
        return content;
    }

    /* (non-Javadoc)
     * @see se.lanteno.dynapp.content.DynappContentProvider#register(se.lanteno.dynapp.OnGroupChanged)
     */
    @Override
    public void register(OnGroupChanged listener) {
        this.listener = listener;
        DataProvider.register(context, this, groupId);
    }

    /* (non-Javadoc)
     * @see se.lanteno.dynapp.content.DynappContentProvider#forget()
     */
    @Override
    public void forget() {
        DataProvider.remove(context, groupId);
        listener = null;
    }

    @Override
    public void onGroupChanged(String group) {
        // Rebuilds the DataProvider for the same group before reloading the manifest.
        this.dataProvider = new DataProvider(context, groupId);
        update();
        if (listener != null) {
            // The listener is told with an empty group name, not the group that changed.
            listener.onGroupChanged("");
        }
    }

    @Override
    public Uri getUri(String uri) throws IOException {
        throw new IOException("Operation not supported.");
    }
}
