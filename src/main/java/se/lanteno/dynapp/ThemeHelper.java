/*
 * Applies Theme colors, fonts and images to Android views. Static helpers build themed drawables
 * and list dividers. An instance binds one Theme and context to a parent view and styles that
 * view's children, found by id.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

public class ThemeHelper {

    private static final String TAG = ThemeHelper.class.getSimpleName();
    public static final int DIVIDER_HEIGHT = 1;
    private final Context context;
    private final Theme theme;
    private final View parent;

    public ThemeHelper(Context context, Theme theme, View parent) {
        this.context = context;
        this.theme = theme;
        this.parent = parent;
    }

    /**
     * Returns a StateListDrawable of rounded gradients. The pressed state adds a 1px stroke in the
     * first default color, so defaultColors needs at least one element. Pressed is added before
     * the wildcard because a StateListDrawable uses the first state that matches.
     */
    public static Drawable buttonBackground(Orientation orientation, int[] defaultColors,
                                            int[] pressedColors, float cornerRadius) {

        GradientDrawable background = new GradientDrawable(orientation, defaultColors);
        background.setCornerRadius(cornerRadius);

        GradientDrawable backgroundPressed = new GradientDrawable(orientation, pressedColors);
        backgroundPressed.setCornerRadius(cornerRadius);
        backgroundPressed.setStroke(1, defaultColors[0]);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, backgroundPressed);
        stateListDrawable.addState(StateSet.WILD_CARD, background);
        return stateListDrawable;
    }

    public static Drawable roundRectBorderDrawable(Context context, int backgroundColor, int borderColor, float radius) {
        // Both gradient stops share one color, which gives a solid fill; the stroke is
        // DIVIDER_HEIGHT raw pixels, not converted from dp.
        GradientDrawable drawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{backgroundColor, backgroundColor});
        drawable.setCornerRadius(radius);
        drawable.setStroke(DIVIDER_HEIGHT, borderColor);
        return drawable;
    }

    public static void setDividerColor(Context context, Theme theme, ListView listView) {
        // A color value of 0 means no separator: the divider is removed and its height set to 0.
        // Otherwise the height is DIVIDER_HEIGHT converted from dp.
        int tableSeparator = theme.getColor("tableSeparator");
        if (tableSeparator != 0) {
            listView.setDivider(new ColorDrawable(tableSeparator));
            listView.setDividerHeight(UI.dpToPx(context, DIVIDER_HEIGHT));
        } else {
            listView.setDivider(null);
            listView.setDividerHeight(0);
        }
    }

    public void themeTextView(int id, String key) {
        // Missing views and views that are not TextViews are ignored. The same key selects both
        // the text color and the font.
        View child = parent.findViewById(id);
        if (child != null && child instanceof TextView) {
            TextView textView = (TextView) child;
            textView.setTextColor(theme.getColor(key));
            theme.setFont(textView, key);
        }
    }

    public void themeImage(int id, String key) {
        View child = parent.findViewById(id);
        if (child != null && child instanceof ImageView) {
            ImageView imageView = (ImageView) child;
            try {
                imageView.setImageDrawable(theme.getThemeImage(context, key));
            } catch (IOException e) {
                Log.e(TAG, "Could not load image for key: " + key, e);
            }
        }
    }
}
