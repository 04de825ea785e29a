/*
 * Shares one GPS listener among several location requests, keyed by request id. handle adds or
 * replaces a request on START and removes it on STOP. startIfNeeded registers for updates while
 * some request is still unfulfilled. publish hands each fix to every request, then stopIfNeeded
 * drops the fulfilled ones and unregisters when none remain. isRunning records whether the
 * listener is registered, and the start, stop and publish methods synchronize on the component.
 */
package se.lanteno.dynapp.component.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.BaseComponent;
import se.lanteno.dynapp.component.Component;
import se.lanteno.dynapp.component.Creator;
import se.lanteno.dynapp.component.InvalidRequestException;

public final class LocationComponent extends BaseComponent implements LocationListener {

    public static final String NAME = "location";
    private static final String TAG = LocationComponent.class.getSimpleName();

    public static final int DEFAULT_INTERVAL = 100; // milliseconds
    public final static int MIN_DISTANCE = 1; // meters

    /**
     * All current requests, keyed by request id.
     */
    private final Map<String, Request> currentRequests = new HashMap<>();
    private final LocationManager locationManager;

    /**
     * Indicates if the listener is currently active or not.
     */
    private boolean isRunning;

    private LocationComponent(Context context) {
        super(context);
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }


    @Override
    public boolean handle(Context context, Action action) {
        boolean result = true;

        Request request = null;
        try {
            request = Request.parse(action.getParameter());
        } catch (InvalidRequestException e) {
            Log.e(TAG, "Could not handle action", e);
            return false;
        }

        switch (request.command) {
            case START:
                Request old = currentRequests.get(request.requestId);
                // Carries the previous response count over, so restarting an id that has a limit
                // keeps counting toward that limit instead of starting from zero.
                if (old != null)
                    request.replace(old);
                currentRequests.put(request.requestId, request);
                request.start(getEventBus());
                startIfNeeded();

                break;

            case STOP:
                // The removed request gets no "finished" status event; stopIfNeeded announces only
                // requests that reach their limit.
                currentRequests.remove(request.requestId);
                stopIfNeeded();
                break;
            default:
                result = false;
                Log.w(TAG, "Unexpected request " + request);
        }
        return result;
    }


    /**
     * Removes every fulfilled request and publishes its "finished" status. It unregisters the
     * listener when no unfulfilled request is left, which includes an empty map.
     */
    private synchronized void stopIfNeeded() {
        boolean keepRunning = false;
        Iterator<Request> iterator = currentRequests.values().iterator();
        while (iterator.hasNext()) {
            Request request = iterator.next();
            if (request.isFulfilled()) {
                Log.d(TAG, "Fulfilled: " + request);
                iterator.remove();
                request.stop(getEventBus());
            } else {
                keepRunning = true;
            }
        }

        if (!keepRunning) {
            Log.d(TAG, "Stopping location updates");
            locationManager.removeUpdates(this);
            isRunning = false;
        }
    }

    private synchronized void startIfNeeded() {
        // Skips registration when already running, so repeated START actions do not register the
        // listener twice.
        if (!isRunning) {
            boolean foundRunningRequest = false;
            for (Request request : currentRequests.values()) {
                if (!request.isFulfilled()) {
                    foundRunningRequest = true;
                    break;
                }
            }
            if (foundRunningRequest) {
                Log.d(TAG, "Starting to request location updates");
                isRunning = true;
                // Asks for GPS updates at most every 100 ms and only after a move of at least 1 m.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, DEFAULT_INTERVAL, MIN_DISTANCE, this);
            } else {
                Log.d(TAG, "No valid request");
            }
        } else {
            Log.d(TAG, "Already started");
        }
    }


    private synchronized void publish(Location location) {
        Log.d(TAG, "Publishing location: " + location + " to " + currentRequests.size() + " requests");
        for (Request request : currentRequests.values()) {
            // Every request counts the fix, even one that fails its accuracy filter; stopIfNeeded
            // then prunes the requests that reached their limit.
            request.respond(getEventBus(), location);
        }
        stopIfNeeded();
    }


    @Override
    public void onLocationChanged(Location location) {
        publish(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }


    public static class LocationComponentCreator implements Creator<Component> {
        @Override
        public String name() {
            return NAME;
        }

        @Override
        public Component create(Context context) {
            return new LocationComponent(context);
        }
    }
}
