package se.lanteno.dynapp.backend;

import android.content.Context;
import android.util.Log;

import se.lanteno.dynapp.concurrent.PreloadTaskExecutorProvider;

/**
 * Preloads content for offline use when the root activity starts, on the preload executor.
 */
public class OfflineHelper {

    private static final String TAG = OfflineHelper.class.getSimpleName();

    private static OfflineHelper instance;

    /**
     * Synchronized so that two threads calling at once still share one instance. The context is
     * not kept.
     */
    public static synchronized OfflineHelper getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineHelper();
        }
        return instance;
    }

    private OfflineHelper() {
    }

    /**
     * Runs off the UI thread. Backend responses enter the {@link CacheStore} when they are
     * fetched, and no configuration names content to fetch ahead, so the task has no work of its
     * own yet.
     */
    public void preloadCache() {
        // The preload executor keeps this off the UI thread, so it may be called from onCreate.
        PreloadTaskExecutorProvider.provideExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Nothing configured to preload");
            }
        });
    }
}
