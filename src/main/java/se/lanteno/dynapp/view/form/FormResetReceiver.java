/*
 * Broadcast receiver that tells a FormResetListener to reset the form named by its key. Instances
 * must come from createReceiver, since only it sets the application context that register and
 * unregister use. The synchronized registered flag turns repeated register or unregister calls
 * into no-ops.
 */
package se.lanteno.dynapp.view.form;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class FormResetReceiver extends BroadcastReceiver {

    private boolean registered = false;
    private FormResetListener listener;
    private Context context;
    private String key;

    public FormResetReceiver() {
    }

    public void setListener(FormResetListener listener) {
        this.listener = listener;
    }

    public static FormResetReceiver createReceiver(Context context, String key) {
        FormResetReceiver formResetReceiver = new FormResetReceiver();
        formResetReceiver.context = context.getApplicationContext();
        formResetReceiver.key = key;
        return formResetReceiver;
    }

    public synchronized void register() {
        if (!registered) {
            // Listens for two actions, the class name plus "-" plus key and the class name plus
            // "-ALL", so a broadcast to either one resets this form.
            IntentFilter intentFilter = new IntentFilter(FormResetReceiver.class.getName() + "-" + key);
            intentFilter.addAction(FormResetReceiver.class.getName() + "-" + "ALL");
            context.registerReceiver(this, intentFilter);
            registered = true;
        }
    }

    public synchronized void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onFormReset(key);
        }
    }

    public interface FormResetListener {

        void onFormReset(String key);
    }

}
