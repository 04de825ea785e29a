/*
 * Applies only the common ViewAttributes from the configuration to a spinner, adding no
 * spinner-specific settings.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.ViewAttributes;

public class SpinnerViewAttributes extends ViewAttributes {

    public SpinnerViewAttributes(Context context, JSONObject configuration) {
        super(context, configuration);
    }
}
