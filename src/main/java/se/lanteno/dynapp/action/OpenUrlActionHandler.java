/*
 * Opens the action parameter as a URI with ACTION_VIEW, with the same behaviour for both the
 * "openurl" and "web" action types. canHandle also requires Availability.canOpenWeb, so these
 * types are declined when that check fails.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.Availability;
import se.lanteno.dynapp.util.IntentUtil;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Action handler that opens a page in the webbrowser.
 */
public class OpenUrlActionHandler extends BaseActionHandler {

  public static final String OPEN_URL = "openurl";
  public static final String WEB = "web";
  /**
   * Both type names route to the same handler, so either can be used in action definitions.
   */
  private static final Set<String> supportedActions = SetUtil.with(OPEN_URL, WEB);

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    boolean handled = false;
    // An empty parameter launches nothing and returns false, so no empty URI is parsed.
    if(!TextUtils.isEmpty(action.getParameter())) {
      IntentUtil.intentAction(context, Intent.ACTION_VIEW, Uri.parse(action.getParameter()));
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

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canHandle(Context context, String actionType) {
    boolean canHandle = supportedActions.contains(actionType) && Availability.canOpenWeb(context);
    return canHandle;
  }

}
