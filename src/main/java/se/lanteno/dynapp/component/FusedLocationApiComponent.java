/*
 * Location component that keeps active location requests in a map by request id and drives a
 * location API client from that map. START stores a request and calls startIfNeeded, which
 * connects the client and, once connected, subscribes to high-accuracy updates. Each update is
 * sent to every stored request; fulfilled ones are removed and stopped, and when none are left
 * unfulfilled the subscription is removed and the client disconnected. isRunning records that
 * updates are subscribed, so repeated starts do not subscribe again.
 */
package se.lanteno.dynapp.component;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.location.Request;

public class FusedLocationApiComponent extends BaseComponent implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = FusedLocationApiComponent.class.getSimpleName();

    public static final String NAME = "location";
    /**
     * Updates are requested every 2000 ms but may be delivered as often as every 100 ms.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 2000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 100;

    private final GoogleApiClient client;
    private final Map<String, Request> currentRequests = new HashMap<String, Request>();
    private LocationRequest request;
    /**
     * Set when updates are subscribed, cleared when a stop check finds no unfulfilled request.
     */
    private boolean isRunning;

    public FusedLocationApiComponent(Context context) {
        super(context);

        client = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        createLocationRequest();
    }

    /**
     * The connect call in startIfNeeded returns before the connection exists, so subscribing is
     * retried here once the client is connected.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startIfNeeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
        // Asks the client to reconnect; the stored requests are kept.
        client.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

        // Every stored request gets an error carrying the error code before the stop check runs.
        for(Request r : currentRequests.values()) {
            r.error(getEventBus(), connectionResult.getErrorCode() + " Connection failed.");
        }
        stopIfNeeded();
    }

    public boolean handle(Context context, Action action) {
        Request r;
        try {
            // The action parameter is parsed into a command and request id; a malformed parameter
            // returns false.
            r = Request.parse(action.getParameter());
        } catch (InvalidRequestException e) {
            Log.e(TAG, "Could not handle action", e);
            return false;
        }

        switch (r.command) {
            case START :
                // A START whose id is already stored takes the old request through replace and
                // then overwrites that map entry.
                Request oldR = currentRequests.get(r.requestId);
                if(oldR != null) {
                    r.replace(oldR);
                }
                currentRequests.put(r.requestId, r);
                r.start(getEventBus());
                startIfNeeded();

                break;
            case STOP :
                // Drops the stored entry for this id, calls stop on the parsed request, then
                // checks whether updates are still needed.
                currentRequests.remove(r.requestId);
                r.stop(getEventBus());
                stopIfNeeded();
                break;
            default :
                Log.w(TAG, "Unexpected request " + r);
                return false;
        }
        return true;
    }

    /**
     * Removes and stops each fulfilled request through the iterator, which avoids a concurrent
     * modification error. If no unfulfilled request is left, updates are removed while connected,
     * isRunning is cleared, and the client disconnects.
     */
    private void stopIfNeeded() {
        boolean isValidRequest = false;
        Iterator<Request> it = currentRequests.values().iterator();
        while (it.hasNext()) {
            Request r = it.next();
            if(r.isFulfilled()) {
                Log.d(TAG, "Fulfilled: " + r);
                it.remove();
                r.stop(getEventBus());
            } else {
                isValidRequest = true;
            }
        }

        if(!isValidRequest) {
            Log.d(TAG, "Stopping location updates");
            if(client.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
            }
            isRunning = false;
        }

        // The client is disconnected once no request is pending; the next start reconnects.
        if(!isValidRequest && client.isConnected()) {
            Log.d(TAG, "Disconnecting");
            client.disconnect();
        }
    }

    /**
     * Already subscribed does nothing; connected subscribes only if some request is still
     * unfulfilled; not connected starts a connection and leaves the rest to onConnected.
     */
    private void startIfNeeded() {
        if(isRunning) {
            Log.d(TAG, "Already started");
        } else if(client.isConnected()) {
            boolean isValidRequest = false;
            for(Request r : currentRequests.values()){
                if(r.isFulfilled()) {
                    continue;
                }
                isValidRequest = true;
                break;
            }

            if(!isValidRequest) {
                Log.d(TAG, "No valid request");
                return;
            }

            Log.d(TAG, "Starting to request location updates");
            isRunning = true;
            LocationServices.FusedLocationApi.requestLocationUpdates(client, request, this);
        } else {
            client.connect();
            Log.d(TAG, "Connecting - waiting");
        }
    }

    protected void createLocationRequest() {
        request = new LocationRequest()
                .setInterval(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Every stored request responds to the same location, so one fix can fulfil several, which
     * stopIfNeeded then prunes.
     */
    private synchronized void publish(Location location) {
        Log.d(TAG, "Publishing location: " + location + " to " + currentRequests.size() + " requests");
        for(Request request : currentRequests.values()) {
            request.respond(getEventBus(), location);
        }
        stopIfNeeded();
    }

    @Override
    public void onLocationChanged(Location location) {
        publish(location);
    }

    /**
     * Registers this component under the name "location", reached through actions such as
     * "system-component-location".
     */
    public static class FusedLocationApiComponentCreator implements Creator<Component> {
        @Override
        public String name() {
            return NAME;
        }

        @Override
        public Component create(Context context) {
            return new FusedLocationApiComponent(context);
        }
    }
}
