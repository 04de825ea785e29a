package se.lanteno.dynapp.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.UUID;

/**
 * Base class for easily handling requests to backends if raw
 * data is required.
 *
 */
public abstract class RawBackendRequestHandler extends BroadcastReceiver {

    /**
     * Random for each instance, so every handler listens on its own filter; this same value is the
     * action passed to register.
     */
    private final String tag;
    private boolean registered = false;

    public RawBackendRequestHandler() {
        this.tag = generateTag();
    }

    /**
     * Returns the filter tag that is used when this
     * RequestHandler broadcasts and listens for
     * results from a {@link se.lanteno.dynapp.RequestProcessor}.
     *
     * @return the broadcast filter tag
     */
    public String getTag() {
        return tag;
    }

    private static String generateTag() {
        return "se.lanteno.dynapp.backend-" + UUID.randomUUID();
    }

    /**
     * The registered flag turns repeated register or unregister calls into no-ops, so the receiver
     * is added at most once.
     */
    public void register(Context context) {
        if(!registered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(tag));
            registered = true;
        }
    }

    public void unregister(Context context) {
        if(registered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // An error extra takes precedence: if it is present, onFailure runs and any status code or
        // result in the intent is ignored.
        if(intent.hasExtra("se.lanteno.dynapp-error")) {
            final String msg = intent.getStringExtra("se.lanteno.dynapp-error");
            onFailure(msg);
        } else {
            // A missing status code arrives as 0 and a missing result as null, so onResult must
            // accept both.
            int statusCode = intent.getIntExtra("se.lanteno.dynapp-status_code", 0);
            byte[] result = intent.getByteArrayExtra("se.lanteno.dynapp-result");
            onResult(statusCode, result);
        }

    }

    /**
     * Callback for server results.
     *
     * @param statusCode
     * @param result
     */
    public abstract void onResult(int statusCode, byte[] result);

    /**
     * Callback for failures.
     *
     * @param msg
     */
    public abstract void onFailure(String msg);
}
