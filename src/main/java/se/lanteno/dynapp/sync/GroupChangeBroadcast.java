package se.lanteno.dynapp.sync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

import se.lanteno.dynapp.OnGroupChanged;

/**
 * Broadcasting information about local file changes.
 *
 */
public final class GroupChangeBroadcast {
    /**
     * The registry attribute for the preferences.
     */
    public static final String REGISTRY = "group-change-registry";

    /**
     * The name of the property for the changed resources.
     */
    public static final String CHANGED = "changed";
    /**
     * The name of the property for the removed resources.
     */
    public static final String REMOVED = "removed";

    private static final String TAG = GroupChangeBroadcast.class.getName();

    private static final IntentFilter UPDATE = new IntentFilter(TAG);

    /**
     * Flag is read and written from different threads without synchronization, so a remove can
     * sometimes see a stale value.
     */
    private static boolean processingQueue = false;

    private static final Map<String, GroupChangeReceiver> RECEIVER_REGISTRY
            = new HashMap<String, GroupChangeReceiver>();

    private static final Queue<String> REMOVE_QUEUE = new ConcurrentLinkedQueue<String>();

    /**
     * Send a broadcast intent that causes intent receivers to be messaged as the affected
     * local resouces are notified to get updated.
     *
     * @param context current context
     * @param changed    Changed resources
     * @param removed    Removed resources
     */
    public static void broadcast(Context context, String[] changed, String[] removed) {
        Intent update = new Intent(TAG);
        update.putExtra(CHANGED, changed);
        update.putExtra(REMOVED, removed);
        LocalBroadcastManager.getInstance(context).sendBroadcast(update);
    }

    /**
     * Create a remote change receiver which causes the listener to be invoked if the specific
     * group of resources is changed.
     *
     * @param context current context
     * @param listener listener that is triggered if the resource changes
     * @param group the group name
     */
    public static void register(Context context, OnGroupChanged listener, String group) {
        GroupChangeReceiver receiver = new GroupChangeReceiver(listener, group);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, GroupChangeBroadcast.UPDATE);
        // Only one receiver exists per group; registering again replaces the earlier listener and
        // unregisters it after the new one is in place.
        GroupChangeReceiver previousReceiver = GroupChangeBroadcast.RECEIVER_REGISTRY.put(
                group, receiver);
        if (previousReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(previousReceiver);
        }
    }

    /**
     * Removes the registered receiver for changes to the named resource group, causing the listener
     * to no longer be notified.
     *
     * @param context current context
     * @param group the group name
     */
    public static synchronized void remove(final Context context, String group) {
        GroupChangeReceiver receiver = GroupChangeBroadcast.RECEIVER_REGISTRY.remove(group);
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            // Deleting the group's stored resources is done on a worker thread so the
            // SharedPreferences commit does not block the caller.
            GroupChangeBroadcast.REMOVE_QUEUE.offer(group);
            if (!processingQueue) {
                processingQueue = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startRemoveThread(context);
                    }
                }).start();
            }
        }
    }

    private static void startRemoveThread(Context context) {
        if (context != null) {
            while (true) {    // break if null received.
                String newGroup = null;
                try {
                    newGroup = GroupChangeBroadcast.REMOVE_QUEUE.poll();
                } catch (NoSuchElementException e) {
                    // Should not occur.
                    Log.e(TAG, "Concurrency issue.", e);
                }
                if (newGroup == null) {
                    // The flag is reset under the class lock only once the queue is seen empty, so
                    // a group offered meanwhile is either handled here or gets a new worker.
                    synchronized (GroupChangeBroadcast.class) {
                        if (GroupChangeBroadcast.REMOVE_QUEUE.isEmpty()) {
                            processingQueue = false;
                            break;
                        }
                    }
                    continue;
                }
                // Removes the group's stored resource list, so registering the group again starts
                // with no resources.
                getRegistry(context).edit().remove(newGroup).commit();
            }
        } else {
            Log.w(TAG, "Can not remove with null context!");
        }
    }

    /**
     * Make sure that you are notified if a specific resource inside a group has been changed.
     *
     * @param context current context
     * @param group the group name.
     * @param resource resource to register
     */
    public static void listenFor(Context context, String group, String resource) {
        ListenRegister.addResource(context, group, resource);
    }

    protected static SharedPreferences getRegistry(Context context) {
        return context.getSharedPreferences(REGISTRY, Context.MODE_PRIVATE);
    }

    protected static Set<String> unmarshalGroup(String group) {
        Set<String> rval = new HashSet<String>();
        if (group != null) {
            try {
                // Groups are stored as JSON arrays of resource strings; unparsable data gives an
                // empty set, so such a group never matches.
                JSONArray rarray = new JSONArray(group);
                for (int i = 0; i < rarray.length(); i++) {
                    rval.add(rarray.getString(i));
                }
            } catch (JSONException je) {
                Log.w(TAG, "Failed to unmarshal group resources: " + group, je);
            }
        }
        return rval;
    }
}
