/*
 * Turns entries of the manifest's "stores" array into per-store settings and derives from them
 * what other classes key on: the store identifier used for database names, the cache file for
 * downloaded updates and the HTTP GET used to sync. parseStores logs and skips any entry that
 * fails to parse, so one bad entry does not block the rest. createRequest asks
 * DocumentStoreProvider for the store's document store to get the last event id, so a sync can
 * continue from where it stopped.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.sync.SyncService;

/**
 * Configuration for document stores.
 *
 */
public class StoreConfiguration {

    private static final String TAG = StoreConfiguration.class.getSimpleName();
    public static final String STORES = "stores";
    public static final String URL = "url";
    public static final String AUTH_TYPE = "authtype";
    private static final String NAME = "name";
    private static final String LOCALE = "locale";
    public static final String SYNC = "sync";
    private static final String DEFAULTLOCALE = "defaultlocale";
    private String locale;
    private String name;
    private Sync sync;
    private String url;
    private AuthType authtype;
    private boolean isDefaultForLocale;

    /**
     * A missing "stores" array throws; entries that fail are logged and dropped, so the list can
     * be shorter than the array but keeps its order.
     */
    public static List<StoreConfiguration> parseStores(JSONObject root) throws JSONException {
        JSONArray jsonStores = root.getJSONArray(STORES);
        List<StoreConfiguration> stores = new ArrayList<StoreConfiguration>();
        for (int i = 0; i < jsonStores.length(); i++) {
            try {
                JSONObject jsonStore = jsonStores.getJSONObject(i);
                StoreConfiguration store = parse(jsonStore);
                stores.add(store);
            } catch (Exception e) {
                Log.e(TAG, "Invalid configuration", e);
            }
        }
        return stores;
    }

    /**
     * "url" and "name" are required and throw when absent; "locale" defaults to null and
     * "defaultlocale" to false.
     */
    private static StoreConfiguration parse(JSONObject jsonStore) throws JSONException {
        StoreConfiguration store = new StoreConfiguration();
        store.url = jsonStore.getString(URL);
        store.name = jsonStore.getString(NAME);
        store.locale = jsonStore.optString(LOCALE, null);
        store.isDefaultForLocale = jsonStore.optBoolean(DEFAULTLOCALE, false);
        try {
            // Matched by upper-casing, so "locale" gives LOCALE; an absent value gives ALWAYS and
            // an unknown one falls back to ALWAYS via the catch.
            String syncString = jsonStore.optString(SYNC, Sync.ALWAYS.name());
            store.sync = Sync.valueOf(syncString.toUpperCase());
        } catch (IllegalArgumentException e) {
            store.sync = Sync.ALWAYS;
        }
        try {
            // Same rule as sync: absent or unknown values give NONE.
            String authtypeString = jsonStore.optString(AUTH_TYPE, AuthType.NONE.name());
            store.authtype = AuthType.valueOf(authtypeString.toUpperCase());
        } catch (IllegalArgumentException e) {
            store.authtype = AuthType.NONE;
        }
        return store;
    }

    public String getLocale() {
        return locale;
    }

    public boolean isDefaultForLocale() {
        return isDefaultForLocale;
    }

    public String getName() {
        return name;
    }

    /**
     * Name "news" with locale "sv" gives "news-sv"; with no locale it is just "news". StoreHelper
     * builds the database name from this.
     */
    public String getStoreIdentifier() {
        return name + (locale != null ? ("-" + locale) : "");
    }

    public Sync getSync() {
        return sync;
    }

    public String getUrl() {
        return url;
    }

    public AuthType getAuthtype() {
        return authtype;
    }

    @Override
    public String toString() {
        return name + " - " +
                url + " - " + (locale != null ? locale : "") +
                " - " + sync + " - " + authtype;
    }

    /**
     * Create a get-request with store specific settings
     * @param context the context
     * @param config the app config
     * @return the configured get request
     * @throws IOException if the document store provider can not be created
     */
    public HttpGet createRequest(Context context, AppConfig config) throws IOException {
        HttpGet request = new HttpGet(url);
        SyncService.addFrameworkVersionHeader(request);
        request.setHeader("Accept", "application/json");
        // Only DYNAPP stores send the app's basic auth and installation id headers.
        if (authtype == AuthType.DYNAPP) {
            request.addHeader(config.getBasicAuth());
            request.addHeader(config.getInstallationId());
        }
        // The store implementation is chosen by store name alone; a null last id leaves out the
        // Last-Event-ID header, so the server sees a request with no prior event.
        DocumentStoreProvider provider = DocumentStoreProvider.getInstance(context);
        DocumentStore store = provider.getDocumentStore(name);
        String lastId = store.getLast(this);
        if (lastId != null) {
            request.setHeader("Last-Event-ID", lastId);
        }

        return request;
    }

    /**
     * Get the update file for the store
     * @param context the context
     * @return the file
     */
    public File getUpdatesFile(Context context) {
        // Name "news" with locale "sv" gives "update-news-sv.json" in the app cache directory;
        // without a locale, "update-news.json".
        String localeString = locale != null ? ("-" + locale) : "";
        String fileName = "update-" + name + localeString + ".json";
        File updatesFile = new File(context.getCacheDir(), fileName);
        return updatesFile;
    }

    /**
     * Delete the updates file for the store
     * @param context the context
     */
    public void deleteUpdatesFile(Context context) {
        File updatesFile = getUpdatesFile(context);
        // The boolean result is ignored, so a file that does not exist is not treated as an error.
        updatesFile.delete();
    }

}
