package se.lanteno.dynapp.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

/**
 * Util class for the Vibrator
 *
 */
public class VibratorUtil {

    /**
     * Vibrate the phone with the specified pattern
     *
     * @param c Context
     * @param pattern Pattern to use for vibration (on, off, on, off etc)
     * @param repeat Index into the pattern at which to repeat, or -1 to not repeat.
     */
    public static void vibrate(Context c, long[] pattern, int repeat) {

        // Vibrates only when the device reports a vibrator and the VIBRATE permission is granted;
        // otherwise the call does nothing.
        Vibrator vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
        if (hasVibrator(vibrator) && hasVibratePermission(c)) {
            vibrator.vibrate(pattern, repeat);
        }
    }


    private static boolean hasVibratePermission(Context c) {
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        int res = c.checkCallingOrSelfPermission(Manifest.permission.VIBRATE);
        return (res == 0);
    }

    /**
     * Vibrator.hasVibrator exists only from Honeycomb on; on older API levels this reports false,
     * so no vibration happens there.
     */
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    private static boolean hasVibrator(Vibrator vibrator) {
        boolean has = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            has = vibrator.hasVibrator();
        }
        return has;
    }
}
