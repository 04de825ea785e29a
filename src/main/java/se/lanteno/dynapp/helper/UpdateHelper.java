package se.lanteno.dynapp.helper;

import android.content.Context;
import android.os.Handler;

import se.lanteno.dynapp.SyncStart;

/**
 * Live update for debuggable builds: while started, checks for updated content now and then every
 * few seconds, so content published on the server shows up while the screen is open.
 */
public class UpdateHelper {

    /**
     * Milliseconds between checks: 10 s.
     */
    private static final long INTERVAL = 10_000;

    private final Context context;
    /**
     * A no-argument Handler binds to the looper of the creating thread, so construct this on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            SyncStart.checkNow(context);
            // Each run posts the next one, giving one check every 10 s until stop removes the
            // pending post.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public UpdateHelper(Context context) {
        this.context = context;
    }

    public void start() {
        // The first check runs at once, not after the interval.
        handler.post(check);
    }

    /**
     * Safe to call when start() was never called.
     */
    public void stop() {
        handler.removeCallbacks(check);
    }
}
