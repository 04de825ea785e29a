package se.lanteno.dynapp.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.UUID;

public abstract class BackendRequestHandler extends BroadcastReceiver {
	private boolean registered = false;
	private final String tag;

	/**
	 * Creates a new {@code BackendRequestHandler} with a unique tag used to
	 * receive the result {@link Intent} of a backend request.
	 * 
	 */
	public BackendRequestHandler() {
		// Each handler gets a unique tag, so only the broadcasts for its own request reach it.
		tag = generateTag();
	}

	/**
	 * Gets the tag the supports locating the appropriate
	 * {@code BackendRequestHandler}.
	 * 
	 * @see #register(Context)
	 * @return tag currently assigned to this request handler
	 */
	public String getTag() {
		return tag;
	}

	private static String generateTag() {
		return "se.lanteno.dynapp.backend-" + UUID.randomUUID();
	}

	/**
	 * The registered flag makes repeated register and unregister calls harmless.
	 */
	public void register(Context context) {
		if (!registered) {
			LocalBroadcastManager.getInstance(context).registerReceiver(this,
					new IntentFilter(tag));
			registered = true;
		}
	}

	public void unregister(Context context) {
		if (registered) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			registered = false;
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent.hasExtra("se.lanteno.dynapp-error")) {
			onFailure(intent.getStringExtra("se.lanteno.dynapp-error"));
		} else {
			// A missing status code reads as 0. A RAW result is a byte array, so the string extra
			// read below is null.
			final int statusCode = intent.getIntExtra("se.lanteno.dynapp-status_code", 0);
			onResult(statusCode, intent.getStringExtra("se.lanteno.dynapp-result"));
		}
	}

	/**
	 * Method invoked when the backend operation fails.
	 * <p>
	 * <strong>Note:</strong> Since this is called from Intent broadcasting,
	 * this method is executed on the main thread.
	 * </p>
	 * 
	 * @param error
	 *            error message
	 */
	public abstract void onFailure(String error);

	/**
	 * Method invoked when the backend operation completes.
	 * <p>
	 * <strong>Note:</strong> Since this is called from Intent broadcasting,
	 * this method is executed on the main thread.
	 * </p>
	 * 
	 * @param statusCode
	 *            the HTTP status code of the response
	 * @param response
	 *            the result of the backend call as text
	 */
	public abstract void onResult(int statusCode, String response);
}
