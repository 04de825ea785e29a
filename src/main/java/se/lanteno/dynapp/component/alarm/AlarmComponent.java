/*
 * Schedules named alarms on the main thread and cancels them, driven by action parameters parsed
 * into alarm requests. handle sends "cancel" to cancel and "set" to cancel-then-schedule, so
 * setting an id that already has a pending alarm replaces it. Each request id maps to one Handler
 * in alarms. schedule posts a SceneRunnable on that Handler, which publishes an application-scope
 * "done" event, and cancel clears every pending callback on it.
 */
package se.lanteno.dynapp.component.alarm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.BaseComponent;
import se.lanteno.dynapp.component.Component;
import se.lanteno.dynapp.component.Creator;
import se.lanteno.dynapp.component.InvalidRequestException;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.Scope;

public class AlarmComponent extends BaseComponent {

    public static final String CANCEL = "cancel";
    public static final String SET = "set";
    private static final String NAME = "alarm";
    private static final String TAG = AlarmComponent.class.getSimpleName();

    /**
     * Holds one main-looper Handler per request id, created on first use by getHandler. Entries
     * are never removed, so a later "set" for the same id reuses the same Handler.
     */
    private Map<String, Handler> alarms = new HashMap<>();

    public AlarmComponent(Context context) {
        super(context);
    }

    @Override
    public boolean handle(Context context, @NonNull Action action) {
        boolean result = false;
        Request request = null;
        try {
            request = Request.parse(action.getParameter());
        } catch (InvalidRequestException e) {
            Log.e(TAG, "Could not parse request: " + action.getParameter());
            return result;
        }
        String method = request.getMethod();
        if (CANCEL.equals(method)) {
            result = cancel(request.requestId);
        } else if (SET.equals(method)) {
            // Clears any pending alarm for the id before scheduling, so "set" never leaves two
            // runnables posted for one id.
            cancel(request.requestId);
            result = schedule(request);
        } else {
            Log.w(TAG, "Unsupported method " + method + " for request " + request);
        }
        return result;
    }

    /**
     * Returns true whenever a Handler exists for the id, including after its alarm has already
     * fired, because map entries stay.
     */
    private boolean cancel(String requestId) {
        Handler old = alarms.get(requestId);
        boolean result = false;
        if (old != null) {
            old.removeCallbacksAndMessages(null);
            result = true;
        }
        return result;
    }

    private boolean schedule(final Request request) {
        Handler scheduler = getHandler(request.requestId);
        // The body runs only if the same identified activity is still current when the delay ends.
        // Otherwise no event is published and a recurring alarm stops rescheduling itself.
        scheduler.postDelayed(new SceneRunnable(getContext()) {
            @Override
            public void runOnScene() {
                getEventBus().publish(new Event(Scope.APPLICATION,
                        "event:alarm/" + request.requestId + "/done", "done", false));
                // A recurring alarm posts itself again with the same delay. With delay 1000, for
                // example, a "done" event arrives about every second until cancelled.
                if (request.reoccurring) {
                    schedule(request);
                } else {
                    cancel(request.requestId);
                }
            }
        }, request.delay);
        return true;
    }


    @NonNull
    private Handler getHandler(String requestId) {
        Object handler = alarms.get(requestId);
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            alarms.put(requestId, (Handler) handler);
        }
        return (Handler) handler;
    }


    public static class AlarmComponentCreator implements Creator<Component> {
        @Override
        public String name() {
            return NAME;
        }

        @Override
        public Component create(Context context) {
            return new AlarmComponent(context);
        }
    }

}
