package se.lanteno.dynapp.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import se.lanteno.dynapp.DataChangeListener;

/**
 * Change receiver class which encapsulates the registration and handling of data change events.
 *
 */
public final class ChangeReceiver extends ResultReceiver {

    /**
     * The reference to receive change receiver notifications.
     */
    public static final String RECEIVER = "dynapp.changereceiver";
    /**
     * The item property mapping to attach to the return.
     */
    public static final String ITEM = "item";

    /**
     * The report sent from the service.
     */
    public static final String REPORT = "report";


    private final DataChangeListener listener;

    /**
     * Create a change receiver handler which is a broadcast receiver implementation compatible
     * handler with the intent service.
     *
     * @param handler the handler to use for the service.
     * @param listener the listener.
     */
    public ChangeReceiver(Handler handler, DataChangeListener listener) {
        super(handler);
        this.listener = listener;
    }

    /**
     * Handle the received response.
     *
     * @param resultCode the result code to which the listener can respond.
     * @param resultData the resource data, except never the data itself.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        String item = null;
        if (resultData != null) {
            // A missing bundle leaves item null, and the listener still receives the result code.
            item = resultData.getString(ITEM);
        }
        if (listener != null) {
            listener.refresh(resultCode, item);
        }
    }

    /**
     * Return a change receiver intent registration which is used to subscribe events to be notified
     * on.
     *
     * @param context the context.
     * @param localResource the resource to listen for.
     * @param listener the listener.
     * @return An intent that can be used to receive change events.
     */
    public static Intent intent(Context context, String localResource, DataChangeListener listener) {
        // The Handler binds to the calling thread's looper, so this must be called on a thread
        // with a looper, and refresh runs on that thread.
        ChangeReceiver receiver = new ChangeReceiver(new Handler(), listener);
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra(ChangeReceiver.RECEIVER, receiver);
        intent.putExtra(ChangeReceiver.ITEM, localResource);
        return intent;
    }

    /**
     * Helper that can be used by the service that parses the intent and sends the message with.
     *
     * @param report the report to put.
     * @param intent the intent.
     */
    public static void notifyReceiver(int report, Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(ChangeReceiver.RECEIVER);
        if (receiver != null) {
            Bundle bundle = new Bundle();
            // The same resource name the caller registered with is echoed back, so one listener
            // can tell its subscriptions apart.
            bundle.putString(ChangeReceiver.ITEM, intent.getStringExtra(ChangeReceiver.ITEM));
            receiver.send(report, bundle);
        }
    }
}
