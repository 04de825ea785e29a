/*
 * Parses a geocoder action URI into a command and, for lookups, the coordinates, then starts the
 * matching background task. The command comes from the URI's last path segment. A lookup without
 * both lat and lon fails parsing, while an unknown command still builds a request, which handle
 * only logs.
 */
package se.lanteno.dynapp.component.geocoder;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import se.lanteno.dynapp.component.BaseRequest;
import se.lanteno.dynapp.component.InvalidRequestException;
import se.lanteno.dynapp.event.EventBus;

public class Request extends BaseRequest {
    private static final String TAG = Request.class.getSimpleName();
    private Double lat;
    private Double lon;
    private final Command command;

    public static Request parse(String request) throws InvalidRequestException{
        if (TextUtils.isEmpty(request)) {
            throw new InvalidRequestException("Request is empty");
        }
        return new Request(Uri.parse(request));
    }

    protected Request(Uri request) throws InvalidRequestException{
        super(request);

        this.command = Command.parse(request.getLastPathSegment());

        switch (this.command) {
            case LOOKUP:
                lat = getDoubleParameter("lat");
                lon = getDoubleParameter("lon");
                // Ensures every LOOKUP request has both coordinates, so LookupAddressTask can read
                // them without null checks.
                if (lat == null || lon == null ) {
                    throw new InvalidRequestException("Invalid request " + lat + "," + lon);
                }
                break;
            default:
                Log.w(TAG, "Unknown command " + request);
        }
    }

    public void handle(Context context, EventBus eventBus) {
        switch (this.command) {
            case LOOKUP:
                LookupAddressTask task = new LookupAddressTask(context, eventBus, this);
                // Starts the AsyncTask; its result arrives later as an event on the bus, not as a
                // return value.
                task.execute();
                break;
            default:
                Log.w(TAG, "Unhandled request: " + this);
        }
    }

    public Command getCommand() {
        return command;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }
}
