package se.lanteno.dynapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps which items the user has read. An item is identified by its "uid"; the unread count of a
 * data item is the number of its items whose uid is not marked read. The read uids are kept in
 * SharedPreferences, so they survive a restart. Changes are sent as local broadcasts to the
 * registered {@link UnreadCountHandler}s.
 */
public class UnreadCountManager {

    private static final String TAG = UnreadCountManager.class.getSimpleName();

    static final String ITEM_STATE_CHANGED = UnreadCountManager.class.getName() + ".ITEM_STATE_CHANGED";
    static final String COUNT_CHANGED = UnreadCountManager.class.getName() + ".COUNT_CHANGED";
    static final String EXTRA_ITEM = "item";
    static final String EXTRA_DATA_ITEMS = "dataItems";

    private static final String READ = "read";

    private static UnreadCountManager instance;

    private final Context context;
    private final SharedPreferences preferences;

    public static synchronized UnreadCountManager getInstance(Context context) {
        if (instance == null) {
            instance = new UnreadCountManager(context);
        }
        return instance;
    }

    private UnreadCountManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(Dynapp.UNREAD_COUNTS, Context.MODE_PRIVATE);
    }

    public void markItemRead(String id) {
        Set<String> read = getReadItems();
        read.add(id);
        setReadItems(read);
        itemStateChanged(id);
    }

    public void markItemUnread(String id) {
        Set<String> read = getReadItems();
        read.remove(id);
        setReadItems(read);
        itemStateChanged(id);
    }

    /**
     * Marks every item of the data item read.
     */
    public void resetUnreadCount(String dataItem) {
        Set<String> read = getReadItems();
        read.addAll(getItemIds(dataItem));
        setReadItems(read);

        ArrayList<String> dataItems = new ArrayList<String>(Collections.singleton(dataItem));
        Intent intent = new Intent(COUNT_CHANGED);
        intent.putStringArrayListExtra(EXTRA_DATA_ITEMS, dataItems);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The number of items in the data item that are not marked read; 0 when the data item cannot
     * be read.
     */
    public int getUnreadCount(String dataItem) {
        List<String> ids = getItemIds(dataItem);
        ids.removeAll(getReadItems());
        return ids.size();
    }

    private void itemStateChanged(String id) {
        Intent intent = new Intent(ITEM_STATE_CHANGED);
        intent.putExtra(EXTRA_ITEM, id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private Set<String> getReadItems() {
        // The stored set must not be modified, so a copy is returned.
        return new HashSet<String>(preferences.getStringSet(READ, Collections.<String>emptySet()));
    }

    private void setReadItems(Set<String> read) {
        preferences.edit().putStringSet(READ, read).apply();
    }

    /**
     * The uids of the items of a data item, which holds either an array of items or an object with
     * the array under "items".
     */
    private List<String> getItemIds(String dataItem) {
        List<String> ids = new ArrayList<String>();
        try {
            Object value = new JSONTokener(new DataProvider(context).getString(dataItem)).nextValue();
            JSONArray items = value instanceof JSONObject ? ((JSONObject) value).optJSONArray(Dynapp.ITEMS)
                    : value instanceof JSONArray ? (JSONArray) value : null;
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String uid = item == null ? null : item.optString(Dynapp.UID, null);
                if (uid != null) {
                    ids.add(uid);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not read " + dataItem, e);
        } catch (JSONException e) {
            Log.w(TAG, "Could not parse " + dataItem, e);
        }
        return ids;
    }
}
