/*
 * Runs the optional "openaction" from root.json: the background step reads and parses root.json
 * and builds the action, and the main-thread step handles it. If the key is absent or reading or
 * parsing fails, the result is null and nothing is handled; a parse failure is logged without its
 * exception.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenActionTask extends AsyncTask<Void, Void, Action>
{
	private static final String TAG = OpenActionTask.class.getSimpleName();
	private final Context context;
	
	public OpenActionTask(Context context)
	{
		this.context = context;
	}
	
	@Override
	protected Action doInBackground(Void... params)
	{
		Action openAction = null;
		JSONObject root;
		try
		{
			root = new JSONObject(new DataProvider(context).getString("root.json"));
			JSONObject inlineAction = root.optJSONObject("openaction");
			if(inlineAction != null)
			{
				openAction = new Action.Builder().fromJson(context, inlineAction, null).build(context);
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Could not parse root.json");
		}
		catch (IOException e)
		{
			Log.e(TAG, "Failed to resolve open action", e);
		}
		
		return openAction;
	}
	
	@Override
	protected void onPostExecute(Action openAction)
	{
		if(openAction != null)
		{
			openAction.handle(context);
		}
	}
}
