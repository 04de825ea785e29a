package se.lanteno.dynapp.binder;

import android.content.Context;
import android.util.Log;
import android.view.View;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.cell.dynamic.PositionView;
import se.lanteno.dynapp.content.Content;

public class PositionViewBinder implements ViewBinder {

    private final static String TAG = PositionViewBinder.class.getSimpleName();

    /**
     * Binds the content to the supplied PositionView.
     * The source should point to a string in the format "{double latitude},{double longitude}"
     * using a dot as the decimal separator.
     *
     * @param context Context that maps to the Activity associated with the view.
     * @param binder  ContentBinder to handle recursive bindings.
     * @param view    View to bind content to.
     * @param binding The binding defined in the configuration.
     * @param content Content from Binder context to extract values from.
     * @return The value of the content from which we try to resolve view attribute.
     */
    @Override
    public String bind(Context context, ContentBinder binder, View view, Binding binding, Content content) {
        String value = null;
        value = ValueResolver.getValue(context, binding.getSource(), content);
        if (value != null) {
            // Parses "lat,lng", for example "59.33,18.06" gives 59.33 and 18.06; with no comma the
            // index is -1 and substring throws.
            int separatorIndex = value.indexOf(",");
            try {
                double latitude = Double.parseDouble(value.substring(0, separatorIndex));
                double longitude = Double.parseDouble(value.substring(separatorIndex + 1, value.length()));
                ((PositionView) view).setPosition(latitude, longitude);
            } catch (NumberFormatException e) {
                // Values that cannot be parsed are logged and leave the view unchanged, but they
                // are still returned.
                Log.e(TAG, "Could not bind position to view", e);
            } catch (StringIndexOutOfBoundsException e) {
                // No separator in the value
                Log.e(TAG, "Could not bind position to view", e);
            }
        }
        return value;
    }
}
