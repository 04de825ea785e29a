/*
 * Handles both back and dismiss-view by finishing the current activity, so the two names behave
 * identically.
 */
package se.lanteno.dynapp.action;

import android.app.Activity;
import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Handler for the back action that takes the user back in the app
 */
public class BackActionHandler extends BaseActionHandler {

    public static final String BACK = "back";
    public static final String DISMISS_VIEW = "dismiss-view";

    private static final Set<String> supportedActions = SetUtil.with(BACK, DISMISS_VIEW);

    @Override
    protected boolean checkedHandle(Context context, Action action) {
        boolean handled = false;
        // Only an Activity context can be finished; any other context leaves the action unhandled
        // and returns false.
        if (context instanceof Activity) {
            ((Activity) context).finish();
            handled = true;
        }
        return handled;
    }

    @Override
    public Set<String> supportedActions() {
        return supportedActions;
    }
}
