/*
 * Reverse-geocodes one coordinate pair off the main thread and publishes the result on the event
 * bus. doInBackground asks Geocoder for at most one address and builds a JSON event from it. On
 * bad coordinates or an I/O failure it builds an error event instead. onPostExecute then publishes
 * on the main thread, sending results to "event:geocoder/<requestId>/lookup" and errors to
 * "event:geocoder/<requestId>/error".
 */
package se.lanteno.dynapp.component.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus;
import se.lanteno.dynapp.event.Scope;

public class LookupAddressTask extends AsyncTask<Void, Void, Event> {
    private static final String TAG = LookupAddressTask.class.getSimpleName();
    private final Geocoder geocoder;
    private final EventBus bus;
    private final Request request;

    private static final String LAT = "lat";
    private static final String LON = "lon";
    private static final String COUNTRY_CODE = "countrycode";
    private static final String COUNTRY_NAME = "countryname";
    private static final String FORMATTED_ADDRESS = "formattedaddress";
    public static final String TOPIC_PREFIX = "event:geocoder/";

    public LookupAddressTask(Context context, EventBus bus, Request request) {
        this.geocoder = new Geocoder(context);
        this.bus = bus;
        this.request = request;
    }

    @Override
    protected Event doInBackground(Void... params) {
        Event event;
        try {
            List<Address> addresses = geocoder.getFromLocation(request.getLat(), request.getLon(), 1);
            // When no address is found the event is null, and onPostExecute only logs it, so
            // listeners receive no event at all in that case.
            event = addresses != null && !addresses.isEmpty() ? createEvent(addresses.get(0)) : null;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Could not create address from invalid coordinates: "
                    + request.getLat() + ", " + request.getLon(), e);
            event = createErrorEvent("Invalid coordinates: " + request.getLat() + ", " + request.getLon());
        } catch (IOException e) {
            Log.e(TAG, "I/O problem occurred, network might be unavailable", e);
            // An I/O failure publishes an error event whose text is empty.
            event = createErrorEvent("");
        }
        return event;
    }


    @Override
    protected void onPostExecute(Event result) {
        if (result != null) {
            bus.publish(result);
        } else {
            Log.e(TAG, "Failed to produce event for request: " + this.request);
        }
    }

    private Event createEvent(Address address) {
        JSONObject eventJSON = new JSONObject();
        Event event;
        try {
            eventJSON.put(LAT, request.getLat());
            eventJSON.put(LON, request.getLon());
            eventJSON.put(COUNTRY_CODE, address.getCountryCode());
            eventJSON.put(COUNTRY_NAME, address.getCountryName());

            int index = 0;
            StringBuilder line = new StringBuilder();
            while (index <= address.getMaxAddressLineIndex()) {
                line.append(address.getAddressLine(index++));
                if (index <= address.getMaxAddressLineIndex()) {
                    line.append(", ");
                }
            }
            eventJSON.put(FORMATTED_ADDRESS, line.toString());
            event = new Event(Scope.APPLICATION, TOPIC_PREFIX + request.requestId + "/lookup", eventJSON.toString(), true);
        } catch (JSONException e) {
            Log.e(TAG, "Could not create event from address", e);
            event = createErrorEvent("Invalid address");
        }

        return event;
    }

    private Event createErrorEvent(String text) {
        return new Event(Scope.APPLICATION, TOPIC_PREFIX + request.requestId + "/error", text, true);
    }

}
