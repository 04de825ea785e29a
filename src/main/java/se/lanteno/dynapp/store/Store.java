package se.lanteno.dynapp.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Abstraction of a store.
 */
public class Store {

    private static final String TAG = Store.class.getSimpleName();

    protected static String getStringNull(Cursor cursor, int column) {
        // Gives null for SQL NULL instead of the driver's conversion.
        return cursor.isNull(column) ? null : cursor.getString(column);
    }
    
    /**
     * Closes a cursor without throwing an exception.
     *
     * @param cursor Cursor
     */
    public static void closeQuietly(final Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (final Exception ignore) {
                // Ignore
            }
        }
    }
    
    /**
     * Ends the transaction certainly but smoothly.
     *
     * @param database Database
     */
    protected static void endTransaction(final SQLiteDatabase database) {
        // Only ends a transaction that is open, so it can run in finally blocks after a commit or
        // a failure.
        if (database != null && database.inTransaction()) {
            try {
                database.endTransaction();
            } catch (IllegalStateException fail) {
                Log.w(TAG, "Ignoring benign failure while ending transaction.", fail);
            }
        }
    }
}
