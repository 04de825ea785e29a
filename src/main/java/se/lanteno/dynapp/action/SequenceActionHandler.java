/*
 * Runs a JSON array of actions in order and stops at the first one whose handle returns false.
 * Each element is built into an Action bound to this action's selection, or to its content if
 * there is no selection. It also receives this action's selection, content, title and extra.
 * Returns true only when every step succeeds, and an empty array counts as success.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.util.Log;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Action handler for sequencing other actions.
 */
public class SequenceActionHandler extends BaseActionHandler {

  public static final String SEQUENCE = "sequence";
  private static final Set<String> supportedActions = SetUtil.with(SEQUENCE);
  private static final String TAG = SequenceActionHandler.class.getSimpleName();

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    boolean handled = false;
    try {
      Action subAction;
      JSONArray actions = action.getParameterAsJSONArray();
      // The selection takes priority as the binding source, and content is used only when there is
      // no selection.
      Content content = action.getSelectionAsContent();
      if(content == null) {
        content = action.getContentAsContent();
      }
      for(int i=0; i<actions.length(); i++) {
        // Passing the outer selection, content, title and extra on lets every step work with the
        // same data as the sequence action.
        subAction = new Action.Builder().fromJson(context, actions.getJSONObject(i), content)
            .setSelection(action.getSelection())
            .setContent(action.getContent())
            .setTitle(action.getTitle())
            .setExtra(action.getExtra())
            .build(context);
        if(!subAction.handle(context)) {
          Log.d(TAG, "Sequence broken on action: "+subAction);
          // Steps that already ran are not undone, and the sequence returns false.
          return handled;
        }
      }
      return true;
    } catch(JSONException e) {
      // A parse failure, in the array or in any element, returns false; steps run before the bad
      // element stay done.
      Log.e(TAG, "Could not parse sequence", e);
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
