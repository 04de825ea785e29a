/*
 * Keeps per-item key/value overrides in a local SQLite table, with each row keyed by a content
 * name, an item uid and a key. One process-wide instance is created by init and fetched with
 * getInstance, which throws until init has run. getValues reads one item's pairs as a map, and
 * getModifications packs every item of a content into a JSON content grouped by uid. update and
 * delete write rows and then broadcast a group change naming the content, so listeners can reload.
 */
package se.lanteno.dynapp.content.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.store.Store;
import se.lanteno.dynapp.sync.GroupChangeBroadcast;

public class ContentModificationStore {

    private static final String TAG = ContentModificationStore.class.getSimpleName();

    private static ContentModificationStore instance;

    private final SQLiteDatabase database;

    private final Context context;

    public ContentModificationStore(Context context) {
        // The application context is kept because the store lives on as a static singleton and
        // must not hold on to an activity.
        this.context = context.getApplicationContext();
        StoreHelper helper = new StoreHelper(this.context);
        // One writable handle is opened here and reused by every method; StoreHelper.onCreate
        // creates the table on first open.
        this.database = helper.getWritableDatabase();
    }

    /**
     * Synchronized so that two threads calling at once create only one store; later calls do
     * nothing, even with another context.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new ContentModificationStore(context);
        }
    }

    public static ContentModificationStore getInstance() {
        if (instance == null) {
            throw new RuntimeException("Content modification store has not been initialized");
        }
        return instance;
    }

    /**
     * Returns null rather than an empty map when no row matches, so callers must check for null;
     * if several rows share a key, the last one read wins.
     */
    public Map<String, String> getValues(String content, String uid) {

        Map<String, String> result = null;

        String[] projection = new String [] {
                StoreHelper.COLUMN_KEY,
                StoreHelper.COLUMN_VALUE};

        String []args = new String[] {
                content,
                uid
        };

        Cursor cursor = null;
        database.beginTransaction();
        try {
            cursor = database.query(StoreHelper.TABLE_NAME,
                    projection,
                    StoreHelper.COLUMN_CONTENT + " = ? AND " + StoreHelper.COLUMN_UID + " = ?",
                    args,
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                result = new HashMap<String, String>();
                int keyIndex = cursor.getColumnIndex(StoreHelper.COLUMN_KEY);
                int valueIndex = cursor.getColumnIndex(StoreHelper.COLUMN_VALUE);
                do {
                    String key = cursor.getString(keyIndex);
                    String value = cursor.getString(valueIndex);
                    result.put(key, value);
                } while (cursor.moveToNext());
                database.setTransactionSuccessful();
            }
        } finally {
            Store.closeQuietly(cursor);
            database.endTransaction();
        }
        return result;
    }

