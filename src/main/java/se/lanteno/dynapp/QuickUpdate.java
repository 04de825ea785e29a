package se.lanteno.dynapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import se.lanteno.dynapp.sync.ChangeReceiver;

/**
 * Returns no binder; only the status codes and the intent helper are used from here.
 */
public final class QuickUpdate extends Service
{
	/**
	 * Resources are now up-to-date
	 */
	public static final int STATUS_CURRENT = 0;
	/**
	 * Resources were refreshed and are now up-to-date
	 */
	public static final int STATUS_REFRESH = 1;
	/**
	 * Failed to update
	 */
	public static final int STATUS_FAILURE = -1;

	/**
	 * Creates an intent that can be passed to {@link #startService(Intent)} to quickly update resources
	 * 
	 * @param context The context
	 * @param resourceNames The resource name(s)
	 * @param listener An implementation of {@link DataChangeListener} to receive results
	 * @return An intent, ready to be started
	 */
	@Deprecated
	public static Intent intent(Context context, String resourceNames, final DataChangeListener listener)
	{
		return ChangeReceiver.intent(context, resourceNames, listener);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
