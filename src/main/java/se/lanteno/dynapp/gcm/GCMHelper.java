/*
 * Registers the device for GCM push and records that registration on the app server at
 * "<appUrl>/push-registrations/<installation identifier>". RegisterTask gets a GCM id for the
 * sender ids from resources. It then PUTs a JSON body with that id, an account name and any
 * subscriptions, and stores the id in private preferences only on a 2xx reply. isRegistered checks
 * for that stored id, so registerIfNeeded does nothing once a registration has succeeded.
 * UnregisterTask DELETEs the same URL and clears the stored id on success; both tasks run through
 * AsyncTask and log failures instead of throwing.
 */
package se.lanteno.dynapp.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.maps.R;

public class GCMHelper {
	/**
	 * Key of the GCM id in the preferences file named after TAG; its presence is what marks the
	 * device as registered.
	 */
	private static final String PROPERTY_REG_ID = "client_registration_id";
	private static final String TAG = GCMHelper.class.getSimpleName();

	/** Register for GCM but only if it is not already registered with the dynapp server */
	public static void registerIfNeeded(Context context) {
		if (!isRegistered(context)) {
			new RegisterTask(context, null).execute();
		}
	}

	/** Forces app to re-register gcm*/
	public static void forceRegister(Context context) {
		new RegisterTask(context, null).execute();
	}

	public static void unregister(Context context) {
		try {
			// This catch only sees an IOException from reading the app config in the task's
			// constructor; failures of the request itself are logged inside the task.
			new UnregisterTask(context).execute();
		} catch (IOException ex) {
			Log.e(TAG, "Failed to unregister", ex);
		}
	}

	public static void registerSubscriptions(Context context, List<String> subscriptions) {
		// A null list leaves the subscriptions field out of the body, while an empty list still
		// sends an empty array.
		new RegisterTask(context, subscriptions).execute();
	}

	private static boolean isRegistered(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_REG_ID, null);
		return registrationId != null;
	}

	private static String getPrimaryEmail(Context context) {
		String possibleEmail = "Unknown(Android)";
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		AccountManager manager = AccountManager.get(context);
		Account[] accounts = manager.getAccounts();
		for (Account account : accounts){
			// The first account whose name matches the email pattern is used, so the order
			// AccountManager returns decides which name is sent.
			if(emailPattern.matcher(account.name).matches()){
				return account.name;
			}
		}
		return possibleEmail;
	}

	private static class UnregisterTask extends AsyncTask<Void, Void, Void> {
		private final AppConfig config;
		private final SharedPreferences preferences;

		public UnregisterTask(Context context) throws IOException {
			config = AppConfig.readAppConfig(context);
			preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				//Remove old registration
				String regId = preferences.getString(PROPERTY_REG_ID, null);
				// With no stored id nothing is sent, so unregistering before any successful
				// registration only logs.
				if (regId == null) {
					Log.d(TAG, "No old registration to remove");
				} else {
					String url = config.getAppUrl() + "/push-registrations/" + config.getInstallationIdentifier();
					HttpDelete registration = new HttpDelete(url);
					registration.setHeader(HTTP.CONTENT_TYPE, "application/json");
					registration.addHeader(config.getBasicAuth());
					registration.addHeader(config.getInstallationId());

					HttpResponse response = config.getProcessor().processRequest(new DefaultHttpClient(), registration);
					int status = response.getStatusLine().getStatusCode();
					// Any status outside 200–299, such as 404, throws and is logged below, and the
					// stored id is kept.
					if (status < 200 || 300 <= status) {
						throw new IOException("Failed to unregister with dynapp, not 2xx Ok: " + status + " using url: " + url);
					} else {
						SharedPreferences.Editor editor = preferences.edit();
						editor.remove(PROPERTY_REG_ID);
						editor.commit();
						Log.d(TAG, "Unregistered for push notifications from: " + config.getAppUrl());
					}
				}
			} catch (IOException ex) {
				Log.e(TAG, "Failed to unregister app", ex);
			}
			return null;
		}
	}

	private static class RegisterTask extends AsyncTask<Void, Void, String> {
		private static final String DEVICE_TYPE_GOOGLE = "google";
		private static final String SUBSCRIPTIONS = "subscriptions";
		private static final String NAME = "name";
		private static final String REG_ID = "regId";
		private static final String DEVICE_TYPE = "deviceType";
		private GoogleCloudMessaging gcm;
		private List<String> subscriptions;
		private String name;
		private String[] senderIds;
		private SharedPreferences preferences;
		private Context context;

		public RegisterTask(Context context, List<String> subscriptions) {
			preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			this.context = context;
			this.subscriptions = subscriptions;
			// The account name and sender ids are read on the calling thread at construction,
			// before doInBackground runs.
			this.name = getPrimaryEmail(context);
			this.gcm = GoogleCloudMessaging.getInstance(context);
			this.senderIds = context.getResources().getStringArray(R.array.gcmSenders);

		}

		@Override
		@SuppressWarnings("unchecked")
		protected String doInBackground(Void... params) {
			String msg;
			// With no senders configured, GCM is skipped and only a log message results.
			if (senderIds == null || senderIds.length == 0) {
				msg = "No sender ids specified ignoring gcm";
			} else {
				try {
					String gcmId = gcm.register(senderIds);
					registerSubscription(context, gcmId, subscriptions);
					SharedPreferences.Editor editor = preferences.edit();
					// The id is saved only after the server accepted it; if registerSubscription
					// throws, isRegistered stays false and registerIfNeeded will try again.
					editor.putString(PROPERTY_REG_ID, gcmId);
					editor.commit();
					msg = subscriptions != null ? "Registered subscriptions":"Registered GCM";
				} catch (Exception ex) {
					msg = "Error :" + ex.getMessage();
				}
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			Log.d(TAG, msg);
		}

		private void registerSubscription(Context context, String regId, List<String> subscriptions) throws IOException, JSONException {
			AppConfig config = AppConfig.readAppConfig(context);
			String url = config.getAppUrl() + "/push-registrations/" + config.getInstallationIdentifier();
			HttpPut registration = new HttpPut(url);
			registration.setHeader(HTTP.CONTENT_TYPE, "application/json");
			registration.addHeader(config.getBasicAuth());
			registration.addHeader(config.getInstallationId());
			HttpEntity entity = createRegistration(regId, subscriptions);
			registration.setEntity(entity);

			HttpResponse response = config.getProcessor().processRequest(new DefaultHttpClient(), registration);
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || 300 <= status) {
				throw new IOException("Failed to register with dynapp, not 2xx Ok: " + status + " using url: " + url);
			}
		}

		private HttpEntity createRegistration(String regId, List<String> subscriptions) throws JSONException, UnsupportedEncodingException {
			JSONObject jsonRegistration = new JSONObject();
			jsonRegistration.put(REG_ID, regId);
			jsonRegistration.put(NAME, name);
			jsonRegistration.put(DEVICE_TYPE, DEVICE_TYPE_GOOGLE);
			// Example body: {"regId":…, "name":…, "deviceType":"google",
			// "subscriptions":["news"]}; a null list omits the last key.
			if (subscriptions != null) {
				JSONArray jsonArray = new JSONArray();
				for (String subscription : subscriptions) {
					jsonArray.put(subscription);
				}
				jsonRegistration.put(SUBSCRIPTIONS, jsonArray);
			}
			return new StringEntity(jsonRegistration.toString(), "UTF-8");
		}
	}
}
