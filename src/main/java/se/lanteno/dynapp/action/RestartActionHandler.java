/*
 * Restarts the application by starting its own launch intent with flags that clear the current
 * task. restart is static so it can be called without an action, and checkedHandle just delegates
 * to it and returns true.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Action handler that restarts the application.
 */
public class RestartActionHandler extends BaseActionHandler {

  public static final String RESTART = "restart";
  private static final Set<String> supportedActions = SetUtil.with(RESTART);

  /**
   * Restarts the application.
   * @param context the current context
   */
  public static void restart(Context context) {
    // The restart target is the package's launcher activity, as resolved by the package manager.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // CLEAR_TASK removes the activities already in the task, so the app starts fresh instead of
    // returning to the screen that was showing.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    // The extra category lets the started activity tell a reload apart from a normal launch by
    // checking the intent's categories.
    intent.addCategory("se.lanteno.dynapp.category.RELOAD");
    context.startActivity(intent);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    restart(context);
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> supportedActions() {
    return supportedActions;
  }

}
