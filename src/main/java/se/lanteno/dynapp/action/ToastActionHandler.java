/*
 * Shows a short toast built from the action content, or from the parameter when the content is
 * empty, resolved by ValueResolver. Values bind against the action content as Content, else
 * against the parameter parsed as a JSON object, else against nothing. An empty resolved text
 * shows nothing and returns false.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Set;

import org.json.JSONException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Handles toast actions.
 */
public class ToastActionHandler extends BaseActionHandler {

  public static final String TOAST = "toast";
  private static final Set<String> supportedActions = SetUtil.with(TOAST);

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    boolean handled = false;
    String output;
    Content bindableContent = action.getContentAsContent();
    if(bindableContent == null) {
      try {
        // If the parameter is not a JSON object, bindableContent stays null and the text is
        // resolved without any bound data.
        bindableContent = new JSONContent(action.getParameterAsJSONObject());
      } catch(JSONException e) {
        // Not a JSON object, pass this on
      }
    }
    // Example: with an empty content and the parameter "Saved", the text "Saved" is passed on for
    // resolution; a non-empty content always takes priority.
    output = TextUtils.isEmpty(action.getContent()) ? action.getParameter() : action.getContent();
    output = ValueResolver.getValue(context, output, bindableContent);
    // Only text that is non-empty after resolution is shown.
    if(!TextUtils.isEmpty(output)) {
      if(output == null) {
        output = "";
      }
      Toast.makeText(context, output, Toast.LENGTH_SHORT).show();
      handled = true;
    }
    return handled;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> supportedActions() {
    return supportedActions;
  }

}
