/*
 * Closes the dialog fragment shown under the tag dialog in a FragmentActivity. checkedHandle
 * returns false for any other context. The static dismissDialog lets other code close the same
 * dialog without going through an action.
 */
package se.lanteno.dynapp.action;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.util.SetUtil;

/**
 * Action handler used to close DialogFragments.
 */
public class DismissDialogActionHandler extends BaseActionHandler {

    public static final String DISMISS_DIALOG = "dismiss-dialog";
    private static final Set<String> supportedActions = SetUtil.with(DISMISS_DIALOG);

    @Override
    protected boolean checkedHandle(Context context, Action action) {
        // The instanceof check short-circuits before the cast, so contexts that are not a
        // FragmentActivity never reach dismissDialog.
        return context instanceof FragmentActivity && dismissDialog((FragmentActivity) context);
    }

    @Override
    public Set<String> supportedActions() {
        return supportedActions;
    }

    /**
     * Dismiss the dialog used, if present
     *
     * @param activity
     * @return true if a dialog was found
     */
    public static boolean dismissDialog(FragmentActivity activity) {
        Fragment dialogView = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // If the fragment under the tag is not a DialogFragment, or there is no fragment at all,
        // nothing is dismissed and the method returns false.
        if (dialogView instanceof DialogFragment) {
            ((DialogFragment) dialogView).dismiss();
            return true;
        }
        return false;
    }
}
