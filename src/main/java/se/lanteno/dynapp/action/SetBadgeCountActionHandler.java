/*
 * Sets the launcher icon badge count through ShortcutBadger, using the parameter parsed as an
 * integer. Only a parameter that cannot be parsed returns false. A launcher without badge support
 * is logged and still counts as handled.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.util.Log;

import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Action handler to set the badge count
 */
public class SetBadgeCountActionHandler extends BaseActionHandler {

  public static final String SET_BADGE_COUNT = "set-badge-count";
  private static final String TAG = SetBadgeCountActionHandler.class.getSimpleName();
  private static final Set<String> supportedActions = SetUtil.with(SET_BADGE_COUNT);

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    // Starts as true so that only the parse failure branch can turn the result false.
    boolean handled = true;
    try {
      // Example: "5" sets a badge of 5. "five", an empty string or null all throw
      // NumberFormatException.
      int count = Integer.parseInt(action.getParameter());
      ShortcutBadger.applyCountOrThrow(context, count);
    } catch(NumberFormatException e) {
      Log.e(TAG, "Could not resolve badge count value from parameter: "+action.getParameter());
      handled = false;
    } catch(ShortcutBadgeException e) {
      // An unsupported launcher is not treated as a failure, so the result stays true.
      Log.d(TAG, "Launcher is not supported.");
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
