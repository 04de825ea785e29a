/*
 * Parses a view's JSON config into pixel sizes, padding, dp corner radii, a local theme block, a
 * tag name and a clickable flag, then applies them to a created view in apply. apply sets the
 * layout params and tag and builds the background through the shared Theme, optionally with a
 * stroked border layered on top. It sets padding and clickability last. createBorder writes
 * borderInset and enlarges the padding fields, so it must run before apply reads them for the
 * layer insets and setPadding. Subclasses can replace the resolved size through the protected
 * setters before apply.
 */
package se.lanteno.dynapp.cell.dynamic;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.binder.OnClickProxy;

/**
 * Holds Android view attributes before {@link View} is created.
 * 
 * Used for preparing {@link LayerDrawable} in case of borders.
 */
public abstract class ViewAttributes
{
    private static final String TAG = ViewAttributes.class.getSimpleName();

    /**
     * Returned by resolveSize when a size is missing or is an unknown string; it differs from
     * MATCH_PARENT (-1) and WRAP_CONTENT (-2).
     */
    public static final int UNDEFINED = -3;

    public static final String BOTTOM = "bottom";
    public static final String CENTER = "center";
    public static final String RIGHT = "right";
    public static final String LEFT = "left";
    public static final String TOP = "top";

    public static final String BLACK = "black";

    /**
     * Stored as the view's tag in apply; null when the config has no name.
     */
    private String name;

    private int height;
    private int width;

    /**
     * Padding in pixels; createBorder adds the border width to each side.
     */
    private int paddingTop;
    private int paddingBottom;
    private int paddingLeft;
    private int paddingRight;

    /**
     * Corner radii are kept in dp and converted to pixels only in cornerRadii.
     */
    private int cornerRadiusBottomLeft;
    private int cornerRadiusBottomRight;
    private int cornerRadiusTopRight;
    private int cornerRadiusTopLeft;

    /**
     * The config's own theme block, separate from the shared Theme passed to apply; when it is
     * null, apply skips all background work.
     */
    private JSONObject theme;

    private boolean clickable;

    /**
     * Half the border stroke in pixels, written by createBorder and read again in apply to inset
     * the background layer.
     */
    private int borderInset;

    public ViewAttributes(Context context, JSONObject config)
    {
        name = config.optString("name", null);

        height = resolveSize(context, config, "height");
        width = resolveSize(context, config, "width");

        // Padding is either an object with per-side dp values, where missing sides are 0, or one
        // number for all sides; for example, 8 at density 2 gives 16 px on each side.
        JSONObject padding = config.optJSONObject("padding");
        if (padding != null) {
            paddingTop = UI.dpToPx(context, padding.optDouble("top", 0));
            paddingBottom = UI.dpToPx(context, padding.optDouble("bottom", 0));
            paddingLeft = UI.dpToPx(context, padding.optDouble("left", 0));
            paddingRight = UI.dpToPx(context, padding.optDouble("right", 0));
        }
        else {
            // -1 marks an absent number, so when neither form is present the padding stays 0.
            double p = config.optDouble("padding", -1);
            if (p != -1) {
                paddingTop = paddingBottom = paddingLeft = paddingRight = UI.dpToPx(context, p);
            }
        }

        // Like padding, the corner radius is either an object per corner or one integer for all
        // four, defaulting to 0.
        JSONObject cornerRadius = config.optJSONObject("cornerradius");
        if (cornerRadius == null) {
            int radius = config.optInt("cornerradius", 0);
            cornerRadiusBottomLeft = radius;
            cornerRadiusBottomRight = radius;
            cornerRadiusTopRight = radius;
            cornerRadiusTopLeft = radius;
        }
        else {
            cornerRadiusTopLeft = cornerRadius.optInt("topleft", 0);
            cornerRadiusTopRight = cornerRadius.optInt("topright", 0);
            cornerRadiusBottomLeft = cornerRadius.optInt("bottomleft", 0);
            cornerRadiusBottomRight = cornerRadius.optInt("bottomright", 0);
        }

        theme = config.optJSONObject("theme");

        clickable = config.optBoolean("clickable", false);
    }

