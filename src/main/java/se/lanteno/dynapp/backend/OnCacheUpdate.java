package se.lanteno.dynapp.backend;

import se.lanteno.dynapp.Action;

/**
 * Told when a response shown from the cache has been revalidated.
 *
 * @see CacheUpdateBroadcast
 */
public interface OnCacheUpdate {
    void onCacheUpdate(Action action);
}
