/*
 * Shows a MessageDialogFragment built from the parameter, through the support fragment manager of
 * a FragmentActivity. Any other context logs a warning and returns false.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.dialog.MessageDialogFragment;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Action that shows a dialog
 */
public class ShowDialogActionHandler extends BaseActionHandler {

  public static final String SHOW_DIALOG = "show-dialog";
  /**
   * Fragment tag for the dialog, so the fragment manager can find it with findFragmentByTag.
   */
  public static final String MESSAGE_DIALOG = "messageDialog";

  private static final String TAG = ShowDialogActionHandler.class.getSimpleName();
  private static final Set<String> supportedActions = SetUtil.with(SHOW_DIALOG);

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    boolean handled = false;
    if(context instanceof FragmentActivity) {
      MessageDialogFragment dialog = MessageDialogFragment.newInstance(action.getParameter());
      dialog.show(((FragmentActivity) context).getSupportFragmentManager(), MESSAGE_DIALOG);
      handled = true;
    } else {
      Log.w(TAG, "Dialogs requires context to be instance of FragmentActivity");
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
