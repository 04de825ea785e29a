/*
 * Remembers which groups the user has confirmed, using one process-wide instance that loads all
 * entries of one SharedPreferences file on first use and then answers from that in-memory map.
 * confirm updates the map at once and persists the group as true, so isConfirmed sees it
 * immediately, even before the write completes.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;

public class ConfirmManager {
    public static final String CONFIRMED_GROUPS_PREFERENCE = "confirmed_groups_preference";
    private static ConfirmManager instance;
    private final Map<String, Object> confirmed_groups;
    private final Context context;

    private ConfirmManager(Context context) {
        // The application context is kept so the shared instance holds no activity. The Context
        // passed to later getInstance calls is ignored once the instance exists.
        this.context = context.getApplicationContext();
        SharedPreferences confirmed_groups = context.getSharedPreferences(CONFIRMED_GROUPS_PREFERENCE, 0);
        @SuppressWarnings("unchecked")
        Map<String,Object> prefs = (Map<String, Object>) confirmed_groups.getAll();
        this.confirmed_groups = prefs;
    }
    private synchronized static ConfirmManager getInstance(Context context) {
        if(ConfirmManager.instance == null) {
            ConfirmManager.instance = new ConfirmManager(context);
        }
        return ConfirmManager.instance;
    }

    public static boolean isConfirmed(Context context, String group) {
        return ConfirmManager
                .getInstance(context)
                .isConfirmed(group);
    }
    private boolean isConfirmed(String group) {
        // Any stored value counts as confirmed, even false; only an absent key means unconfirmed.
        return confirmed_groups.get(group) != null;
    }

    public static void confirm(Context context, String group) {
        ConfirmManager
                .getInstance(context)
                .confirm(group);
    }

    private void confirm(String group) {
        confirmed_groups.put(group, Boolean.TRUE);
        SharedPreferences confirmed_groups = context.getSharedPreferences(CONFIRMED_GROUPS_PREFERENCE, 0);
        SharedPreferences.Editor editor = confirmed_groups.edit().putBoolean(group, true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
