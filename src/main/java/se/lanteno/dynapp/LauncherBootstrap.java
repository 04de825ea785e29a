/*
 * Runs app startup as a background task and then opens the root screen. The background step
 * bootstraps and reloads Localization, then registers and starts a sync check whatever happened.
 * The main-thread step reads root.json, builds its action and hands it to the action handler, or
 * opens the forced-sync screen on any failure. The launching activity is finished in both cases.
 */
package se.lanteno.dynapp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import se.lanteno.dynapp.statistics.StatsRegister;
import se.lanteno.dynapp.util.UIUtil;

public class LauncherBootstrap extends AsyncTask<Void, Void, Void>
{
	private static final String TAG = LauncherBootstrap.class.getSimpleName();
	private Activity activity;

	public LauncherBootstrap(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// A bootstrap or reload failure is only logged, so the sync registration and check below
		// still run.
		try
		{
			Bootstrap.bootstrap(activity);
			Localization.instance().forceReload();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Bootstrap fail.", e);

		}

		SyncStart.register(activity);
		SyncStart.checkNow(activity);

		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{

		DataProvider dataProvider = new DataProvider(activity);

		try
		{
			JSONObject action = new JSONObject(dataProvider.getString("root.json"));
			Bundle extra = new Bundle();
			extra.putBoolean("isRoot", true);
			
			// The splash is read from the top-level action before any tablet swap, so a tablet
			// action still keeps it in the extras.
			if(action.has("splash"))
			{
				extra.putString("splash", action.optString("splash"));
			}
			
			if (UIUtil.isTablet(activity))
			{
				if (action != null)
				{
					JSONObject tabletJson = null;
					if (action.has("tablet"))
					{
						tabletJson = action.optJSONObject("tablet");
						Log.d(TAG, "Using tablet action: " + tabletJson);
					}

					if (tabletJson != null)
					{
						action = tabletJson;
					}
				}
			}

			Action.Builder builder = new Action.Builder().fromJson(activity, action, null).setExtra(extra);
			Action newAction = builder.build(activity);

			// Any affinity other than FULLSCREEN or MASTER is rebuilt as MASTER, so the root
			// always opens with one of those two.
			if (newAction.getAffinity() != ViewAffinity.FULLSCREEN && newAction.getAffinity() != ViewAffinity.MASTER)
			{
				Action.Builder newBuilder = new Action.Builder().fromAction(newAction).setAffinity(ViewAffinity.MASTER);
				newAction = newBuilder.build(activity);
			}

			ActionHandlerFactory.getInstance(activity).handle(activity, newAction);
			StatsRegister.getInstance(activity).registerActionNow("app-start", "");
		}
		catch (Exception e)
		{
			Log.w(TAG, "Failed to launch root action.", e);
			forceSyncDynapp();
		}

		activity.finish();
	}

	private void forceSyncDynapp()
	{
		Intent intent = new Intent(activity, ForceSyncActivity.class);
		activity.startActivity(intent);
	}

}
