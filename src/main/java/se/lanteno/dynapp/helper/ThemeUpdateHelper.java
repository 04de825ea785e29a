/*
 * Passes "theme updated" notices between components through an in-process LocalBroadcastManager.
 * The broadcast action is the class name, so notifyThemeUpdated reaches every registered instance,
 * and each one forwards the notice to its listener. Instances track their own registration so that
 * register and unregister can be called repeatedly; callers pair createAndRegister with
 * unregister.
 */
package se.lanteno.dynapp.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class ThemeUpdateHelper extends BroadcastReceiver {

    private final static String TAG = ThemeUpdateHelper.class.getSimpleName();

    public static void notifyThemeUpdated(Context context) {
        // The fully qualified class name serves as the action string, and register uses the same
        // string in its filter.
        Intent intent = new Intent(ThemeUpdateHelper.class.getName());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.e(TAG, "Theme updated!");
    }

    /**
     * Convenience for the common case: builds an instance and registers it in one step.
     */
    public static ThemeUpdateHelper createAndRegister(
            Context context,
            ThemeUpdateListener listener) {
        ThemeUpdateHelper themeUpdateHelper = new ThemeUpdateHelper(listener);
        themeUpdateHelper.register(context);
        return themeUpdateHelper;
    }

    public interface ThemeUpdateListener {
        void themeUpdated();
    }

    private ThemeUpdateListener listener;
    /**
     * Guards against registering the same receiver twice, and against unregistering one that was
     * never registered.
     */
    private boolean registered;

    public ThemeUpdateHelper(ThemeUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener is allowed; the broadcast is then received but ignored.
        if (listener != null) {
            listener.themeUpdated();
        }
    }

    public void register(Context context) {
        if (!registered) {
            registered = true;
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    this,
                    new IntentFilter(ThemeUpdateHelper.class.getName()));
        }
    }

    public void unregister(Context context) {
        if (registered) {
            registered = false;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }
}
