/*
 * Handles incoming GCM broadcasts. For a regular message it reads the text and optional action,
 * parameter, content and badge extras, then runs a content sync. Only when the sync reports status
 * 1 does it present the message: as a dialog over the current activity if the app has one,
 * otherwise as a system notification. Tapping the notification opens the launch intent, or
 * DynappActivity with the action extras, and the badge count is set on that path. Other message
 * types are ignored, and every broadcast is answered with RESULT_OK.
 */
package se.lanteno.dynapp.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataChangeListener;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.SyncStart;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.ThemeBuilder;
import se.lanteno.dynapp.maps.R;
import se.lanteno.dynapp.dialog.MessageDialogFragment;

public class GCMReciever extends BroadcastReceiver {
	public static final int NOTIFICATION_ID = 1;
	private static final String MESSAGE = "message";
	private static final String TAG = GCMReciever.class.getSimpleName();

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.d(TAG, "onReceive "+intent.getExtras());
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			final String message = intent.getExtras().getString(MESSAGE);
			final String action = intent.getExtras().getString("action");
			final String parameter = intent.getExtras().getString("parameter");
			final String content = intent.getExtras().getString("content");
			final String badge = intent.getExtras().getString("badge");
			// Presenting waits for checkNow to report back; with any status other than 1 the
			// message is dropped with only a warning.
			SyncStart.checkNow(context, new DataChangeListener(){
				@Override
				public void refresh(int status, String name) {
					if (1 == status) {
						Log.d(TAG, "Presenting message");
						handleMessage(context, message, action, parameter, content, badge);
					} else {
						Log.w(TAG, "Failed to update content for notification");
					}
				}
			});
		}
		this.setResultCode(Activity.RESULT_OK);
	}

	private static void handleMessage(Context context, String message, String action, String parameter, String content, String badge) {
        // isEmpty covers both null and "", so a push without text is ignored even if it carries an
        // action or badge.
        if (TextUtils.isEmpty(message)) {
			Log.d(TAG, "Ignoring empty message from push");
		} else {
			DynappApplication application = (DynappApplication) context.getApplicationContext();
			// A null current activity sends the message to the notification path instead of a
			// dialog.
			FragmentActivity activity = application.getCurrentActivity();
			if (activity == null) {
				sendNotification(context, message, action, parameter, content, badge);
			} else {
				MessageDialogFragment messageDialog = MessageDialogFragment.newInstance(message, action, parameter, content);
				// Replace any dialog that is already shown
				FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
				// Removing the earlier "dialog" fragment in the same transaction makes a new push
				// replace an open message dialog instead of stacking on it.
				Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					fragmentTransaction.remove(prev);
				}
				messageDialog.show(fragmentTransaction, "dialog");
			}
		}
    }

	/**
	 * Put the message into a notification and post it.
	 */
	private static void sendNotification(Context context, String msg, String action, String parameter, String content, String badge) {
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = createIntent(context, action, parameter, content);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_message_notification)
				.setContentTitle(getApplicationName(context))
				.setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		//Add sound and flash if available
		Theme theme = ThemeBuilder.getInstance(context);
		if (theme.hasColor("tint")) {
			// The light is on for 1000 ms and off for 4000 ms, in the theme's tint color.
			mBuilder.setLights(theme.getColor("tint"), 1000, 4000);
		}
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(soundUri);
		// Pattern: wait 0 ms, vibrate 200, pause 500, vibrate 200.
		mBuilder.setVibrate(new long[] {0, 200, 500, 200});

		mBuilder.setContentIntent(contentIntent);
		// With a fixed id, each new push replaces the previous notification instead of adding
		// another.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		// The badge is used only on this path; the dialog path does not pass it on.
		if (badge != null) {
			new Action.Builder().setAction("set-badge-count").setParameter(badge).buildAndHandle(context);
		}
	}

	private static String getApplicationName(Context context) {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo( context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			//Ignore any issue and just accept the fact that it does not exist
		}
		// Used as the title when the package info cannot be read.
		String result = "DynApp";
		if (ai != null) {
			result = (String)pm.getApplicationLabel(ai);
		}
		return result;
	}

	private static PendingIntent createIntent(Context context, String action, String parameter, String content) {
		PendingIntent contentIntent;
		// Both branches use request code 0 with FLAG_UPDATE_CURRENT, so a newer notification's
		// extras overwrite those in an earlier pending intent for the same target.
		if (action == null) { //Start the main activity in default mode
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			Intent intent = new Intent(context, DynappActivity.class);
			intent.putExtra("action", action);
			if (parameter != null) {
				intent.putExtra("parameter", parameter);
			}
			if (content != null) {
				intent.putExtra("content", content);
			}
			contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return contentIntent;
	}
}
