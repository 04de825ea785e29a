/*
 * Shows a message in an AlertDialog whose OK button may also run a stored action. newInstance puts
 * the message and the optional action, parameter and content in the fragment arguments, which the
 * framework keeps when it re-creates the fragment. onCreateDialog reads the message back, and
 * onClick rebuilds the Action from the other three values.
 */
package se.lanteno.dynapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;

/**
 * Shows a message with an OK button. When it was created with an action (a push message shown in
 * the foreground), OK runs that action, as tapping the push notification would.
 */
public class MessageDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Bundle keys. Each value is written in newInstance and read back in onCreateDialog or
     * onClick.
     */
    private static final String MESSAGE = "message";

    private static final String ACTION = "action";

    private static final String PARAMETER = "parameter";

    private static final String CONTENT = "content";

    public static MessageDialogFragment newInstance(String message) {
        // Stores null for the action, parameter and content, so onClick finds no action and OK
        // only closes the dialog.
        return newInstance(message, null, null, null);
    }

    public static MessageDialogFragment newInstance(String message, String action, String parameter, String content) {
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putString(ACTION, action);
        args.putString(PARAMETER, parameter);
        args.putString(CONTENT, content);

        MessageDialogFragment f = new MessageDialogFragment();
        // The values live in the arguments rather than in fields, so they are still there after
        // the fragment is re-created.
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(R.string.ok, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        String action = getArguments().getString(ACTION);
        // Only the action decides whether anything runs. A null parameter or content is passed to
        // the builder as it is.
        if (action != null) {
            new Action.Builder()
                    .setAction(action)
                    .setParameter(getArguments().getString(PARAMETER))
                    .setContent(getArguments().getString(CONTENT))
                    .buildAndHandle(getActivity());
        }
    }
}
