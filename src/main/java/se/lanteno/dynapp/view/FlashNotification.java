/*
 * Shows an alert dialog with the "message" field of dynapp-notification.json. It skips the dialog
 * if the file's etag equals the one stored in private shared preferences. It also skips it when
 * the file is unavailable, its JSON cannot be read, or the message is blank. The etag is stored
 * only after a dialog is shown.
 */
package se.lanteno.dynapp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;

public final class FlashNotification {

	/**
	 * Serves as both the preferences file name and the key inside it.
	 */
	private static final String LAST = "dynapp.notification.last";
	private static final String LOG = FlashNotification.class.getSimpleName();

	public static void show(Activity activity) {
		// Check do we need to deal with a notification
		String message;
		String etag;
		try {
			DataProvider provider = new DataProvider(activity);
			String last = recentlyShown(activity);
			etag = provider.getEtag("dynapp-notification.json");
			// The etag check comes before the availability check and the download.
			if (last.equals(etag)) {
				return;
			}
			if (!provider.available("dynapp-notification.json")) {
				return;
			}
			String json = provider.getString("dynapp-notification.json");
			JSONObject object = new JSONObject(json);
			message = object.optString("message");
		} catch (JSONException je) {
			Log.d(LOG, "Failed to understand notification.", je);
			return;
		} catch (IOException ioe) {
			Log.d(LOG, "Failed to access notification.", ioe);
			return;
		}

		// Maybe deal with it
		if (message.trim().equals("")) {
			Log.d(LOG, "No notification, message is empty.");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message).setCancelable(true);

		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		};
		builder.setPositiveButton("Ok", ok).show();

		touch(activity, etag);
	}

	private static String recentlyShown(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(LAST, Activity.MODE_PRIVATE);
		return settings.getString(LAST, "");
	}

	private static void touch(Activity activity, String etag) {
		SharedPreferences settings = activity.getSharedPreferences(LAST, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(LAST, etag);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
}
