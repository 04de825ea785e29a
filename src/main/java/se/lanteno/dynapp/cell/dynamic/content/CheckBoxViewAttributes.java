/*
 * Tints a checkbox's button with separate unchecked and checked colors, after
 * CompoundButtonViewAttributes has set its font and text color. Each color comes from a key in the
 * cell's theme configuration when the Theme has that key, and otherwise from a fixed default key.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.util.ColorUtil;

public class CheckBoxViewAttributes extends CompoundButtonViewAttributes {
    public CheckBoxViewAttributes(Context context, JSONObject cell) {
        super(context, cell);
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, Theme theme) {
        super.apply(view, layoutParams, theme);

        // ColorStateList uses the first state set that matches, so the unchecked entry (negated
        // state_checked) must stay paired with the first color below.
        int[][] states = new int[][]{
            new int[]{-android.R.attr.state_checked}, // unchecked
            new int[]{android.R.attr.state_checked}  // checked
        };

        // Alpha 138 of 255 makes the unchecked tint about 54% opaque, and the checked tint is
        // forced fully opaque. Any alpha already in the theme colors is replaced.
        int[] colors = new int[] {
            ColorUtil.replaceAlpha(getColor(theme), 138), // #8A
            ColorUtil.replaceAlpha(getCheckedColor(theme), 255),
        };

        // The cast requires an AppCompatCheckBox, which CheckBoxViewBuilder creates.
        ColorStateList ctlist = new ColorStateList(states, colors);
        ((AppCompatCheckBox) view).setSupportButtonTintList(ctlist);
    }

    /*
     * Unchecked color
     */
    private int getColor(Theme theme) {
        JSONObject themeConfiguration = getTheme();

        if (themeConfiguration != null) {
            // A key the Theme lacks is skipped rather than failing. For example, {"color":"nope"}
            // falls back to the "checkbox" color.
            String key = themeConfiguration.optString("color", null);
            if (key != null && theme.hasColor(key))
                return theme.getColor(key);
        }

        return theme.getColor("checkbox");
    }

    /*
     * Checked color
     */
    private int getCheckedColor(Theme theme) {
        JSONObject themeConfiguration = getTheme();

        if (themeConfiguration != null) {
            // Same rule as getColor, but it reads "checkedcolor" and falls back to
            // "checkboxChecked".
            String key = themeConfiguration.optString("checkedcolor", null);
            if (key != null && theme.hasColor(key)) {
                return theme.getColor(key);
            }
        }

        return theme.getColor("checkboxChecked");
    }
}
