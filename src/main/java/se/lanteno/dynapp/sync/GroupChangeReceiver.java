package se.lanteno.dynapp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

import se.lanteno.dynapp.OnGroupChanged;

/**
 * Change receiver that handles passing on an event to the invoked listener.
 *
 */
public final class GroupChangeReceiver extends BroadcastReceiver {

    private static final String TAG = GroupChangeReceiver.class.getName();

    private final String group;
    private final OnGroupChanged listener;

    /**
     * Create the change receiver which causes the listener to be triggered as the named group
     * changes.
     *
     * @param listener listener to be triggered when a change occurs
     * @param group the group of resources to handle
     */
    public GroupChangeReceiver(OnGroupChanged listener, String group) {
        this.listener = listener;
        this.group = group;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The resource set is read on every broadcast, so resources added through listenFor take
        // effect without registering again.
        String groupData = GroupChangeBroadcast.getRegistry(context).getString(group, null);
        Set<String> resources = GroupChangeBroadcast.unmarshalGroup(groupData);
        String[] changedResources = intent.getStringArrayExtra(GroupChangeBroadcast.CHANGED);
        if (changedResources != null) {
            for (int i = 0; i < changedResources.length; i++) {
                if (resources.contains(changedResources[i])) {
                    // A single notification is sent per broadcast, no matter how many of the
                    // group's resources appear in it.
                    notifyGroupChanged();
                    return;
                }
            }
        }
        String[] removedResource = intent.getStringArrayExtra(GroupChangeBroadcast.REMOVED);
        if (removedResource != null) {
            for (int i = 0; i < removedResource.length; i++) {
                if (resources.contains(removedResource[i])) {
                    notifyGroupChanged();
                    return;
                }
            }
        }
    }

    private void notifyGroupChanged() {
        try {
            // Exceptions from the listener are logged and swallowed so one faulty listener cannot
            // break delivery.
            listener.onGroupChanged(group);
        } catch (Exception e) {
            Log.w(TAG, "Failure occurred when onGroupChanged was called.", e);
        }
    }
}
