package se.lanteno.dynapp.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import se.lanteno.dynapp.Action;

/**
 * Broadcasting a revalidated cache entry, by the UUID of the request that showed the stale copy.
 */
public final class CacheUpdateBroadcast {

    private static final String TAG = CacheUpdateBroadcast.class.getName();

    /**
     * The name of the extra holding the new action.
     */
    public static final String ACTION = "action";

    private static final Map<UUID, BroadcastReceiver> RECEIVER_REGISTRY
            = new HashMap<UUID, BroadcastReceiver>();

    /**
     * Sends the action built from the revalidated response to the listener registered for the
     * UUID.
     */
    public static void broadcast(Context context, UUID uuid, Action action) {
        Intent update = new Intent(TAG + uuid);
        update.putExtra(ACTION, action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(update);
    }

    /**
     * One listener per UUID; registering again replaces the earlier one. A broadcast without an
     * action is not passed on.
     */
    public static void register(Context context, final OnCacheUpdate listener, UUID uuid) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Action action = intent.getParcelableExtra(ACTION);
                if (action != null) {
                    listener.onCacheUpdate(action);
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(TAG + uuid));
        BroadcastReceiver previousReceiver = RECEIVER_REGISTRY.put(uuid, receiver);
        if (previousReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(previousReceiver);
        }
    }

    public static void remove(Context context, UUID uuid) {
        BroadcastReceiver receiver = RECEIVER_REGISTRY.remove(uuid);
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}
