/*
 * Asks for a code before opening locked content. newInstance stores the lock parameter, content,
 * title and extra bundle as fragment arguments, and onCreate reads them back and builds a
 * LockHandler from the lock parameter. onCreateDialog sets up the input field from that handler.
 * The OK button's onClick checks the typed code and, on a match, saves it and opens the content
 * through the handler. If the handler cannot be built, the dialog shows only an error message.
 */
package se.lanteno.dynapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;

import se.lanteno.dynapp.LockHandler;
import se.lanteno.dynapp.R;

public class LockDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = LockDialogFragment.class.getSimpleName();

    private static final String LOCK_PARAMETER = "LockParameter";

    private static final String EXTRA = "Extra";

    private String lockParameter;

    private String content;

    private String title;

    private Bundle extra;

    private EditText editText;

    private LockHandler lockHandler;

    /**
     * The values go into the arguments bundle rather than fields, so they survive recreation of
     * the fragment, when onCreate reads them again.
     */
    public static LockDialogFragment newInstance(
            String lockParameter, String content, String title, Bundle extra) {
        LockDialogFragment f = new LockDialogFragment();
        Bundle args = new Bundle();
        args.putString(LOCK_PARAMETER, lockParameter);
        args.putString("content", content);
        args.putString("title", title);
        args.putBundle(EXTRA, extra);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.lockParameter = getArguments().getString(LOCK_PARAMETER);

        this.content = getArguments().getString("content");
        this.title = getArguments().getString("title");
        this.extra = getArguments().getBundle(EXTRA);

        // On either exception lockHandler stays null, and onCreateDialog turns that into a
        // message-only dialog.
        try {
            this.lockHandler = new LockHandler(getActivity(), lockParameter);
        } catch (IOException e) {
            Log.e(TAG, "Could not read configuration", e);
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse configuration", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        AlertDialog dialog;

        // This dialog has no OK button, so onClick, which uses editText and lockHandler, is
        // reachable only after the other branch has set both.
        if (lockHandler == null) {
            builder.setMessage("Failed to read lock configuration");
            dialog = builder.create();
        } else {
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.input_dialog, null);

            editText = (EditText) dialogView.findViewById(R.id.editText);

            // The input type, hint and masking come from the handler, so the lock configuration,
            // not the layout, decides how the field behaves.
            editText.setInputType(lockHandler.getInputType());
            editText.setHint(lockHandler.getHint());

            if (lockHandler.isPassword()) {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            builder.setMessage(lockHandler.getMessage());
            // This fragment is the listener, so onClick handles only the OK button.
            builder.setPositiveButton(android.R.string.ok,this);
            builder.setView(dialogView);
            dialog = builder.create();
        }

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden first so that it does not stay up after the dialog closes.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        String pin = editText.getText().toString();

        // saveCode runs only after a successful check and before open, so the accepted code is
        // stored even if open then fails with a JSONException.
        if (lockHandler.checkCode(pin)) {
            lockHandler.saveCode(pin);
            try {
                lockHandler.open(content, title, extra);
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse aciton", e);
            }
        } else {
            // A wrong code only shows the handler's error text; the AlertDialog still closes on
            // the button press.
            Toast.makeText(getActivity(), lockHandler.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
