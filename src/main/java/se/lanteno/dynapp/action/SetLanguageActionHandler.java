/*
 * Switches the app language by passing the parameter to the shared Localization instance. Always
 * returns true.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.Localization;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Action handler to set the language of the application.
 */
public class SetLanguageActionHandler extends BaseActionHandler {

  public static final String SET_LANGUAGE = "set-language";
  private static final Set<String> supportedActions = SetUtil.with(SET_LANGUAGE);

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    // The parameter is passed unchecked, so null or empty values reach setLanguage unchanged.
    Localization.instance().setLanguage(action.getParameter());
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
