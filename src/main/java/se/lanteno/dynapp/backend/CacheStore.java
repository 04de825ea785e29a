package se.lanteno.dynapp.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import se.lanteno.dynapp.local.LocalCache;

/**
 * Stores backend responses with their Cache-Control lifetimes (all in milliseconds). The bytes
 * go to the {@link LocalCache}, the save time and lifetimes to preferences.
 * <ul>
 * <li>fresh (use without a request): age &lt; max-age</li>
 * <li>stale-while-revalidate (show, then refresh): age &lt; max-age + stale-while-revalidate</li>
 * <li>stale-if-error (show when the request fails): age &lt; max-age + stale-if-error</li>
 * </ul>
 */
public class CacheStore {

    private static final String TAG = CacheStore.class.getSimpleName();
    private static final String PREFERENCES = "CacheStore";
    private static final String SAVED = "-saved";
    private static final String MAX_AGE = "-max-age";
    private static final String STALE_IF_ERROR = "-stale-if-error";
    private static final String STALE_WHILE_REVALIDATE = "-stale-while-revalidate";

    private static final CacheStore INSTANCE = new CacheStore();

    public static CacheStore getInstance() {
        return INSTANCE;
    }

    private CacheStore() {
    }

    public void save(Context context, String file, InputStream data, int maxAge, int staleIfError,
            int staleWhileRevalidate) {
        try {
            LocalCache.put(context, file, data);
            preferences(context).edit()
                    .putLong(file + SAVED, System.currentTimeMillis())
                    .putInt(file + MAX_AGE, maxAge)
                    .putInt(file + STALE_IF_ERROR, staleIfError)
                    .putInt(file + STALE_WHILE_REVALIDATE, staleWhileRevalidate)
                    .commit();
        } catch (IOException e) {
            Log.e(TAG, "Could not cache " + file, e);
        }
    }

    /**
     * Returns null when nothing is cached under the name.
     */
    public InputStream open(Context context, String file) {
        try {
            return LocalCache.available(context, file) ? LocalCache.get(context, file, false) : null;
        } catch (IOException e) {
            Log.e(TAG, "Could not open " + file, e);
            return null;
        }
    }

    public boolean useCachedVersion(Context context, String file) {
        return isWithin(context, file, null);
    }

    public boolean useStaleWhileRevalidate(Context context, String file) {
        return isWithin(context, file, STALE_WHILE_REVALIDATE);
    }

    public boolean useStaleIfError(Context context, String file) {
        return isWithin(context, file, STALE_IF_ERROR);
    }

    /**
     * Whether the cached copy is younger than max-age plus the given extra lifetime.
     */
    private boolean isWithin(Context context, String file, String extra) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.contains(file + SAVED) || !LocalCache.available(context, file)) {
            return false;
        }
        long age = System.currentTimeMillis() - preferences.getLong(file + SAVED, 0);
        long lifetime = preferences.getInt(file + MAX_AGE, 0)
                + (extra != null ? preferences.getInt(file + extra, 0) : 0);
        return age < lifetime;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
