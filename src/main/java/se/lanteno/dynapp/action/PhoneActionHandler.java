/*
 * Opens the dialer with the action parameter as a tel: number; ACTION_DIAL fills in the number
 * without placing the call. canHandle also requires Availability.canMakePhoneCall, and
 * checkedHandle always returns true.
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
 * Action handler that initiates a phone call.
 */
public class PhoneActionHandler extends BaseActionHandler {

  public static final String PHONE = "phone";
  private static final Set<String> supportedActions = SetUtil.with(PHONE);

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    // Example: the parameter "12345" becomes "tel:12345". The parameter is concatenated without an
    // emptiness check.
    IntentUtil.intentAction(context, Intent.ACTION_DIAL, Uri.parse("tel:" + action.getParameter()));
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
    boolean canHandle = supportedActions.contains(actionType) && Availability.canMakePhoneCall(context);
    return canHandle;
  }

}
