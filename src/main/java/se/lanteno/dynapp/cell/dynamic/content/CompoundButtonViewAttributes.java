/*
 * Shared styling for compound buttons such as checkboxes. After the base attributes, it sets the
 * font and text color from keys resolved from the cell's theme configuration.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import org.json.JSONObject;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.cell.dynamic.ViewAttributes;

abstract public class CompoundButtonViewAttributes extends ViewAttributes {
    public CompoundButtonViewAttributes(Context context, JSONObject cell) {
        super(context, cell);
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, Theme theme) {
        super.apply(view, layoutParams, theme);
        // The cast requires a CompoundButton subclass, so subclasses must only be applied to such
        // views.
        CompoundButton compoundButton = (CompoundButton) view;
        theme.setFont(compoundButton, getFontKey());
        compoundButton.setTextColor(theme.getColor(getTextColorKey()));
    }

    protected String getFontKey() {
        JSONObject configuration = getTheme();

        String key;
        if (configuration == null) {
            key = "tableText";
        } else {
            // The font key is looked up in order: "font", then the generic "key", then
            // "tableText". For example, {"key":"title"} uses "title" for both the font and the
            // color, and no configuration at all uses "tableText".
            key = configuration.optString("font", null);
            if (key == null) {
                key = configuration.optString("key", "tableText");
            }
        }

        return key;
    }

    protected String getTextColorKey() {
        JSONObject configuration = getTheme();

        String key;
        if (configuration == null) {
            key = "tableText";
        } else {
            // Same fallback chain as getFontKey, but it starts from "color", so the font and color
            // can differ while sharing "key" as their default.
            key = configuration.optString("color", null);
            if (key == null) {
                key = configuration.optString("key", "tableText");
            }
        }

        return key;
    }
}
