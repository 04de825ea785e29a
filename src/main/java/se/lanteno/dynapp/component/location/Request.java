/*
 * Holds one location subscription: its command, accuracy threshold and response limit, with events
 * published under "event:location/<requestId>". Status events report "active" on start and
 * "finished" on stop, accepted fixes go to "/last" as JSON, and error publishes free text to
 * "/error". LocationComponent feeds every fix through respond and asks isFulfilled whether the
 * request can be dropped.
 */
package se.lanteno.dynapp.component.location;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.binder.DateFormatHelper;
import se.lanteno.dynapp.component.BaseRequest;
import se.lanteno.dynapp.component.InvalidRequestException;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBus;
import se.lanteno.dynapp.event.Scope;

public class Request extends BaseRequest {

    public static final String ACCURACY = "accuracy";
    public static final String ALTITUDE = "altitude";
    public static final String BEARING = "bearing";
    public static final String SPEED = "speed";
    public static final String TIME = "time";
    public static final String LAT = "lat";
    public static final String LON = "lon";
    // keys within "speed"
    public static final String METER_PER_SECOND = "meterpersecond";
    public static final String KILOMETER_PER_HOUR = "kilometerperhour";
    public static final String MILES_PER_HOUR = "milesperhour";
    public static final String LOCATION_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * A limit of 0, which is also the default, means no limit, so isFulfilled stays false forever.
     */
    private static final int DEFAULT_LIMIT = 0;
    private static final int DEFAULT_ACCURACY = 100; // meters
    private static final String TAG = Request.class.getSimpleName();

    public static final String LIMIT = "limit";
    public final Command command;
    public final int accuracy;
    public final int limit;
    /**
     * Counts every fix passed to respond, whether accepted or not; replace copies it from an
     * earlier request with the same id.
     */
    public int responseCount = 0;
    private final String baseTopic;

    public Request(Uri request) {
        super(request);
        this.command = Command.parse(request.getLastPathSegment());
        this.accuracy = getIntParameter(ACCURACY, DEFAULT_ACCURACY);
        this.limit = getIntParameter(LIMIT, DEFAULT_LIMIT);
        this.baseTopic = "event:location/" + requestId;
    }

    public static Request parse(String request) throws InvalidRequestException {
        if (TextUtils.isEmpty(request)) {
            throw new InvalidRequestException("Request is empty");
        }
        return new Request(Uri.parse(request));
    }

    public void replace(Request old) {
        this.responseCount = old.responseCount;
    }

    public void respond(EventBus bus, Location location) {
        // The count rises before the accuracy check, so with limit 3 the request is fulfilled
        // after three fixes even if none of them was published.
        responseCount++;
        if (fitsCriteria(location)) {
            bus.publish(new Event(Scope.APPLICATION, baseTopic + "/last", eventValue(location), true));
        }
    }

    private boolean fitsCriteria(Location location) {
        // Compares strictly with the threshold in meters. With the default of 100, a fix reporting
        // accuracy 100.0 is dropped and one reporting 99.9 is published.
        return location.getAccuracy() < accuracy;
    }

    public boolean isFulfilled() {
        return limit != DEFAULT_LIMIT && responseCount >= limit;
    }


    private static String eventValue(Location location) {
        JSONObject root = new JSONObject();
        try {
            // Coordinates, accuracy, bearing and altitude are stored as strings, while the speed
            // values below stay numeric.
            root.put(LAT, "" + location.getLatitude());
            root.put(LON, "" + location.getLongitude());
            root.put(ACCURACY, "" + location.getAccuracy());
            root.put(BEARING, "" + location.getBearing());
            root.put(ALTITUDE, "" + location.getAltitude());
            JSONObject speed = new JSONObject();
            speed.put(METER_PER_SECOND, location.getSpeed());
            // Converts meters per second, so 10 m/s gives 36 km/h and 22.3694 mph.
            speed.put(KILOMETER_PER_HOUR, location.getSpeed() * 3.6);
            speed.put(MILES_PER_HOUR, location.getSpeed() * 2.23694);
            root.put(SPEED, speed);
            root.put(TIME, DateFormatHelper.getDateFormatter(LOCATION_TIMESTAMP_FORMAT).format(new Date(location.getTime())));
        } catch (JSONException e) {
            // On failure the partly filled object is still returned, and respond publishes it.
            Log.e(TAG, "Could not create event");
        }
        return root.toString();
    }

    @Override
    public String toString() {
        return request.toString();
    }

    public void start(EventBus eventBus) {
        eventBus.publish(new Event(Scope.APPLICATION, baseTopic + "/" + "status", "active",  true));
    }

    public void stop(EventBus eventBus) {
        eventBus.publish(new Event(Scope.APPLICATION, baseTopic + "/" + "status", "finished",  true));
    }

    public void error(EventBus eventBus, String error) {
        eventBus.publish(new Event(Scope.APPLICATION, baseTopic + "/" + "error", error,  true));
    }

}
