package se.lanteno.dynapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;

/**
 * Receives the changes {@link UnreadCountManager} broadcasts while registered. Count changes are
 * passed on only for the data items added here, the ones whose badges are on screen; item state
 * changes are always passed on.
 */
public abstract class UnreadCountHandler extends BroadcastReceiver {

    /**
     * Added from loader threads, read on the main thread.
     */
    private final Set<String> dataItems = Collections.synchronizedSet(new HashSet<String>());
    private boolean registered;

    public abstract void countChanged(Set<String> dataItems);

    public abstract void itemStateChanged(String item);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UnreadCountManager.ITEM_STATE_CHANGED.equals(intent.getAction())) {
            itemStateChanged(intent.getStringExtra(UnreadCountManager.EXTRA_ITEM));
        } else {
            List<String> changed = intent.getStringArrayListExtra(UnreadCountManager.EXTRA_DATA_ITEMS);
            Set<String> shown = new HashSet<String>(dataItems);
            shown.retainAll(changed);
            if (!shown.isEmpty()) {
                countChanged(shown);
            }
        }
    }

    /**
     * Repeated calls register only once.
     */
    public void register(Context context) {
        if (!registered) {
            registered = true;
            IntentFilter filter = new IntentFilter(UnreadCountManager.ITEM_STATE_CHANGED);
            filter.addAction(UnreadCountManager.COUNT_CHANGED);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }
    }

    /**
     * Does nothing when not registered.
     */
    public void unregister(Context context) {
        if (registered) {
            registered = false;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }

    public void clear() {
        dataItems.clear();
    }

    public void add(String dataItem) {
        dataItems.add(dataItem);
    }

    /**
     * Adds the data items whose unread counts the "itembadge" of the configuration shows for the
     * items.
     */
    public void addContentList(Context context, JSONObject configuration, ContentList contentList) {
        JSONObject badge = configuration == null ? null : configuration.optJSONObject(Dynapp.ITEM_BADGE);
        if (badge == null || contentList == null) {
            return;
        }
        for (int i = 0; i < contentList.size(); i++) {
            Content item = contentList.get(i);
            BadgeType type = BadgeType.resolve(ValueResolver.getValue(context, badge.optString("type"), item));
            String value = ValueResolver.getValue(context, badge.optString("value"), item);
            if (BadgeType.UNREAD_COUNT.equals(type)) {
                add(value);
            }
        }
    }
}
