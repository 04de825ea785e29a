/*
 * Shows an indeterminate progress dialog. newInstance stores the message in the fragment
 * arguments, and onCreateDialog reads it back, so the message survives re-creation of the
 * fragment.
 */
package se.lanteno.dynapp.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate progress dialog with a message. Its callers find it by tag and dismiss it.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String MESSAGE = "message";

    public static ProgressDialogFragment newInstance(String message) {
        Bundle args = new Bundle();
        args.putString(MESSAGE, message);

        ProgressDialogFragment f = new ProgressDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString(MESSAGE));
        // Indeterminate means no progress value is tracked. The spinner turns until the dialog is
        // dismissed.
        dialog.setIndeterminate(true);
        return dialog;
    }
}
