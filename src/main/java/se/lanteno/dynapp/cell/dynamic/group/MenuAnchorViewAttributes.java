/*
 * Reads a menu width from a group configuration and pushes it onto the MenuAnchor view it is
 * applied to.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.UI;

public class MenuAnchorViewAttributes extends GroupViewAttributes {

    private static final String MENU_WIDTH = "menuwidth";
    private static final int DEFAULT_MENU_WIDTH = 200;

    private int menuWidth;

    public MenuAnchorViewAttributes(Context context, JSONObject configuration) {
        super(context, configuration);

        // The width is read from the optional "layout" object under "menuwidth". A missing layout
        // object or a missing key both give 200. Either way the value goes through UI.dpToPx
        // before it is stored.
        JSONObject layoutattrs = configuration.optJSONObject("layout");
        if (layoutattrs != null) {
            menuWidth = layoutattrs.optInt(MENU_WIDTH, DEFAULT_MENU_WIDTH);
            menuWidth = UI.dpToPx(context, menuWidth);
        }else{
            menuWidth = UI.dpToPx(context, DEFAULT_MENU_WIDTH);
        }
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams defaultLayout, Theme themeInstance) {
        super.apply(view, defaultLayout, themeInstance);
        // The base attributes have already been applied before this check. A view that is not a
        // MenuAnchor is therefore partly configured when the RuntimeException is thrown.
        if (view instanceof MenuAnchor) {
            ((MenuAnchor) view).setMenuWidth(menuWidth);
        } else {
            throw new RuntimeException("Can not apply " + MenuAnchorViewAttributes.class.getSimpleName() + " to " + view.getClass().getSimpleName());
        }
    }
}
