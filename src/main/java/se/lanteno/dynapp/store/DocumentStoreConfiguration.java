package se.lanteno.dynapp.store;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.Localization;

/**
 * Configuration for document stores.
 * 
 */
public class DocumentStoreConfiguration {
    
    private static final String TAG = DocumentStoreConfiguration.class.getSimpleName();
    public static final String DEFAULT_DATA_ITEM = "root.json";
    public static final String DOCUMENT_STORE = "documentstore";
    public static final String STORE = "store";
    private final List<StoreConfiguration> stores = new ArrayList<StoreConfiguration>();
    
    /**
     * Creates and initializes an instance of the document store configuration.
     * 
     * @param dataProvider
     *            data provider
     * @return document store configuration
     * @throws IOException
     *             if no configuration could be parsed
     */
    public static DocumentStoreConfiguration getConfiguration(DataProvider dataProvider)
        throws IOException, JSONException {
        // Stores stay empty when the manifest has no documentstore entry; callers then resolve
        // every uri to null.
        DocumentStoreConfiguration config = new DocumentStoreConfiguration();
        JSONObject json = loadManifest(dataProvider);
        if (json != null) {
            config.stores.addAll(StoreConfiguration.parseStores(json));
        }
        return config;
    }
    
    /**
     * Returns document store configurations
     * 
     * @return document store configurations
     */
    public List<StoreConfiguration> getStores() {
        return Collections.unmodifiableList(stores);
    }
    
    /**
     * Returns the store configuration for the specified store uri and the current locale.
     * 
     * @param uriString
     *            store uri
     * @return store configuration or null if no store is configured for the
     *         current locale
     */
    public StoreConfiguration resolveConfiguration(String uriString) {
        StoreConfiguration store = null;
        if (TextUtils.isEmpty(uriString)) {
            Log.w(TAG, "Can not resolve store configuration without uri");
            return store;
        }
        // Only the language part of the locale is compared, so "sv_SE" and "sv" both match a store
        // locale of "sv".
        String locale = Localization.instance().getLocale().getLanguage();
        Uri uri = Uri.parse(uriString);
        String storeName = uri.getAuthority();
        if (TextUtils.isEmpty(uri.getScheme()) || !uri.getScheme().equals("store")
            || TextUtils.isEmpty(storeName)) {
            return store;
        }
        store = getStoreConfiguration(locale, storeName);
        return store;
    }

    /**
     * Resolve the store configuration for the given locale
     * @param locale the given locale
     * @param storeName the store name
     * @return the store configuration, or null if not found
     */
    private StoreConfiguration getStoreConfiguration(String locale, String storeName) {
        StoreConfiguration store = null;
        StoreConfiguration backupStore = null;
        for (StoreConfiguration config : stores) {
            // A store with no locale matches any locale and wins outright; a later exact or
            // locale-free match replaces an earlier one, so the last one listed wins.
            if (config.getName().equals(storeName)) {
                if (config.getLocale() != null && !config.getLocale().equals(locale)) {
                    // The fallback is only taken from the first default-for-locale entry, and only
                    // while no direct match has been seen yet.
                    if (store == null && backupStore == null && config.isDefaultForLocale()) {
                        backupStore = config;
                    }
                } else {
                    store = config;
                }
            }
        }
        // E.g. current locale "sv" with entries en(default) and de: no direct match, so the en
        // entry is returned.
        if (store == null) {
            store = backupStore;
        }
        return store;
    }
    
    /**
     * Determine if provided storeconfiguration matches current locale.
     * @param store the store to validate
     * @return if store is for current locale
     */
    public boolean isCurrentLocale(StoreConfiguration store) {
        boolean result = false;
        String locale = Localization.instance().getLocale().getLanguage();
        // True only when the store resolved for the current locale has the same locale as the
        // given one, both null counting as equal.
        StoreConfiguration currentLocaleStore = getStoreConfiguration(locale, store.getName());
        if (currentLocaleStore != null) {
            String currLocale = currentLocaleStore.getLocale();
            String locale2 = store.getLocale();
            if (currLocale != null) {
                result = currLocale.equals(locale2);
            } else {
                if (locale2 == null) {
                    result = true;
                }
            }
        }
        return result;
    }
    
    /**
     * Load the manifest file through the data provider.
     *
     * @param dataProvider the data provider for the file system
     * @return document store configuration
     * @throws IOException on error
     */
    public static JSONObject loadManifest(DataProvider dataProvider)
        throws IOException {
        JSONObject configuration = null;
        try {
            JSONObject json = new JSONObject(dataProvider.getString(DEFAULT_DATA_ITEM));
            // getString throws when documentstore is missing, which surfaces as
            // NoConfigurationException; an empty value instead yields null.
            String dataItem = json.getString(DOCUMENT_STORE);
            if (!TextUtils.isEmpty(dataItem)) {
                configuration = new JSONObject(dataProvider.getString(dataItem));
            }
        } catch (JSONException exception) {
            // Every JSON failure here, in root.json or the store file, is reported as a missing
            // configuration.
            throw new NoConfigurationException(exception);
        }
        return configuration;
    }

}
