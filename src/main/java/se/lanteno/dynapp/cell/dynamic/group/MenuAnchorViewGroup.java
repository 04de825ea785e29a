/*
 * A FrameLayout that holds the menu width set by MenuAnchorViewAttributes and can show a default
 * context-menu icon. addDefaultMenuAnchor loads the vector icon, tints it with a theme colour and
 * adds it as a child. The stored width is only kept here and is read back through getMenuWidth.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONObject;

import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;

public class MenuAnchorViewGroup extends FrameLayout implements MenuAnchor{

    private int menuWidth;


    public MenuAnchorViewGroup(Context context) {
        super(context);
    }

    public MenuAnchorViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuAnchorViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addDefaultMenuAnchor(Theme themeInstance, JSONObject themeConfiguration) {
        final ImageView icon = new ImageView(getContext());
        Drawable drawable;
        // mutate gives this icon its own drawable state, so the tint does not spread to other uses
        // of the same resource. If the vector cannot be created, an empty ImageView is still
        // added.
        final VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_context_menu, null);
        if (vectorDrawable != null) {
            drawable = DrawableCompat.wrap(vectorDrawable.mutate());
            DrawableCompat.setTint(drawable, themeInstance.getColor(getColorKey(themeConfiguration)));
            icon.setImageDrawable(drawable);
        }
        addView(icon);
    }

    private String getColorKey(JSONObject themeConfiguration) {
        // This is the same lookup the loader spinner uses: the theme object's "color" entry, or
        // "tint" when the object or the entry is missing.
        return themeConfiguration != null ? themeConfiguration.optString("color", "tint") : "tint";
    }

    @Override
    public void setMenuWidth(int menuWidth) {
        this.menuWidth = menuWidth;
    }

    @Override
    public int getMenuWidth() {
        return menuWidth;
    }
}
