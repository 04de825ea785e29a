package se.lanteno.dynapp.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.lanteno.dynapp.Environment;
import se.lanteno.dynapp.util.AppUtil;

/**
 * Keeps {@link Environment#INTERNET_AVAILABLE} ("true"/"false") in step with the connection.
 * Registered for CONNECTIVITY_ACTION, whose sticky broadcast sets the value on registration.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the current state instead of the intent's extras, so every broadcast stores the
        // present value.
        Environment.instance().setValue(Environment.INTERNET_AVAILABLE,
                String.valueOf(AppUtil.isConnectedToInternet(context)));
    }
}
