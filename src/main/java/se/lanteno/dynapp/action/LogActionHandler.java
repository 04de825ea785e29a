/*
 * Accepts the log action and does nothing with it.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.SetUtil;

public class LogActionHandler extends BaseActionHandler {
    public static final String LOG = "log";

    private static final Set<String> supportedActions = SetUtil.with(LOG);

    @Override
    protected boolean checkedHandle(Context context, Action action) {
        // Returning true makes a log action count as handled even though it has no side effect.
        return true;
    }

    @Override
    public Set<String> supportedActions() {
        return supportedActions;
    }
}