    /**
     * Builds {"content": c, "items": [{"uid": u, key: value, ...}, ...]}. Rows (u1,a,1), (u1,b,2),
     * (u2,a,3) give {"uid":"u1","a":"1","b":"2"} and {"uid":"u2","a":"3"}. With no rows only the
     * content field is present. A JSONException is logged, and whatever was built so far is still
     * returned.
     */
    public Content getModifications(String content) {
        JSONObject result = new JSONObject();

        try {
            result.put("content", content);

            String []args = new String[]{content};
            String currentUid = null;

            Cursor cursor = null;
            database.beginTransaction();
            try {
               // The eight-argument query orders by uid, so each item's rows arrive together; the
               // loop below relies on that to start a new object when the uid changes.
               cursor = database.query(StoreHelper.TABLE_NAME,
                        null,
                        StoreHelper.COLUMN_CONTENT + " = ?",
                        args,
                        null,
                        null,
                        StoreHelper.COLUMN_UID,
                        null);

                int uidIndex = cursor.getColumnIndex(StoreHelper.COLUMN_UID);
                int keyIndex = cursor.getColumnIndex(StoreHelper.COLUMN_KEY);
                int valueIndex = cursor.getColumnIndex(StoreHelper.COLUMN_VALUE);

                JSONObject uidObject = null;
                if (cursor.moveToFirst()) {
                    JSONArray itemsArray = new JSONArray();
                    do {
                        String uid = cursor.getString(uidIndex);
                        if (currentUid == null) {
                            currentUid = uid;
                            uidObject = new JSONObject();
                            uidObject.put("uid", currentUid);
                        }

                        if (!TextUtils.isEmpty(currentUid)) {
                            String key = cursor.getString(keyIndex);
                            String value = cursor.getString(valueIndex);
                            // A uid change closes the previous object into the array and opens a
                            // new one before this row's pair is added.
                            if (!currentUid.equals(uid)) {
                                currentUid = uid;
                                itemsArray.put(uidObject);
                                uidObject = new JSONObject();
                                uidObject.put("uid", currentUid);
                            }
                            uidObject.put(key, value);
                        }
                    } while (cursor.moveToNext());
                    // The last object is never followed by a uid change, so it is added here.
                    if (uidObject != null) {
                        itemsArray.put(uidObject);
                        result.put("items", itemsArray);
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                Store.closeQuietly(cursor);
                database.endTransaction();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to assemble modifications", e);
        }

        return new JSONContent(result);
    }

    /**
     * A null content returns before anything is deleted or broadcast.
     */
    public void delete(String content) {
        if (content == null) {
            return;
        }

        NaiveWhereBuilder builder = new NaiveWhereBuilder();
        builder.andWhere(StoreHelper.COLUMN_CONTENT, content);

        database.beginTransaction();
        try {
            int removed = database.delete(StoreHelper.TABLE_NAME,
                    builder.getWhere(),
                    builder.getWhereArgs());
            Log.d(TAG, "Removed " + removed + " values");

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Placed in finally, so listeners are told even when the delete throws.
            GroupChangeBroadcast.broadcast(context, new String[]{content}, new String[0]);
        }
    }

    /**
     * A null or empty value removes the matching row instead of storing it. Only a non-empty
     * content, uid or key adds a condition, because NaiveWhereBuilder skips empty values.
     */
    public void update(String content, String uid, String key, String value) {
        NaiveWhereBuilder builder = new NaiveWhereBuilder();
        builder.andWhere(StoreHelper.COLUMN_CONTENT, content);
        builder.andWhere(StoreHelper.COLUMN_UID, uid);
        builder.andWhere(StoreHelper.COLUMN_KEY, key);

        database.beginTransaction();
        try {

            if (TextUtils.isEmpty(value)) {
                int removed = database.delete(StoreHelper.TABLE_NAME,
                        builder.getWhere(),
                        builder.getWhereArgs());
                Log.d(TAG, "Removed " + removed + " values");
                database.setTransactionSuccessful();
                return;
            }

            ContentValues values = contentValues(content, uid, key, value);

            // Update first and insert only when nothing matched; this keeps one row per content,
            // uid and key, since the table has no unique constraint. The first
            // update("news","42","title","Hi") updates 0 rows and inserts; a later call with
            // "Hello" updates that row.
            int updates = database.update(StoreHelper.TABLE_NAME,
                    values,
                    builder.getWhere(),
                    builder.getWhereArgs());

            if (updates != 0) {
                Log.d(TAG, "Updated " + updates + " items");
            } else {
                // COLUMN_VALUE is the null column hack, so an insert whose values are empty still
                // names a column.
                long id = database.insert(StoreHelper.TABLE_NAME, StoreHelper.COLUMN_VALUE, values);
                if (id != -1) {
                    Log.d(TAG, "Inserted 1 item");
                } else {
                    Log.d(TAG, "Failed to insert item: " + values);
                }
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            if (content != null) {
                GroupChangeBroadcast.broadcast(context, new String[] { content }, new String[0]);
            }
        }
    }

    /**
     * Only non-null arguments are put, so a left-out column is NULL in an inserted row and
     * unchanged in an updated one.
     */
    private static ContentValues contentValues(String content, String uid, String key, String value) {
        ContentValues contentValues = new ContentValues(4);
        if (content != null) {
            contentValues.put(StoreHelper.COLUMN_CONTENT, content);
        }
        if (uid != null) {
            contentValues.put(StoreHelper.COLUMN_UID, uid);
        }
        if (key != null) {
            contentValues.put(StoreHelper.COLUMN_KEY, key);
        }
        if (value != null) {
            contentValues.put(StoreHelper.COLUMN_VALUE, value);
        }
        return contentValues;
    }

}
