/*
 * Holds a child's placement inside a group: margins and gravity read from the child's JSON. The
 * constructor parses them once. Subclasses build their own layout params, call update to copy the
 * margins in, and read getGravity to set their gravity field.
 */
package se.lanteno.dynapp.cell.dynamic.group;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;

import org.json.JSONObject;

import se.lanteno.dynapp.UI;

public abstract class BaseChildAttributes implements ChildAttributes {
    /**
     * Margins are kept in the units returned by UI.dpToPx and default to 0 when nothing is given.
     */
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;
    private int gravity;

    public BaseChildAttributes(Context context, JSONObject child) {
        //Margins may be set multiple ways
        gravity = resolveGravity(child.optString("position"));

        // An object under "margin" takes precedence, and any side missing from it counts as 0.
        JSONObject marginDefinition = child.optJSONObject("margin");
        if (marginDefinition != null) {
            //Check each margin individually
            marginTop = UI.dpToPx(context, marginDefinition.optDouble("top", 0));
            marginBottom = UI.dpToPx(context, marginDefinition.optDouble("bottom", 0));
            marginLeft = UI.dpToPx(context, marginDefinition.optDouble("left", 0));
            marginRight = UI.dpToPx(context, marginDefinition.optDouble("right", 0));
        } else {
            //Check the margin value
            double size = child.optDouble("margin", -1);
            // -1 stands for "no margin given" and leaves all four sides at 0. For example,
            // "margin": 8 passes 8 to UI.dpToPx and uses the result for every side. A literal -1
            // in the JSON is treated the same as absent.
            if (size != -1) {
                marginTop = marginBottom = marginLeft = marginRight = UI.dpToPx(context, size);
            }
        }
    }

    /**
     * Splits the string on single spaces and ORs in the flag of each known word, ignoring unknown
     * words. For example, "top right" gives TOP|RIGHT. A missing "position" arrives as an empty
     * string from optString and gives 0.
     */
    private static int resolveGravity(String gravity) {
        int g = 0;
        if (!TextUtils.isEmpty(gravity)) {
            for (String s : gravity.split(" ")) {
                if ("top".equals(s)) {
                    g |= Gravity.TOP;
                } else if ("bottom".equals(s)) {
                    g |= Gravity.BOTTOM;
                } else if ("left".equals(s)) {
                    g |= Gravity.LEFT;
                } else if ("right".equals(s)) {
                    g |= Gravity.RIGHT;
                } else if ("center_horizontal".equals(s)) {
                    g |= Gravity.CENTER_HORIZONTAL;
                } else if ("center_vertical".equals(s)) {
                    g |= Gravity.CENTER_VERTICAL;
                } else if ("center".equals(s)) {
                    g |= Gravity.CENTER;
                }
            }
        }
        return g;
    }

    public int getGravity() {
        return gravity;
    }

    @Override
    public void update(ViewGroup.MarginLayoutParams layoutParams) {
        // setMargins takes left, top, right, bottom in that order.
        layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
    }
}
