/*
 * Parses a scroll group's configuration into an orientation and checks that at most one subview is
 * declared.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;

import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;

public class ScrollViewAttributes extends GroupViewAttributes {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;

    public ScrollViewAttributes(Context context, JSONObject configuration) throws InvalidCellConfigurationException {
        super(context, configuration);
        String orientationSpec = configuration.optString("orientation", null);
        // Only the exact string "horizontal" gives HORIZONTAL. A missing key, "vertical" or any
        // other value gives VERTICAL.
        this.orientation = "horizontal".equals(orientationSpec) ? HORIZONTAL : VERTICAL;
        // Scroll containers hold a single child, so two or more subviews make construction fail
        // with InvalidCellConfigurationException. Zero or one subview passes.
        if (getSubviews().length() > 1) {
            throw new InvalidCellConfigurationException("ScrollViews can not have more then one subview");
        }
    }

    public int getOrientation() {
        return orientation;
    }

}