    /**
     * Reads a dimension as a dp number converted to pixels, or as the strings fill or wrap mapped
     * to the layout constants; a missing field or any other string gives UNDEFINED. For example,
     * 50 at density 2 gives 100.
     */
    protected static int resolveSize(Context context, JSONObject config, String field)
    {
        try {
            double size = config.getDouble(field);
            return UI.dpToPx(context, size);
        }
        catch (JSONException e) {
            // getDouble failed, so the value is retried as a string before giving up.
            String size;
            try {
                size = config.getString(field);
                if ("fill".equals(size)) {
                    return ViewGroup.LayoutParams.MATCH_PARENT;
                }
                else if ("wrap".equals(size)) {
                    return ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
            catch (JSONException e1) {
                // undefined
            }
            return UNDEFINED;
        }
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    public JSONObject getTheme()
    {
        return theme;
    }

    protected void setHeight(int height)
    {
        this.height = height;
    }

    protected void setWidth(int width)
    {
        this.width = width;
    }

    /**
     * Builds a one-layer drawable holding a stroked rectangle, rounded when any corner radius is
     * set, using the border color and dp width from the theme block; these default to black and 0.
     */
    private Drawable createBorder(View view, Theme theme)
    {
        String colorName;
        int width;

        JSONObject border = this.theme.optJSONObject("border");
        if (border != null) {
            colorName = border.optString("color", BLACK);
            width = border.optInt("width", 0);
        }
        else {
            colorName = BLACK;
            width = 0;
        }

        Integer w = UI.dpToPx(view.getContext(), width);

        Shape s;
        // A stroke is drawn centred on the shape's edge, so the shape is inset by half the stroke
        // width to keep the whole stroke in bounds; for example, 3 dp at density 2 is 6 px, giving
        // an inset of 3.
        borderInset = w / 2;

        if (hasRoundedCorners()) {
            s = new RoundRectShape(cornerRadii(view.getContext()), null, null);
        }
        else {
            s = new RectShape();
        }

        ShapeDrawable ss = new ShapeDrawable(s);
        Paint p = ss.getPaint();
        p.setColor(theme.getColor(colorName, Color.BLACK));
        p.setStrokeWidth(w);
        p.setStyle(Paint.Style.STROKE);

        LayerDrawable d = new LayerDrawable(new Drawable[] {
            ss
        });

        d.setLayerInset(0, borderInset, borderInset, borderInset, borderInset);

        // compensate for border width
        paddingLeft += w;
        paddingTop += w;
        paddingRight += w;
        paddingBottom += w;

        return d;
    }

    /**
     * Order matters here: layout params and tag come first, then the background, whose border step
     * enlarges the padding, and only then setPadding, so the border width is included.
     */
    public void apply(View view, ViewGroup.LayoutParams params, Theme theme)
    {
        params.height = height;
        params.width = width;

        view.setLayoutParams(params);
        view.setTag(name);

        // Background work runs only when the theme block names a background, a border or an action
        // color.
        if (this.theme != null &&
            (this.theme.has("background")
             || this.theme.has("border")
             || this.theme.has("actioncolor")))
        {
            Drawable bg = null;
            Drawable b = null;

            try {
                // With an action color, the background becomes a state list: the action color
                // drawable while pressed and enabled, and the plain background in every other
                // state.
                if (this.theme.has("actioncolor")) {
                    StateListDrawable d = new StateListDrawable();

                    Drawable c = theme.getBackground(view.getContext(), this.theme
                            .getString("actioncolor"));
                    if (c != null) {
                        applyCornerRadius(view.getContext(), c);

                        d.addState(new int[] {
                                android.R.attr.state_pressed,
                                android.R.attr.state_enabled
                        }, c);
                    }
                    else {
                        Log.d(TAG, "Failed to create pressed drawable");
                    }

                    c = theme.getBackground(view.getContext(), this.theme.optString("background"));
                    applyCornerRadius(view.getContext(), c);

                    // The wildcard entry goes last because a state list uses the first matching
                    // entry, and the wildcard matches any state.
                    d.addState(StateSet.WILD_CARD, c);

                    bg = d;
                }
                else if (this.theme.has("background")) {
                    bg = theme.getBackground(view.getContext(), this.theme.getString("background"));

                    applyCornerRadius(view.getContext(), bg);
                }

                if (this.theme.has("border")) {
                    b = createBorder(view, theme);
                }
            }
            catch (JSONException e) {
                // On bad theme JSON, any drawable not yet built stays null and is left out below.
                Log.e(TAG, "Invalid theme config. Ignoring background!", e);
            }

            Drawable d = null;

            // With both present, the border is layered over the background, and the background is
            // inset by half the stroke so it ends under the stroke's centre line.
            if (bg != null && b != null) {
                d = new LayerDrawable(new Drawable[] {
                        bg,
                        b
                });

                ((LayerDrawable) d).setLayerInset(0, borderInset, borderInset, borderInset,
                        borderInset);
            }
            else if (bg != null) {
                d = bg;
            }
            else if (b != null) {
                d = b;
            }

            UI.setBackground(view, d);
        }

        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        OnClickProxy.setClickable(view, clickable);
    }

    /**
     * Corner radii can only be set on a PaintDrawable; any other drawable, or null, keeps its
     * shape, and only a warning is logged.
     */
    private void applyCornerRadius(Context context, Drawable drawable)
    {
        if (hasRoundedCorners()) {
            if (drawable != null && drawable instanceof PaintDrawable) {
                ((PaintDrawable) drawable).setCornerRadii(cornerRadii(context));
            }
            else {
                Log.w(TAG, "Corner radius is only supported when background is a color");
            }
        }
    }

    private boolean hasRoundedCorners()
    {
        return cornerRadiusTopLeft != 0 || cornerRadiusTopRight != 0
                || cornerRadiusBottomLeft != 0 || cornerRadiusBottomRight != 0;
    }

    /**
     * Returns eight pixel values, an x and a y radius per corner, in the order top-left,
     * top-right, bottom-right, bottom-left that RoundRectShape and PaintDrawable expect; for
     * example, 4 dp at density 2 gives eight 8s.
     */
    private float[] cornerRadii(Context context)
    {
        float atl = UI.dpToPx(context, cornerRadiusTopLeft);
        float atr = UI.dpToPx(context, cornerRadiusTopRight);
        float abr = UI.dpToPx(context, cornerRadiusBottomRight);
        float abl = UI.dpToPx(context, cornerRadiusBottomLeft);

        return new float[] {
                atl, atl, atr, atr, abr, abr, abl, abl
        };
    }

    protected String getName()
    {
        return name;
    }
}
