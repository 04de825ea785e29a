/*
 * Singleton that turns activity resume and pause calls into sticky application-state events,
 * delaying the background event by a second so that a pause quickly followed by a resume publishes
 * nothing. The pending handler doubles as the flag that a pause is in progress.
 */
package se.lanteno.dynapp.event;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ForegroundDetector {
    public static final String TOPIC = "event:application/state";

    public static final String FOREGROUND = "foreground";
    public static final String BACKGROUND = "background";

    private static final int BACKGROUND_TIMEOUT_MILLIS = 1000;

    private static final String TAG = ForegroundDetector.class.getSimpleName();

    private static final ForegroundDetector INSTANCE = new ForegroundDetector();

    public static ForegroundDetector getInstance() {
        return INSTANCE;
    }

    private Handler handler;

    private ForegroundDetector() {
    }

    public void onResume(final EventBus eventBus) {
        // A non-null handler means a pause happened within the timeout, so the pending background
        // event is cancelled and foreground is not republished.
        if (handler != null) {
            // False foreground detected

            handler.removeCallbacksAndMessages(null);
            handler = null;
        } else {
            eventBus.publish(new Event(Scope.APPLICATION, TOPIC, FOREGROUND, true));

            Log.d(TAG, "Entered foreground");
        }
    }

    public void onPause(final EventBus eventBus) {
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                eventBus.publish(new Event(Scope.APPLICATION, TOPIC, BACKGROUND, true));

                handler = null;

                Log.d(TAG, "Entered background");
            }
        }, BACKGROUND_TIMEOUT_MILLIS);
    }
}
