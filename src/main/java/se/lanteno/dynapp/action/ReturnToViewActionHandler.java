/*
 * Returns to an earlier screen by finishing the current activity with RESULT_OK and a "toViewId"
 * extra that names the target view. The parameter is either JSON with "viewid" and an optional
 * "message" to toast, or a plain view id. When the activity is the task root, nothing is finished
 * and the action still counts as handled.
 */
package se.lanteno.dynapp.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.SetUtil;

public class ReturnToViewActionHandler extends BaseActionHandler {

  public static final String RETURN_TO_VIEW = "return-to-view";
  public static final String TO_VIEW_ID = "toViewId";
  private static final Set<String> supportedActions = SetUtil.with(RETURN_TO_VIEW);

  @Override
  protected boolean checkedHandle(Context context, Action action) {
    boolean handled = false;
    if(!TextUtils.isEmpty(action.getParameter()) && context instanceof Activity) {
      Activity activity = (Activity) context;
      // Finishing the task root would close the task instead of returning to an earlier view, so
      // the step is skipped but still reported as done.
      if(activity.isTaskRoot()) {
        // DO NOT FOLLOW ACTION AS THIS IS THE ROOT VIEW OF THIS TASK ALREADY
        handled = true;
      } else {
        String viewId = null;
        try {
          JSONObject jsonObject = action.getParameterAsJSONObject();
          // A missing "viewid" throws, and the code falls back to the raw parameter just as it
          // does for non-JSON text. Example: "home" gives the id "home", and
          // {"viewid":"home","message":"Saved"} toasts "Saved" and gives "home".
          viewId = jsonObject.getString("viewid");
          String message = jsonObject.optString("message", null);
          if(!TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
          }
        } catch(JSONException e) {
          viewId = action.getParameter();
        }
        Intent intent = new Intent();
        intent.putExtra(TO_VIEW_ID, viewId);
        // The result is set before finish so that the activity below receives the view id in its
        // activity result.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
        handled = true;
      }
    }
    return handled;
  }

  @Override
  public Set<String> supportedActions() {
    return supportedActions;
  }

}
