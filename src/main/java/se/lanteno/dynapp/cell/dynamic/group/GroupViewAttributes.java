/*
 * Base attributes for group views. It replaces the size value -3 and keeps the JSON "subviews"
 * array, using an empty array when the key is absent so callers can loop without null checks.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

import org.json.JSONArray;
import org.json.JSONObject;

import se.lanteno.dynapp.cell.dynamic.ViewAttributes;

abstract class GroupViewAttributes extends ViewAttributes {
    private JSONArray subviews;

    public GroupViewAttributes(Context context, JSONObject json) {
        super(context, json);
        // A height of -3 becomes the text size of the theme's textAppearance as a pixel dimension,
        // or -1 if none resolves.
        if (getHeight() == -3) {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.textAppearance, typedValue, true);
            TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textSize});
            setHeight(a.getDimensionPixelSize(0, -1));
            // The TypedArray is recycled after reading, as obtainStyledAttributes requires.
            a.recycle();
        }

        // A width of -3 becomes -1.
        if (getWidth() == -3) {
            setWidth(-1);
        }

        subviews = json.optJSONArray("subviews");
        if (subviews == null) {
            subviews = new JSONArray();
        }
    }

    public JSONArray getSubviews() {
        return subviews;
    }
}
