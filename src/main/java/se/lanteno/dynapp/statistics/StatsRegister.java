/*
 * Records user actions for the statistics report and decides how long they are kept. getInstance
 * creates one shared instance, registers it through DataProvider so that onGroupChanged runs
 * later, and reads the expire value in seconds from root.json. That value is both the on/off
 * switch for recording (0 turns it off) and the age limit that pruneExpired passes to
 * StatsDBHelper. getAllCollected snapshots the table into a StatsCollection whose ids let
 * removeStatistics delete exactly those rows once the report has been handled.
 */
package se.lanteno.dynapp.statistics;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.OnGroupChanged;

public class StatsRegister implements OnGroupChanged {

	private static final String TAG = StatsRegister.class.getSimpleName();
	private final StatsDBHelper dbHelper;
	private static StatsRegister instance = null;
	
	/**
	 * Seconds a stored action is kept; 0, also the default when root.json has no such key, means
	 * no new actions are recorded.
	 */
	private long statisticsExpire = 0;
	private Context context;
	// The statistics expire value is used to determine when to remove expired
	// statistics. The value specifies the number of seconds until expiration.
	public static final String STATISTICS_EXPIRE = "statisticsexpire";
	public static final int DEFAULT_EXPIRE_VALUE = 0;

	private StatsRegister(Context context) {
		dbHelper = new StatsDBHelper(context);
	}
	
	StatsRegister(Context context, long statisticsExpire) {
		dbHelper = new StatsDBHelper(context);
		this.statisticsExpire = statisticsExpire;
	}

	/**
	 * Created lazily on the first call; later calls return the same instance and ignore their
	 * context argument.
	 */
	public static StatsRegister getInstance(Context context) {
		if (instance == null) {
			instance = new StatsRegister(context);
			instance.context = context.getApplicationContext();
			// Registering before the first read means a later group change re-reads the expire
			// value through onGroupChanged.
			DataProvider.register(instance.context, instance, TAG);
			instance.updateStatisticsExpire();
		}
		return instance;
	}


	public void registerActionNow(String action, String parameter) {
		// The insert itself runs on a new thread in StatsDBHelper, so the caller returns before
		// the row is written.
		if (statisticsExpire != 0)
			dbHelper.insertActionNow(action, parameter);
	}

	public StatsCollection getAllCollected() {
		Cursor cursor = dbHelper.getAllRegisteredActions();
		JSONArray actionArray = new JSONArray();

		// The helper has already counted the rows, so this gives the array size up front.
		int arraySize = cursor.getCount();
		Long[] actionIds = new Long[arraySize];

		int i = 0;

		int columnId = cursor.getColumnIndex(StatsDBHelper.COLUMN_ID);
		int columnAction = cursor.getColumnIndex(StatsDBHelper.COLUMN_ACTION);
		int columnParam = cursor
				.getColumnIndex(StatsDBHelper.COLUMN_PARAMETER);
		int columnTimeStamp = cursor.getColumnIndex(StatsDBHelper.COLUMN_TIME_UTC);

		while (cursor.moveToNext()) {
			// The id is stored before the JSON is built, so a row whose JSON fails is still
			// removed along with the rest of the collection.
			actionIds[i++] = cursor.getLong(columnId);
			try {
				JSONObject curr = new JSONObject();
				curr.put(StatsDBHelper.COLUMN_ACTION,
						cursor.getString(columnAction));
				curr.put(StatsDBHelper.COLUMN_PARAMETER,
						cursor.getString(columnParam));
				// Filled from the timeutc alias that the helper's query formats as UTC, but stored
				// under the key "timestamp".
				curr.put(StatsDBHelper.COLUMN_TIMESTAMP,
						cursor.getString(columnTimeStamp));
				actionArray.put(curr);
			} catch (Exception e) {
				Log.e(TAG, "Failed to create action");
			}
		}
		cursor.close();
		// With no rows the id array is empty, and the collection's getReport then returns null.
		return new StatsCollection(actionArray, actionIds);
	}

	public void removeStatistics(StatsCollection statistics) {
		// Only the ids captured in this collection are deleted, so rows inserted after
		// getAllCollected stay for the next report.
		dbHelper.removeRows(statistics.getActionIds());
	}

	public void pruneExpired(){
		// Zero passes this check: with expire 0, every row older than the current time is deleted,
		// while 3600 would delete rows older than an hour.
		if(statisticsExpire >= 0)
			dbHelper.removeExpiredRows(statisticsExpire);
	}
	
	@Override
	public void onGroupChanged(String name) {
		updateStatisticsExpire();
	}
	

	private void updateStatisticsExpire() {
		DataProvider provider = new DataProvider(instance.context, TAG);
		try {
			JSONObject jsonRoot = new JSONObject(
					provider.getString("root.json"));
			// Get value for STATISTICS_EXPIRE.
			statisticsExpire = jsonRoot.optLong(STATISTICS_EXPIRE, DEFAULT_EXPIRE_VALUE);
		} catch (Exception e) {
			Log.e(TAG, "Could not parse root.json", e);
		}
	}
}
