/*
 * Reads a lock configuration from a JSON resource and checks entered codes against its "secret". A
 * correct code can be stored per "realm" in the DynappLocks preferences, after which isOpen
 * reports the lock as open; open builds and runs the configured unlock action. The other getters
 * supply prompt texts and keyboard settings, with defaults when keys are absent.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LockHandler
{
	public final static String DYNAPP_LOCKS = "DynappLocks";
	private final JSONObject configuration;
	private Context context;

	public LockHandler(Context context, String path) throws IOException, JSONException
	{
		this.context = context;
		DataProvider dataProvider = new DataProvider(context);
		// Throws if the resource can't be read or isn't a JSON object, so a constructed handler
		// always holds a configuration.
		configuration = new JSONObject(dataProvider.getString(path));
	}

	public boolean isOpen()
	{
		String code = configuration.optString("secret");
		// Without a realm valueForRealm gives null, so the lock is never open until a realm exists
		// and a matching code has been saved under it.
		return code != null && code.equals(valueForRealm());
	}

	public boolean open(String content, String title, Bundle extra) throws JSONException
	{
		// getJSONObject throws when "unlockaction" is missing; the caller's content, title and
		// extra are passed on to the built action.
		JSONObject value = configuration.getJSONObject("unlockaction");
		Action action = new Action.Builder().fromJson(context, value, null).setContent(content).setTitle(title).setExtra(extra).build(context);
		return action.handle(context);
	}

	public boolean checkCode(String viewValue)
	{
		String code = configuration.optString("secret");
		if (code != null && code.equals(viewValue))
		{
			return true;
		}
		return false;
	}

	public String getMessage()
	{
		return configuration.optString("message", "");
	}

	public String getHint()
	{
		return configuration.optString("placeholder", "");
	}

	public boolean isInputTypeUnlockdevice()
	{
		return "unlockdevice".equals(configuration.optString("inputtype"));
	}
	
	public int getInputType()
	{
		// For example keyboard "numeric" with inputtype "password" gives TYPE_CLASS_NUMBER |
		// TYPE_TEXT_FLAG_NO_SUGGESTIONS; any other keyboard gives the text class, with no flag
		// unless it is a password.
		return (("numeric".equals(configuration.optString("keyboard", null)) ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT)) | (isPassword() ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : 0);
	}
	
	public boolean isPassword()
	{
		return "password".equals(configuration.optString("inputtype", null));
	}

	public String getErrorMessage()
	{
		return configuration.optString("errormessage", context.getString(R.string.wrong_code));
	}

	private String valueForRealm()
	{
		String realm = configuration.optString("realm");
		if (realm == null || realm.length() == 0)
		{
			return null;
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences(DYNAPP_LOCKS, Context.MODE_PRIVATE);
		return sharedPreferences.getString(realm, null);
	}

	public void saveCode(String viewValue)
	{
		String realm = configuration.optString("realm");
		if (realm == null || realm.length() == 0)
		{
			return;
		}
		SharedPreferences.Editor edit = context.getSharedPreferences(DYNAPP_LOCKS, Context.MODE_PRIVATE).edit();
		edit.putString(realm, viewValue);
		edit.commit();
	}
}
