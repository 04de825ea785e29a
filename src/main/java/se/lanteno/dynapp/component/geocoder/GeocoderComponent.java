/*
 * Turns a geocoder action parameter into a request and lets that request run itself with this
 * component's context and event bus.
 */
package se.lanteno.dynapp.component.geocoder;

import android.content.Context;
import android.util.Log;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.BaseComponent;
import se.lanteno.dynapp.component.Component;
import se.lanteno.dynapp.component.Creator;
import se.lanteno.dynapp.component.InvalidRequestException;

public class GeocoderComponent extends BaseComponent {
    private static final String TAG = GeocoderComponent.class.getSimpleName();

    public static final String NAME = "geocoder";

    public GeocoderComponent(Context context) {
        super(context);
    }

    @Override
    public boolean handle(Context context, Action action) {
        boolean result = false;
        try {
            Request request = Request.parse(action.getParameter());
            request.handle(getContext(), getEventBus());
            // True only means parsing succeeded and the request was dispatched. An unknown command
            // or a failed lookup still returns true, and the outcome is reported through events or
            // logs instead.
            result = true;
        } catch (InvalidRequestException e) {
            Log.e(TAG, "Could not handle action", e);
        }
        return result;
    }

    public static class GeocodingComponentCreator implements Creator<Component> {
        @Override
        public String name() {
            return NAME;
        }

        @Override
        public Component create(Context context) {
            return new GeocoderComponent(context);
        }
    }
}
