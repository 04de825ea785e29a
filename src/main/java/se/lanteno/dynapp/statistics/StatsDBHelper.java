package se.lanteno.dynapp.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import se.lanteno.dynapp.DataProvider;

public class StatsDBHelper extends SQLiteOpenHelper {

	public static final String COLUMN_TIME_UTC = "timeutc";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_PARAMETER = "parameter";
	public static final String COLUMN_ACTION = "action";
	public static final String COLUMN_ID = "_id";
	private static final String ACTIONS_TABLE_NAME = "actions";
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "statistics.db";
	private static final String TAG = StatsDBHelper.class.getSimpleName();
	private final Context context;
	
	/*
	 * Max length of strings stored in a statistics item. Longer strings are
	 * truncated and get "..." appended, so they will have a length of
	 * ${MAX_LENGTH} + "...".length() in the database.
	 */
	private final static int MAX_LENGTH = 1000;
	
	/* Used when a tracked action's parameter must not be revealed in statistics */
	private final static String PASSED_CONTENT = "PASSED_CONTENT"; 

	public StatsDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// The application context is kept so this helper holding it cannot pin an activity.
		this.context = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// timestamp defaults to CURRENT_TIMESTAMP, which SQLite stores in UTC; inserts never set
		// it.
		db.execSQL("create table " + ACTIONS_TABLE_NAME + " ("+COLUMN_ID+" INTEGER PRIMARY KEY autoincrement,"
				+COLUMN_ACTION+" TEXT,"+COLUMN_PARAMETER+" TEXT,"+COLUMN_TIMESTAMP+" DATETIME DEFAULT CURRENT_TIMESTAMP)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Fire-and-forget: the insert runs on its own thread, and failures are only logged.
	 */
	public void insertActionNow(final String action, final String parameter) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				insertAction(action, parameter);
			}
		}).start();
	}

	public synchronized Cursor getAllRegisteredActions() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Adds a timeutc column in ISO form, e.g. "2020-01-02 03:04:05" becomes
		// "2020-01-02T03:04:05+0000".
		Cursor cursor = db.rawQuery("select *,strftime('%Y-%m-%dT%H:%M:%S+0000', timestamp) as timeutc from " + ACTIONS_TABLE_NAME, null);
		// Reads the rows now, before an insert thread can close the database.
		cursor.getCount();
		return cursor;
	}

	/**
	 * Synchronized, as are the reads and removals, so that no thread closes the database under
	 * another.
	 */
	private synchronized void insertAction(String action, String parameter) {
		// Muting happens before truncation so the check sees the full parameter.
		parameter = muteContentInParameter(action, parameter);
		final String parameterToSave = truncate(parameter, MAX_LENGTH);
		final String actionToSave = truncate(action, MAX_LENGTH);

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_ACTION, actionToSave);
		values.put(COLUMN_PARAMETER, parameterToSave);
		try {
			// COLUMN_PARAMETER is the null-column hack, letting a row insert even if both values
			// are null.
			db.insertOrThrow(ACTIONS_TABLE_NAME, COLUMN_PARAMETER, values);
		} catch (Exception e) {
			Log.e(TAG, "Could not insert action", e);
		}
		db.close();
	}

	/**
	 * Replaces the parameter with some constant value iff parameter has a value
	 * and one of the following applies: <br>
	 * [1] action is view-web and parameter is not a web site (i.e. a file), or
	 * [2] action is view-text and parameter is not available from the
	 * application's data provider.
	 * 
	 * @param action
	 *            the action performed
	 * @param tmpParam
	 *            the parameter to mute
	 * @return PASSED_CONTENT or the parameter unaltered
	 */
	private String muteContentInParameter(String action, String tmpParam) {
		// A null parameter is never muted and is stored as null.
		if (tmpParam != null) {
			if ("view-web".equals(action)) {
				String lowerCasedParam = tmpParam.toLowerCase();
				// A view-web value counts as a web site when it starts with "http" or ends with
				// .html/.htm, case-insensitively.
				if (!lowerCasedParam.startsWith("http")
						&& !lowerCasedParam.endsWith(".html")
						&& !lowerCasedParam.endsWith(".htm"))
					return PASSED_CONTENT;
			}

			if("view-text".equals(action)){
				DataProvider dataProv = new DataProvider(this.context);
				if(!dataProv.available(tmpParam))
					return PASSED_CONTENT;					
			}
		} 
		return tmpParam;
	}

	/**
	 * Example: length 3 turns "abcdef" into "abc...", six characters.
	 */
	protected static String truncate(String text, int length) {
		if (text == null)
			return null;
		if (text.length() > length) {
			text = text.substring(0, length) + "...";
		}
		return text;
	}

	public synchronized void removeRows(Long[] actionIds) {
		// Ids are joined as e.g. "1, 2, 3"; an empty array gives "IN ()".
		String ids = TextUtils.join(", ", actionIds);
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(String.format("DELETE FROM " + ACTIONS_TABLE_NAME + " WHERE " + COLUMN_ID + " IN (%s);", ids));
		db.close();
	}

	public synchronized void removeExpiredRows(Long expire) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Delete statistics older than the given number of seconds.
		db.execSQL("DELETE FROM " + ACTIONS_TABLE_NAME 
				+ " WHERE "	+ COLUMN_TIMESTAMP + "< datetime('now', '-" + expire + " second')");
		db.close();
	}

}
