/*
 * Relays the end of a full sync, together with its duration in milliseconds, to plain listener
 * objects through an in-process local broadcast. register wraps each listener in a private
 * receiver filtered on a single action and records the pair in a static map. unregister looks up
 * that same receiver to detach it. notifySyncComplete sends the action with the time as a long
 * extra, and every wrapped receiver forwards it to its listener. Register and unregister lock on
 * the map, so they can be called from several threads.
 */
package se.lanteno.dynapp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Convenience class to listen for Sync completion.
 */
public class SyncComplete {

    private static final String TAG = SyncComplete.class.getSimpleName();

    /**
     * The action is built from the fully qualified class name so it cannot collide with other
     * actions sent through the same local broadcast manager.
     */
    private static final String SYNC_COMPLETED_ACTION = SyncComplete.class.getName() + ".SYNC_COMPLETED";
    private static final String SYNC_TIME = "time";

    /**
     * Keyed by the listener's own equals and hashCode, and held statically, so a registered
     * listener stays reachable until it is unregistered.
     */
    private static final Map<OnSyncCompleteListener, SyncCompleteReceiver> RECORD = new HashMap<OnSyncCompleteListener, SyncCompleteReceiver>();

    /**
     * Subscribe given {@link OnSyncCompleteListener} for when a sync is completed.
     */
    public static void register(Context context, OnSyncCompleteListener listener) {
        synchronized (RECORD) {
            // A second registration of the same listener is only logged, which keeps at most one
            // receiver per listener and so one callback per sync.
            if (RECORD.containsKey(listener)) {
                Log.w(TAG, "Listener already registered: " + listener);
            } else {
                SyncCompleteReceiver receiver = new SyncCompleteReceiver(listener);

                LocalBroadcastManager.getInstance(context).registerReceiver(
                    receiver, new IntentFilter(SYNC_COMPLETED_ACTION)
                );

                RECORD.put(listener, receiver);
            }
        }
    }

    /**
     * Unsubscribe a subscribed {@link OnSyncCompleteListener}
     */
    public static void unregister(Context context, OnSyncCompleteListener listener) {
        synchronized (RECORD) {
            SyncCompleteReceiver receiver = RECORD.get(listener);
            if (receiver != null) {
                // A listener that was never registered falls through with no effect.
                RECORD.remove(listener);
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }
        }
    }

    /**
     * Call registered {@link OnSyncCompleteListener}
     */
    static void notifySyncComplete(Context context, long time) {
        // use local broadcasts for event communication during application runtime
        Intent intent = new Intent(SYNC_COMPLETED_ACTION);
        // The value is whatever the caller computed; SyncService passes the milliseconds elapsed
        // since its intent handling began.
        intent.putExtra(SYNC_TIME, time);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static final class SyncCompleteReceiver extends BroadcastReceiver {

        private OnSyncCompleteListener listener;

        private SyncCompleteReceiver(OnSyncCompleteListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra reaches the listener as -1.
            long time = intent.getLongExtra(SYNC_TIME, -1);
            listener.syncCompleted(time);
        }
    }
}
