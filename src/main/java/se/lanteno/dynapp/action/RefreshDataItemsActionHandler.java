/*
 * Refreshes the data in the current screen by running RefreshHelper on the activity, passing the
 * action parameter. It needs a FragmentActivity context and returns false for any other context.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.RefreshHelper;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Action handler for refreshing all listviews in the current view
 */
public class RefreshDataItemsActionHandler extends BaseActionHandler {

  public static final String REFRESH_DATA_ITEMS = "refresh-data-items";
  private static final Set<String> supportedActions = SetUtil.with(REFRESH_DATA_ITEMS);

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    boolean handled = false;
    if(context instanceof FragmentActivity) {
      // The parameter is passed as is, so null or empty values reach RefreshHelper unchanged.
      new RefreshHelper((FragmentActivity) context, action.getParameter()).refresh();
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
