/*
 * Starts SyncService either from a repeating AlarmManager alarm or on demand, and stores the time
 * of each on-demand check in shared preferences so that checkMaybe can skip checks that come too
 * soon. register and cancel both use the PendingIntent built by intent. forceSyncNow blanks an
 * item's stored ETag before it starts the service for that item.
 */
package se.lanteno.dynapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

import se.lanteno.dynapp.local.LocalCache;
import se.lanteno.dynapp.sync.ChangeReceiver;
import se.lanteno.dynapp.sync.Manifest;
import se.lanteno.dynapp.sync.SyncService;

public final class SyncStart
{
	private SyncStart()
	{
	}

	/**
	 * Minimum time between two checks, in milliseconds.
	 */
	private static final int AWHILE = 600_000;

	/**
	 * Any alarm already set for the same PendingIntent is cancelled first, so repeated calls leave
	 * one alarm. A first trigger time of 0 is already past, so the first run comes at once.
	 */
	static public void register(final Context context)
	{
		PendingIntent pIntent = intent(context);
		final long interval = 113097335L;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pIntent);
		am.setInexactRepeating(AlarmManager.RTC, 0, interval, pIntent);
	}

	static public void cancel(final Context context)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(intent(context));
	}

	/**
	 * Request code 0 and no flags give an equal PendingIntent on every call, which is what lets
	 * cancel match the alarm that register set.
	 */
	private static PendingIntent intent(final Context context)
	{
		Intent intent = new Intent(context, SyncService.class);
		return PendingIntent.getService(context, 0, intent, 0);
	}

	final static private String LAST = "dynapp.checknow.last";

	/**
	 * Check for updates now.
	 */
	static public void checkNow(final Context context)
	{
		checkNow(context, null);
	}

	/**
	 * Check for updates now.
	 */
	static public void checkNow(final Context context, final DataChangeListener listener)
	{
		// The time is stored before the service starts, so a checkMaybe call within AWHILE of this
		// one is skipped even while this sync is still running.
		SharedPreferences settings = context.getSharedPreferences(LAST, 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.putLong(LAST, System.currentTimeMillis());
		edit.commit();

		Intent sync = new Intent(context, SyncService.class);

		if (listener != null) {
			sync.putExtra("dynapp.changereceiver",
					new ChangeReceiver(new Handler(), listener));
			sync.putExtra("item", "");
		}

		context.startService(sync);
	}

	/**
	 * Check for updates, but only if a short while has passed since last check.
	 */
	static public void checkMaybe(final Context context)
	{
		checkMaybe(context, null);
	}

	/**
	 * Check for updates, but only if a short while has passed since last check.
	 */
	static public void checkMaybe(final Context context, final DataChangeListener listener)
	{
		SharedPreferences settings = context.getSharedPreferences(LAST, 0);
		long last = settings.getLong(LAST, 0);
		// Example: a check stored 300,000 ms ago is newer than now minus 600,000, so it is
		// skipped. A stored 0, meaning no check yet, passes.
		if (last > (System.currentTimeMillis() - AWHILE)) {
			Log.d("SyncStart", "Ignoring check. Too soon.");
		} else {
			checkNow(context, listener);
		}
	}

	static public void reportSyncStatus(final Context context, final DataChangeListener listener)
	{
		Intent sync = new Intent(context, SyncService.class);

		if (listener != null) {
			sync.putExtra("dynapp.changereceiver",
					new ChangeReceiver(new Handler(), listener));
			sync.putExtra("report", "sync");
		}

		context.startService(sync);
	}

	/**
	 * Clear the ETAG of the item in the stored manifest so that its data is
	 * fetched again.
	 */
	static public void forceSyncNow(final Context context, final String item) throws IOException
	{
		final Context appcontext = context.getApplicationContext();
		final Manifest manifest = LocalCache.openManifest(appcontext);
		// The blank ETag is persisted before the service starts, so the service reads it cleared.
		// If opening or persisting the manifest throws, no service is started.
		manifest.setEtag(item, "");
		manifest.persist(appcontext);

		Intent nu = new Intent(appcontext, SyncService.class);
		nu.putExtra("item", item);
		appcontext.startService(nu);
	}
}
