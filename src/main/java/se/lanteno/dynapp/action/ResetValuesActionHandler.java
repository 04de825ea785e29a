/*
 * Clears saved form values in FormCache and then broadcasts an intent so that form views listening
 * for it can reset. With a parameter, only that key's values are deleted and the broadcast action
 * is FormResetReceiver's class name plus "-" plus the parameter. Without one, the whole cache is
 * cleared and the suffix is "-ALL". Always returns true.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.SetUtil;
import se.lanteno.dynapp.view.form.FormCache;
import se.lanteno.dynapp.view.form.FormResetReceiver;

/**
 * Action handler for resetting the values on all views or all views of a given table.
 */
public class ResetValuesActionHandler extends BaseActionHandler {

  public static final String RESET_VALUES = "reset-values";
  private static final Set<String> supportedActions = SetUtil.with(RESET_VALUES);

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    if(!TextUtils.isEmpty(action.getParameter())) {
      FormCache.deleteValues(context, action.getParameter());
      // Example: the parameter "orders" gives the action
      // "se.lanteno.dynapp.view.form.FormResetReceiver-orders". The cache is updated before the
      // broadcast, so receivers that read it on receipt see the cleared values.
      context.sendBroadcast(new Intent(FormResetReceiver.class.getName()+"-"+action.getParameter()));
    } else {
      FormCache.clearFormCache(context);
      context.sendBroadcast(new Intent(FormResetReceiver.class.getName()+"-ALL"));
    }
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
