package se.lanteno.dynapp.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsCollection {

	private final JSONArray actions;
	private final Long[] actionIds;
	private static final String TAG = StatsCollection.class.getSimpleName();

	// Constants used for the keys and values of the JSON report.
	public final static String ACTIONS = "actions";
	public static final String PLATFORM = "platform";
	public static final String ANDROID = "android";
	public static final String BLACKBERRY = "blackberry";
	public static final String QNX_SYSTEM = "qnx";
	public static final String APP_VERSION = "appversion";
	public static final String PLATFORM_VERSION = "platformversion";

	/**
	 * Prepare a collection of statistics together with the database id of
	 * each entry that is included in the collection, so that exactly these
	 * entries can be removed later.
	 * 
	 * @param actions the collected actions
	 * @param actionIds the database ids of the collected actions
	 */
	public StatsCollection(JSONArray actions, Long[] actionIds) {
		this.actions = actions;
		this.actionIds = actionIds;
	}

	/**
	 * @param context
	 * @return the report, or null if the collection is empty
	 */
	public JSONObject getReport(Context context) {
		// Stays null when there are no action ids, so callers can skip sending an empty report.
		JSONObject jsonHeader = null;
		// Emptiness is judged by the ids, not by the JSON array, so rows whose JSON failed still
		// count.
		if(!this.isEmpty()) {
			jsonHeader = new JSONObject();
			try {
				jsonHeader.put(ACTIONS, actions);
				jsonHeader.put(PLATFORM, StatsCollection.currentPlatform());
				jsonHeader.put(APP_VERSION, getVersionName(context));
				jsonHeader.put(PLATFORM_VERSION,
						Build.VERSION.RELEASE);
			} catch (JSONException je) {
				Log.e(TAG, "Could not add actions");
			}
		}
		return jsonHeader;
	}

	/**
	 * @return the platform the app is running on.
	 */
	public static String currentPlatform() {
		String platform = System.getProperty("os.name");
		// Only an exact "qnx" os.name maps to BlackBerry; every other value, including null,
		// reports Android.
		return QNX_SYSTEM.equals(platform) ? BLACKBERRY : ANDROID;
	}

	private boolean isEmpty() {
		// A null id array counts as empty, the same as a zero-length one.
		return this.actionIds == null || actionIds.length <= 0;
	}

	private String getVersionName(Context context) {
		// Kept when context is null or the package lookup fails; packageInfo.versionName itself
		// may also be null.
		String versionName = "Unknown";
		if (context != null) {
			try {
				String packageName = context.getPackageName();
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(packageName, 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException pe) {
				Log.e(TAG, "Could not resolve version name");
			}
		}

		return versionName;
	}

	/**
	 * The ids handed to removeRows, so only the rows read into this collection get deleted.
	 */
	protected Long[] getActionIds() {
		return actionIds;
	}

}
