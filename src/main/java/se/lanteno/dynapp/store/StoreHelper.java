/*
 * Keeps one SQLiteOpenHelper per store identifier in a static registry, each backed by a database
 * named "store-" plus the identifier plus ".db". Write-ahead logging is switched on once, when the
 * helper is created. The schema is a single "last" table keyed by url.
 */
package se.lanteno.dynapp.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Store helper for a given store.
 *
 */
public class StoreHelper extends SQLiteOpenHelper {

    /**
     * Store database version.
     */
    private static final int VERSION = 1;
    /**
     * Both instance and createInstance are synchronized, so the check and create in instance run
     * as one step and each identifier gets at most one helper.
     */
    private static Map<String, StoreHelper> registry = new ConcurrentHashMap<String, StoreHelper>();

    public static synchronized StoreHelper instance(Context context, StoreConfiguration store) {
        String storeIdentifier = store.getStoreIdentifier();
        if (!registry.containsKey(storeIdentifier)) {
            createInstance(context, storeIdentifier);
        }
        return registry.get(storeIdentifier);
    }

    private static synchronized void createInstance(Context context, String storeIdentifier) {
        String databaseName = "store-" + storeIdentifier + ".db";
        StoreHelper helper = new StoreHelper(context.getApplicationContext(), databaseName);
        // Opening the writable database here creates it through onCreate if needed; the cursor is
        // stepped because Android runs a rawQuery only when the cursor moves.
        enableWriteAheadLogging(helper);
        registry.put(storeIdentifier, helper);
    }

    private static void enableWriteAheadLogging(StoreHelper helper) {
        Cursor cursor = null;
        try {
            cursor = helper.getWritableDatabase().rawQuery("PRAGMA journal_mode=WAL", null);
            cursor.moveToNext();
        } finally {
            Store.closeQuietly(cursor);
        }
    }

    private StoreHelper(Context context, String databaseName) {
        super(context, databaseName, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One text value per url; with VERSION at 1 the empty onUpgrade is never reached.
        db.execSQL("create table if not exists last (last text, url text primary key)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nop
    }

}
