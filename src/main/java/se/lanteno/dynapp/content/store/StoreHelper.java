/*
 * Opens and creates the SQLite file behind ContentModificationStore and publishes the table and
 * column names that the store's queries use.
 */
package se.lanteno.dynapp.content.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class StoreHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "content_modifications";

    public static final String COLUMN_CONTENT = "content";

    public static final String COLUMN_UID = "uid";

    public static final String COLUMN_KEY = "key";

    public static final String COLUMN_VALUE = "value";

    private static final String CONTENT_MODIFICATIONS_DB = TABLE_NAME + ".db";

    /**
     * One table with an autoincrement _id and four text columns; there is no unique key, so
     * ContentModificationStore.update keeps one row per content, uid and key.
     */
    private static final String DATABASE_CREATE =
            "create table " + TABLE_NAME + "("
                    + BaseColumns._ID + " integer primary key autoincrement, "
                    + COLUMN_CONTENT + " text, "
                    + COLUMN_UID + " text, "
                    + COLUMN_KEY + " text, "
                    + COLUMN_VALUE + " text);";

    /**
     * Raising this version makes SQLiteOpenHelper call onUpgrade, which here changes nothing.
     */
    private static final int DB_VERSION = 1;

    public StoreHelper(Context context) {
        super(context, CONTENT_MODIFICATIONS_DB, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
