/*
 * Opens the system share chooser for text. The parameter must be a JSON object. Its "type"
 * defaults to "text", and only that type is shared: as text/plain, with "content" as the body and
 * an optional "title" as subject and chooser title. Any other type, a missing content or bad JSON
 * returns false.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Action handler to share data.
 */
public class ShareActionHandler extends BaseActionHandler {

  public static final String SHARE = "share";
  private static final String TAG = ShareActionHandler.class.getSimpleName();
  private static final Set<String> supportedActions = SetUtil.with(SHARE);

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    try {
      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      JSONObject data = action.getParameterAsJSONObject();
      String type = data.optString("type", "text");
      // Example: {"content":"Hi"} opens a chooser titled "Hi", while
      // {"content":"Hi","title":"Note"} sets the subject and the chooser title to "Note".
      if("text".equals(type)) {
        type = "text/plain";
        // A missing "content" throws here and ends up as a false result via the catch.
        String dataContent = data.getString("content");
        String dataTitle = data.optString("title", null);
        sendIntent.setType(type);
        sendIntent.putExtra(Intent.EXTRA_TEXT, dataContent);
        String title = dataContent;
        if(dataTitle != null) {
          sendIntent.putExtra(Intent.EXTRA_SUBJECT, dataTitle);
          title = dataTitle;
        }
        // Wrapping the intent in a chooser shows the app picker each time instead of going
        // straight to a default app.
        Intent chooser = Intent.createChooser(sendIntent, title);
        context.startActivity(chooser);
        return true;
      }
    } catch(JSONException e) {
      Log.e(TAG, "Failed to read share data", e);
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> supportedActions() {
    return supportedActions;
  }

}
