package se.lanteno.dynapp.store;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import se.lanteno.dynapp.AppConfig;

/**
 * Provides a configured document store.
 * 
 */
public class DocumentStoreProvider {
	
	private static final String TAG = DocumentStoreProvider.class.getSimpleName();
	private static DocumentStoreProvider instance;
	private final AppConfig config;
	private final DefaultDocumentStore defaultDocumentStore;
	private final Map<String,DocumentStore> stores = new HashMap<String, DocumentStore>();
	private final Context context;
	
	/**
	 * Returns the document store provider.
	 * 
	 * @param context context
	 * @return document store provider
	 */
	public static synchronized DocumentStoreProvider getInstance(Context context) throws IOException {
		if (instance == null) {
			instance = new DocumentStoreProvider(context);
		}
		return instance;
	}

	/**
	 * Only the application context is kept, so the instance can outlive any activity.
	 */
	public DocumentStoreProvider(Context context) throws IOException {
		this.context = context.getApplicationContext();
		config = AppConfig.readFromAssetsDynappProperties(context.getApplicationContext());
		defaultDocumentStore = new DefaultDocumentStore(context.getApplicationContext());
	}

	/**
     * Returns an initialized document store for the specified store name,
     * or the default document store if none is configured.
     * 
     * @param contextName the store name
     * @return document store
     */
	public DocumentStore getDocumentStore(String contextName) {
		// Stores are cached by class name, so store names that map to the same class share one
		// instance.
		DocumentStore store = null;
		try {
			String storeClass = config.getDocumentStore(contextName);
			if (!TextUtils.isEmpty(storeClass)) {
				// The cache is not synchronized; concurrent callers may each create and init an
				// instance.
				if (stores.containsKey(storeClass)) {
					store = stores.get(storeClass);
				} else {
					Class<?> docStoreClass = Class.forName(storeClass);
					Object createdStore = docStoreClass.newInstance();
					// A class that is not a DocumentStore is ignored, and the default store is
					// used.
					if (createdStore instanceof DocumentStore) {
						store = (DocumentStore) createdStore;
						store.init(context);
						stores.put(storeClass, store);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing class or a failing init, falls back to the default
			// store rather than propagating.
			Log.e(TAG, "Could not create document store for: " + contextName, e);
		}
		if (store == null) {
			store = defaultDocumentStore;
		}
		
		return store;
	}
}
