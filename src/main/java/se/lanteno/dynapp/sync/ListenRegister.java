package se.lanteno.dynapp.sync;

import android.content.Context;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

/**
 * Class that handles queuing up requests to make sure that they are processed in the correct order.
 *
 */
class ListenRegister {
    private static final String TAG = ListenRegister.class.getSimpleName();
    private static Queue<Item> listenEventQueue = new ConcurrentLinkedQueue<Item>();
    private static boolean processingQueue = false;

    /**
     * Register a resource to the group.
     *
     * @param context current context
     * @param group      group name
     * @param resource   resource to register
     */
    public static synchronized void addResource(final Context context,
                                                String group, String resource) {
        // Adding to a group's set is a read-modify-write on SharedPreferences; one worker runs the
        // queue in order so concurrent adds are not lost.
        listenEventQueue.offer(new Item(context, group, resource));
        if (!processingQueue) {
            processingQueue = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processNextInQueue();
                }
            }).start();
        }
    }

    private static void processNextInQueue() {
        while (true) {    // break if null received.
            Item newItem = null;
            try {
                newItem = listenEventQueue.poll();
            } catch (NoSuchElementException e) {
                // Should never occur.
                Log.e(TAG, "Concurrency issue.", e);
            }
            if (newItem == null) {
                // The flag is reset under the class lock only once the queue is seen empty, so an
                // item offered meanwhile is either handled here or gets a new worker.
                synchronized (ListenRegister.class) {
                    if (listenEventQueue.isEmpty()) {
                        processingQueue = false;
                        break;
                    }
                }
                continue;
            }
            if (newItem.context != null) {
                String groupData = GroupChangeBroadcast.getRegistry(newItem.context).getString(
                        newItem.group, null);
                Set<String> resources = GroupChangeBroadcast.unmarshalGroup(groupData);
                resources.add(newItem.resource);
                GroupChangeBroadcast.getRegistry(newItem.context).edit().putString(
                        newItem.group, marshalGroup(resources)).commit();
            } else {
                Log.w(TAG, "Can not register with null context!");
            }
        }
    }


    private static String marshalGroup(Set<String> group) {
        String response;
        try {
            JSONArray rarray = new JSONArray();
            for (String each : group) {
                rarray.put(each);
            }
            response = rarray.toString();
        } catch (Exception e) {
            Log.w(TAG, "Failed to marshal group resources: " + group, e);
            // If marshalling fails the group is saved as an empty array and its earlier resources
            // are dropped.
            response = "[]";
        }
        return response;
    }

    /**
     * Item class which is used by the processor.
     */
    private static class Item {
        private Item(Context context, String group, String resource) {
            this.context = context;
            this.group = group;
            this.resource = resource;
        }

        protected String resource;
        protected String group;
        protected Context context;
    }
}
