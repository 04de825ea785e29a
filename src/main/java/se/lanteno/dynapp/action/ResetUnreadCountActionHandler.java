/*
 * Resets an unread counter kept by UnreadCountManager; the action parameter selects the counter.
 * An empty parameter returns false and leaves every count unchanged.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.text.TextUtils;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.UnreadCountManager;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Action handler to reset unread notifications count.
 */
public class ResetUnreadCountActionHandler extends BaseActionHandler {

  public static final String RESET_UNREAD_COUNT = "reset-unread-count";
  private static final Set<String> supportedActions = SetUtil.with(RESET_UNREAD_COUNT);

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    boolean handled = false;
    if(!TextUtils.isEmpty(action.getParameter())) {
      // Uses the manager returned by getInstance, so the reset applies to whatever counts that
      // instance holds.
      UnreadCountManager.getInstance(context).resetUnreadCount(action.getParameter());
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
