/*
 * Group attributes for a LinearLayout: reads "orientation" and sets it on the layout after the
 * base attributes are applied.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.Theme;

public class LinearViewAttributes extends GroupViewAttributes {
    private final int orientation;

    public LinearViewAttributes(Context c, JSONObject json) {
        super(c, json);
        String orientationSpec = json.optString("orientation", null);

        // Only the exact string "vertical" gives a vertical layout. A missing or any other value
        // means horizontal.
        if ("vertical".equals(orientationSpec)) {
            orientation = LinearLayout.VERTICAL;
        } else {
            orientation = LinearLayout.HORIZONTAL;
        }
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams params, Theme theme) {
        super.apply(view, params, theme);
        // Views that are not a LinearLayout are rejected with a RuntimeException after super.apply
        // has already run.
        if (!(view instanceof LinearLayout)) {
            throw new RuntimeException("Can not apply " + LinearViewAttributes.class.getSimpleName() + " to " + view);
        }
        ((LinearLayout) view).setOrientation(orientation);
    }

}
