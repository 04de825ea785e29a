package se.lanteno.dynapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtil {
	/**
	 * Starts an activity for the action and data. An ActivityNotFoundException is passed on to
	 * the caller, which may fall back to another intent.
	 */
	public static void intentAction(Context context, String action, Uri uri) {
		// A null uri gives an intent with only the action.
		Intent intent = new Intent(action, uri);
		// Starting an activity from a non-Activity Context needs NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
