package se.lanteno.dynapp.store;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.Localization;
import se.lanteno.dynapp.OnGroupChanged;
import se.lanteno.dynapp.content.DefaultContentProvider;
import se.lanteno.dynapp.content.DynappContentProvider;

/**
 * Simple router which is able to delegate to the appropriate Content Provider.
 * Store uris go to the document store providers, anything else to the default content provider.
 *
 */
public class DynappContentProviderRouter implements DynappContentProvider {
    private static final String TAG = DynappContentProviderRouter.class.getSimpleName();
    private final Map<String,DynappContentProvider> documentProviders = new HashMap<String, DynappContentProvider>();
    private final DefaultContentProvider defaultContentProvider;
    private final DataProvider dataProvider;
    /**
     * Stays null when getConfiguration throws, which sends every key to the meta or default
     * provider.
     */
    private DocumentStoreConfiguration configuration;
    private OnGroupChanged listener;
    private final Context context;

    public DynappContentProviderRouter(Context context) {
        // Initialised here because resolveConfiguration reads the current locale from Localization
        // on each later lookup.
        Localization.init(context);
        this.context = context.getApplicationContext();
        this.defaultContentProvider = new DefaultContentProvider(context);
        this.dataProvider = new DataProvider(context.getApplicationContext());
        try {
            configuration = DocumentStoreConfiguration.getConfiguration(dataProvider);
        } catch (NoConfigurationException e) {
            // No configuration means no document stores
        } catch (IOException e) {
            Log.e(TAG, "Could not read document store configuration", e);
        } catch (JSONException e) {
            Log.e(TAG, "Invalid document store configuration", e);
        }
    }

    @Override
    public boolean available(String uri) {
        boolean available = false;
        if (!TextUtils.isEmpty(uri)) {
            // An IOException from creating a store provider is swallowed, so the key is reported
            // as unavailable instead of failing the caller.
            try {
                available = getProvider(uri).available(uri);
            } catch (IOException e) {
            }
        }
        return available;
    }

    @Override
    public Object getContent(String uri) throws IOException {
        DynappContentProvider provider = getProvider(uri);
        Object content = provider.getContent(uri);
        return content;
    }

    @Override
    public Uri getUri(String uri) throws IOException {
        DynappContentProvider provider = getProvider(uri);
        Uri internalUri = provider.getUri(uri);
        return internalUri;
    }

    @Override
    public void register(OnGroupChanged listener) {
        this.listener = listener;
        // Forwards the listener to every store provider cached so far; providers created later
        // receive it in getProvider.
        for (String key : documentProviders.keySet()) {
            DynappContentProvider provider = documentProviders.get(key);
            provider.register(listener);
        }
        defaultContentProvider.register(listener);
    }

    @Override
    public void forget() {
        // Does nothing unless a listener is set, so a second forget in a row is a no-op.
        if (listener != null) {
            listener = null;
            for (String key : documentProviders.keySet()) {
                DynappContentProvider provider = documentProviders.get(key);
                provider.forget();
            }
            defaultContentProvider.forget();
        }
    }

    private DynappContentProvider getProvider(String key) throws IOException {
        DynappContentProvider provider = null;
        if (configuration != null) {
            // Returns null for keys whose scheme is not "store", that have no authority, or whose
            // store name has no configuration matching the current locale or marked as the locale
            // default.
            StoreConfiguration store = configuration.resolveConfiguration(key);
            if (store != null) {
                // The cache is keyed by store name alone, without the locale of the resolved
                // configuration.
                provider = documentProviders.get(store.getName());
                if (provider != null) {
                    return provider;
                }
                DocumentStoreProvider documentStore = DocumentStoreProvider.getInstance(context);
                // getDocumentStore falls back to the default document store when no class is
                // configured or creation fails, so docStore is not null here.
                DocumentStore docStore = documentStore.getDocumentStore(store.getName());
                provider = docStore.createDocumentProvider(context, store);
                documentProviders.put(store.getName(), provider);
                // A provider created after register() gets the current listener so its changes are
                // reported as well.
                if (listener != null) {
                    provider.register(listener);
                }
                return provider;
            }
        }
        if (key != null && key.startsWith("store://meta")) {
            provider = new MetaContentProvider(context);
        } else {
            provider = defaultContentProvider;
        }

        return provider;
    }
}
