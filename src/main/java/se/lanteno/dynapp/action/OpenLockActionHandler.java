/*
 * Opens a lock that the action parameter describes, either directly, through an input dialog, or
 * after the system device-credential screen. checkedHandle builds a LockHandler from the
 * parameter. If the lock asks for device unlock, runs on Lollipop or newer, and the context is an
 * Activity whose keyguard counts as secure, it launches credential confirmation and stores the
 * handler and action in static fields. handleDeviceCredentialResult then opens that stored lock
 * once the result arrives. Because the fields are static, only one pending confirmation is
 * remembered at a time, and a newer request replaces an older one.
 */
package se.lanteno.dynapp.action;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.LockHandler;
import se.lanteno.dynapp.dialog.LockDialogFragment;
import se.lanteno.dynapp.util.SetUtil;
import se.lanteno.dynapp.util.UIUtil;

/**
 * Action handler that opens locks.
 */
public class OpenLockActionHandler extends BaseActionHandler {

  public static final String OPEN_LOCK = "openlock";
  private static final Set<String> supportedActions = SetUtil.with(OPEN_LOCK);
  private static final String TAG = OpenLockActionHandler.class.getSimpleName();

  /**
   * Lock waiting for the credential result. It is set only after the confirmation screen has been
   * started, and handleDeviceCredentialResult clears it.
   */
  private static LockHandler lastLockHandler;
  private static Action lastAction;
  /**
   * Request code given to startActivityForResult, so the credential screen's result comes back
   * tagged with this value.
   */
  public static final int DEVICE_CREDENTIAL_REQUEST_CODE = 18909;


  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("deprecation")
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    boolean handled = false;
    // An empty parameter means there is no lock configuration to read, so nothing happens and
    // false is returned.
    if(!TextUtils.isEmpty(action.getParameter())) {
      try {
        // Any exception from here on is caught below and logged as a bad configuration, and the
        // method returns false.
        LockHandler lockHandler = new LockHandler(context, action.getParameter());
        boolean deviceLockIsSecure = true;
        // createConfirmDeviceCredentialIntent needs API 21, so the device-unlock path is skipped
        // on older versions and they fall through to the open check or the dialog.
        boolean disableDeviceLock = lockHandler.isInputTypeUnlockdevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if(disableDeviceLock) {
          KeyguardManager km = (KeyguardManager) context.getSystemService(Activity.KEYGUARD_SERVICE);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // isDeviceSecure needs API 23; on API 21 and 22 the flag stays true and the confirm
            // intent is simply attempted.
            deviceLockIsSecure = km.isDeviceSecure();
          }
          if(context instanceof Activity && deviceLockIsSecure) {
            // The lock is opened later from handleDeviceCredentialResult
            Intent intent = km.createConfirmDeviceCredentialIntent(action.getTitle(),
                lockHandler.getMessage());
            // A null intent skips confirmation, and the code falls through to the open check and
            // the dialog below.
            if (intent != null) {
              ((Activity) context).startActivityForResult(intent, DEVICE_CREDENTIAL_REQUEST_CODE);
              // The handler and action are stored for handleDeviceCredentialResult, which needs
              // the action's content, title and extra to open the lock.
              lastLockHandler = lockHandler;
              lastAction = action;
              // Returns true although the lock is not opened yet; opening waits for the activity
              // result.
              return true;
            }
          }
        }
        // An already open lock skips the dialog, and the result of open becomes the return value.
        if (lockHandler.isOpen()) {
          return lockHandler.open(action.getContent(), action.getTitle(), action.getExtra());
        }
        LockDialogFragment lockDialogFragment = LockDialogFragment.newInstance(action.getParameter(), action.getContent(), action.getTitle(), action.getExtra());
        // The cast needs a FragmentActivity; any other context throws ClassCastException here,
        // which the catch turns into a false result.
        UIUtil.presentDialog((FragmentActivity) context, lockDialogFragment);
        handled = true;
      } catch(Exception e) {
        Log.d(TAG, "Bad lock configuration", e);
      }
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
   * Opens the stored lock only when the user confirmed (RESULT_OK) and a handler is pending.
   * Whatever the outcome, the pending handler is cleared, so a repeated call does nothing.
   */
  public static void handleDeviceCredentialResult(int resultCode, int requestCode) {
    if(resultCode == Activity.RESULT_OK && lastLockHandler != null) {
      try {
        lastLockHandler.open(lastAction.getContent(), lastAction.getTitle(), lastAction.getExtra());
      } catch(JSONException e) {
        // A JSONException from open is logged and the lock stays closed.
        Log.e(TAG, "Device Credential Confirmed but could not open unlock action");
      }
    }
    lastLockHandler = null;
  }

}
