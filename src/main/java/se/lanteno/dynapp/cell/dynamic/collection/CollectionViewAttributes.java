/*
 * Reads collection layout settings from a JSON configuration and applies them to a
 * CollectionViewGroup. The constructor resolves orientation, row and column counts and pixel
 * spacing once. apply first lets the base ViewAttributes style the view, then sets these values,
 * so the view it receives must be a CollectionViewGroup.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONObject;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.cell.dynamic.ViewAttributes;

public class CollectionViewAttributes extends ViewAttributes {

    private static final String TAG = CollectionViewAttributes.class.getSimpleName();

    private final int orientation;
    private int columns;
    private int rows;
    private int verticalspacing;
    private int horizontalspacing;

    public CollectionViewAttributes(Context context, JSONObject configuration) {
        super(context, configuration);
        // A height or width of -3 resolved by the base class is replaced by 0 here; any other
        // value is kept.
        if (getHeight() == -3) {
            setHeight(0);
        }
        if (getWidth() == -3) {
            setWidth(0);
        }
        String orientation = configuration.optString("orientation", null);
        // Only the exact string "vertical" gives a vertical layout; a missing or any other value
        // falls back to horizontal.
        this.orientation = "vertical".equals(orientation) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
        JSONObject collectionLayout = configuration.optJSONObject("layout");
        if (collectionLayout != null) {
            // Without a "layout" object, rows, columns and both spacings stay 0. Spacings are read
            // in dp and converted to pixels for the device density.
            rows = collectionLayout.optInt("rows", 0);
            columns = collectionLayout.optInt("columns", 0);
            verticalspacing = collectionLayout.optInt("verticalspacing", 0);
            verticalspacing = UI.dpToPx(context, verticalspacing);
            horizontalspacing = collectionLayout.optInt("horizontalspacing", 0);
            horizontalspacing = UI.dpToPx(context, horizontalspacing);
        }
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams attachedLayout, Theme theme) {
        super.apply(view, attachedLayout, theme);
        if (view instanceof CollectionViewGroup) {
            // Forcing a count writes to the field itself, so the forced value stays for later
            // apply calls on the same instance.
            if (columns == 0 && rows == 0) {
                // neither column count nor row count specified, force it based on orientation
                if (orientation == LinearLayout.HORIZONTAL) {
                    // specify at least 1 row
                    rows = 1 ;
                } else {
                    // specify at least 1 column
                    columns = 1;
                }
            }
            CollectionViewGroup collectionViewGroup = (CollectionViewGroup) view;
            // apply the attributes
            collectionViewGroup.setOrientation(orientation);
            collectionViewGroup.setColumns(columns);
            collectionViewGroup.setRows(rows);
            collectionViewGroup.setHorizontalspacing(horizontalspacing);
            collectionViewGroup.setVerticalspacing(verticalspacing);
        } else {
            // super.apply has already changed the view before this exception is thrown for a view
            // that is not a CollectionViewGroup.
            throw new RuntimeException("Can not apply " + TAG + " to " + view.getClass().getSimpleName());
        }
    }
}
