package se.lanteno.dynapp.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import se.lanteno.dynapp.sync.GroupChangeBroadcast;

/**
 * Used to populate and update a store or collection of stores before they can be used by the data
 * store actions.
 * 
 */
public class StoreUpdater {

    /**
     * Names both the timestamp table and its only column, and StoreUtil leaves this table out of
     * the document table list.
     */
    public static final String LAST = "last";
    /**
     * Primary key column of every document table, so a second insert with the same value replaces
     * the first row.
     */
    public static final String IDENTIFIER = "identifier";

    private static final String TAG = StoreUpdater.class.getName();

    private final StoreConfiguration configuration;
    private final StoreHelper helper;
    /**
     * deleteItem searches only the tables in this list, which ensureTableExists extends so each
     * table's create statement runs at most once per updater.
     */
    private List<String> documentTables = new ArrayList<String>();

    /**
     * A set, so many changes to one table since the last notifyChanges yield a single URI.
     */
    private Set<String> changed = new HashSet<String>();

    /**
     * Create an updater for the supplied store configuration.
     * 
     * @param context
     * @param store
     */
    public StoreUpdater(Context context, StoreConfiguration store) {
        configuration = store;
        helper = StoreHelper.instance(context, store);
        documentTables = StoreUtil.allDocumentTables(helper.getWritableDatabase());
    }

    /**
     * Return last datastore update timestamp.
     * 
     * @return the latest server update timestamp received.
     */
    public String getLast() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        String sql = "select last from last";
        // Stays null when the table has no row yet or the query fails.
        String last = null;
        try {
            Cursor c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                last = Store.getStringNull(c, 0);
            }
            db.setTransactionSuccessful();
            Store.closeQuietly(c);
        } catch (SQLException e) {
            Log.e(TAG, "Query failed: " + sql, e);
        } finally {
            Store.endTransaction(db);
        }
        return last;
    }

    /**
     * Delete an item.
     * 
     * @param identifier
     *            Unique document identifier.
     */
    public void deleteItem(String identifier) {
        String[] allTables = documentTables.toArray(new String[documentTables.size()]);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            String[] whereArgs = new String[] { identifier };
            // An identifier's document type is not known here, so every known table is tried, and
            // only tables that actually lost a row are reported as changed.
            for (String table : allTables) {
                int count = db.delete(quoteIdentifier(table), "identifier = ?", whereArgs);
                if (count > 0) {
                    addChanged(table);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Failed to delete item " + identifier, e);
        } finally {
            Store.endTransaction(db);
        }
    }

    /**
     * Update stored "last" timestamp.
     * 
     * @param last
     *            server update timestamp received.
     * @throws SQLException 
     */
    public void updateLast(String last) throws SQLException {
        ContentValues args = new ContentValues();
        args.put("last", last);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Unlike the other writers, a failure here is not caught, so it reaches the caller after
        // the finally block ends the transaction.
        try {
            db.beginTransaction();
            // The url key is never set, and null keys never conflict, so the one row is updated
            // rather than replaced; the surrounding transaction keeps update-or-insert atomic.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                if (db.update("last", args, null, null) == 0) {
                    db.insert("last", "last", args);
                }
            } else {
                // Platforms below Froyo take this path, which checks whether the row exists before
                // choosing update or insert.
                String[] columns = new String[] { "last" };
                Cursor c = db.query("last", columns, null, null, null, null, null, null);
                if (c.moveToFirst()) {
                    db.update("last", args, null, null);
                } else {
                    db.insert("last", "last", args);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            Store.endTransaction(db);
        }
    }

    /**
     * Insert or replace document
     * 
     * @param table
     *            Document type.
     * @param args
     *            Document contents.
     */
    private void insertOrReplaceDocument(String table, ContentValues args) {
        // The table is marked changed before the write, so it is still reported if the insert
        // fails and is only logged.
        addChanged(table);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            ensureTableExists(db, table);
            // Quoted only after ensureTableExists, which takes the raw name, so the quoted name is
            // used for the write and the failure log.
            table = quoteIdentifier(table);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                // A previous row with the same identifier is deleted and the new row inserted in
                // its place.
                db.insertWithOnConflict(table, null, args, SQLiteDatabase.CONFLICT_REPLACE);
            } else {
                String[] columns = new String[] { IDENTIFIER };
                String where = IDENTIFIER + " = ?";
                String[] whereArgs = new String[] { args.getAsString(IDENTIFIER) };
                Cursor c = db.query(table, columns, where, whereArgs, null, null, null, null);
                if (c.moveToFirst()) {
                    db.update(table, args, where, whereArgs);
                } else {
                    db.insert(table, IDENTIFIER, args);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException se) {
            Log.e(TAG, "Insert into " + table + " failed for " + args.get(IDENTIFIER), se);
        } finally {
            Store.endTransaction(db);
        }
    }

    private void ensureTableExists(SQLiteDatabase db, String table) {
        if (!documentTables.contains(table)) {
            db.execSQL("create table if not exists " + quoteIdentifier(table) + "(identifier text primary key, "
                    + "lastmodified text, document text)");
            documentTables.add(table);
        }
    }

    /**
     * Wraps the name in double quotes and doubles any inner quote, so orders becomes "orders" and
     * a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Insert document.
     * 
     * @param identifier
     *            Document identifier.
     * @param doc
     *            JSON Document.
     * @throws Exception
     */
    public void insertDocument(String identifier, JSONObject doc) throws Exception {
        ContentValues args = new ContentValues();
        // getString throws when doc_type or doc_lastmodified is missing, so nothing is written or
        // marked changed for such a document.
        String doc_type = doc.getString("doc_type");

        args.put(IDENTIFIER, identifier);
        args.put("lastmodified", doc.getString("doc_lastmodified"));
        args.put("document", doc.toString());

        insertOrReplaceDocument(doc_type, args);
    }

    private void addChanged(String resource) {
        String uri = "store://" + configuration.getName() + "/" + resource;
        changed.add(uri);
    }

    /**
     * Creates and sends the group change broadcast.
     * @param context the context.
     */
    public void notifyChanges(Context context) {
        // Deletions are sent as changes too, since the removed list is always empty, and a
        // broadcast goes out even when nothing changed.
        GroupChangeBroadcast.broadcast(context,
                changed.toArray(new String[changed.size()]), new String[0]);
        changed.clear();
    }

    public StoreConfiguration getConfiguration() {
        return configuration;
    }
}
