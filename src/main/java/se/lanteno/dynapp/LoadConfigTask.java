/*
 * Loads a JSON configuration off the main thread: doInBackground reads the resource named by the
 * first argument through DataProvider and parses it, and onPostExecute hands the result to the
 * listener on the main thread.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadConfigTask extends AsyncTask<String, Void, JSONObject>
{
	public interface LoadingCompleteListener
	{
		void loadingComplete(JSONObject configuration);
	}

	private final static String TAG = LoadConfigTask.class.getSimpleName();

	private final LoadingCompleteListener listener;
	private final Context context;

	public LoadConfigTask(Context context, LoadingCompleteListener listener)
	{
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected JSONObject doInBackground(String... params)
	{
		JSONObject result = null;
		DataProvider dataProvider = new DataProvider(context);
		
		// Only params[0] is read, so execute must get at least one name; a read or parse failure
		// is logged and leaves null, which the listener then receives.
		try
		{
			String json = dataProvider.getString(params[0]);
			result = new JSONObject(json);
		}
		catch (IOException e)
		{
			Log.e(TAG, "Could not get hold of resource", e);
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Could not get valid JSON configuration", e);
		}

		return result;
	}

	@Override
	protected void onPostExecute(JSONObject result)
	{
		listener.loadingComplete(result);
	}

}
