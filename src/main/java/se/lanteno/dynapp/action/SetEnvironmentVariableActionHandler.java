/*
 * Stores a user value in the shared Environment from a JSON parameter with a required "key" and an
 * optional "value". A non-JSON parameter or a missing key is logged and returns false.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.util.SetUtil;

public class SetEnvironmentVariableActionHandler extends BaseActionHandler {

  public static final String SET_ENVIRONMENT_VARIABLE = "set-environment-variable";
  private static final String TAG = SetEnvironmentVariableActionHandler.class.getSimpleName();
  private static final Set<String> supportedActions = SetUtil.with(SET_ENVIRONMENT_VARIABLE);

  @Override
  protected boolean checkedHandle(Context context, Action action) {
    boolean handled = false;
    try {
      JSONObject variable = action.getParameterAsJSONObject();
      String key = variable.getString("key");
      // An absent "value" passes null to setUserValue; what null means is decided by Environment.
      String value = variable.optString("value", null);
      // setUserValue returns the key under which it stored the value, and that key is only used
      // for the log line.
      String storedKey = Environment.instance().setUserValue(key, value);
      Log.d(TAG, "Updated environment variable: "+storedKey);
      handled = true;
    } catch(JSONException e) {
      Log.e(TAG, "Invalid set-environment-variable", e);
    }
    return handled;
  }

  @Override
  public Set<String> supportedActions() {
    return supportedActions;
  }

}
