/*
 * Opens the messaging app by sending ACTION_VIEW with an "sms:" URI built from the parameter.
 * canHandle also requires Availability.canSendSMS, and checkedHandle always returns true.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.Availability;
import se.lanteno.dynapp.util.IntentUtil;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Action handler that initiates an SMS through the default SMS application.
 */
public class SMSActionHandler extends BaseActionHandler {

  public static final String SMS = "sms";
  private static final Set<String> supportedActions = SetUtil.with(SMS);

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    // Example: the parameter "12345" becomes "sms:12345". The parameter is concatenated without an
    // emptiness check.
    IntentUtil.intentAction(context, Intent.ACTION_VIEW, Uri.parse("sms:" + action.getParameter()));
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> supportedActions() {
    return supportedActions;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canHandle(Context context, String actionType) {
    boolean canHandle = supportedActions.contains(actionType) && Availability.canSendSMS(context);
    return canHandle;
  }

}
