/*
 * Opens a mail composer for the address in the action parameter by firing a SENDTO intent on a
 * mailto URI.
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

public class EmailActionHandler extends BaseActionHandler {
    public static final String EMAIL = "email";

    private static final Set<String> supportedActions = SetUtil.with(EMAIL);

    @Override
    protected boolean checkedHandle(Context context, Action action) {
        // Reports true unconditionally once the intent has been passed to IntentUtil.
        IntentUtil.intentAction(context, Intent.ACTION_SENDTO, Uri.parse("mailto:" + action.getParameter()));
		return true;
    }

    @Override
    public Set<String> supportedActions() {
        return supportedActions;
    }

    @Override
    public boolean canHandle(Context context, String action) {
        return supportedActions.contains(action) && Availability.canSendEmail(context);
    }
}
