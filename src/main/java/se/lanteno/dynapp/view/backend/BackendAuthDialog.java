/*
 * Collects a domain, username and password for one realm and hands them to a BackendAuthListener.
 * newInstance puts the realm in the arguments bundle and the listener in a field. onCreateDialog
 * reads the realm back and pre-fills the domain and username from the listener, locking the domain
 * field when a value is known. OK and the keyboard's done action both go through
 * authorizationDone, which sends the entered values with the realm and dismisses. Cancel or back
 * reaches onCancel, which sends all nulls, and the handler treats that as no credential.
 */
package se.lanteno.dynapp.view.backend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import se.lanteno.dynapp.R;

public class BackendAuthDialog extends DialogFragment implements TextView.OnEditorActionListener {
  BackendAuthListener backendAuthListener;
  EditText domainEditText;
  EditText usernameEditText;
  EditText passwordEditText;
  ImageView domainLockStatus;
  public static final String REALM = "realm";
  String realm;

  /**
   * A null realm leaves the key out of the bundle, so the realm read later is null and
   * BackendAuthHandler discards whatever the user enters.
   */
  public static BackendAuthDialog newInstance(BackendAuthListener listener, String string) {
    BackendAuthDialog frag = new BackendAuthDialog();
    frag.setListener(listener);
    Bundle args = new Bundle();
    if (string != null) {
      args.putString(REALM, string);
    }
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onCreate(Bundle saveInstanceState) {
    super.onCreate(saveInstanceState);

    // Retained so the listener reference, which is not in the arguments bundle, survives
    // configuration changes; after the process was killed, the dialog asks the handler that the
    // app's callers give.
    setRetainInstance(true);
    if (backendAuthListener == null) {
      backendAuthListener = BackendAuthHandler.getInstance(getActivity());
    }

  }

  /**
   * Empty fields yield empty strings, not null, so a confirmed dialog always stores a credential
   * when it has a realm.
   */
  private void authorizationDone() {

    String domain = domainEditText.getText().toString();
    String username = usernameEditText.getText().toString();
    String password = passwordEditText.getText().toString();

    backendAuthListener.sendingCredential(domain, username, password, realm);

    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is hidden before dismiss while the dialog's window and its token are still
    // attached.
    imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

    dismiss();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.authorization);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        authorizationDone();
      }
    });

    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Cancelling the dialog triggers the fragment's onCancel, so this button and the back key
        // both report a cancellation the same way.
        BackendAuthDialog.this.getDialog().cancel();
      }
    });

    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View v = inflater.inflate(R.layout.backend_auth, null);
    domainEditText = (EditText) v.findViewById(R.id.domain);
    usernameEditText = (EditText) v.findViewById(R.id.username);
    passwordEditText = (EditText) v.findViewById(R.id.password);
    domainLockStatus = (ImageView) v.findViewById(R.id.domainLockStatus);

    Bundle args = getArguments();
    // Read here rather than in onCreate; onCreateDialog is where the field is first needed.
    realm = args.getString(REALM);

    // BackendAuthHandler returns "" when nothing is stored for the realm.
    String domain = backendAuthListener.getDomain(realm);
    // If real domain value, lock the domain field in locked mode
    if (!TextUtils.isEmpty(domain)) {
      domainEditText.setText(backendAuthListener.getDomain(realm));
      domainEditText.setEnabled(false);
      domainLockStatus.setImageResource(R.drawable.ic_lock_black);
    }

    usernameEditText.setText(backendAuthListener.getUsername(realm));

    // Lets the user unlock a pre-filled domain to change it, or lock it again; the icon always
    // follows the enabled state.
    domainLockStatus.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (domainEditText.isEnabled()) {
          domainEditText.setEnabled(false);
          domainLockStatus.setImageResource(R.drawable.ic_lock_black);
        } else {
          domainEditText.setEnabled(true);
          domainLockStatus.setImageResource(R.drawable.ic_lock_open_black);
        }
      }
    });

    builder.setView(v);

    Dialog dialog = builder.create();
    // Opens the keyboard together with the dialog so the user can type straight away.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // A null realm is the cancel signal, so BackendAuthHandler stores nothing.
    backendAuthListener.sendingCredential(null, null, null, null);

    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;
    // Only the done action submits; any other action returns false and keeps the default editor
    // behaviour.
    if (EditorInfo.IME_ACTION_DONE == actionId) {
      authorizationDone();
      handled = true;
    }
    return handled;
  }

  private void setListener(BackendAuthListener backendAuthListener) {
    this.backendAuthListener = backendAuthListener;
  }

}
