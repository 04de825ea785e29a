/*
 * Builds a font description from a JSON object: size, typeface and drop-shadow settings. parseFont
 * reads each field with its own fallback, so one bad field does not discard the rest. It resolves
 * the family list through getTypeface, converts shadow distances from dp to px and passes the
 * results to the constructor. The getters then expose these values, and hasShadow decides whether
 * a shadow applies.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Font {
    public static final String SHADOWDX = "shadowdx";
    public static final String SHADOWDY = "shadowdy";
    /**
     * Cap on the shadow radius in px, applied after the dp conversion.
     */
    public static final int MAX_SHADOW_BOUND = 25;
    private static final String TAG = Font.class.getSimpleName();
    private static final float DEFAULT_FONT_SIZE = 14f;
    private static final String SANS_SERIF = "sans-serif";
    private static final String SANS_SERIF_BOLD = "sans-serif-bold";
    private static final String SANS_SERIF_ITALIC = "sans-serif-italic";
    private static final String SANS_SERIF_BOLD_ITALIC = "sans-serif-bolditalic";
    private static final String SERIF = "serif";
    private static final String SERIF_BOLD = "serif-bold";
    private static final String SERIF_ITALIC = "serif-italic";
    private static final String SERIF_BOLD_ITALIC = "serif-bolditalic";
    private static final String MONOSPACE = "monospace";
    private static final String MONOSPACE_BOLD = "monospace-bold";
    private static final String MONOSPACE_ITALIC = "monospace-italic";
    private static final String MONOSPACE_BOLD_ITALIC = "monospace-bolditalic";
    private final Typeface typeface;
    private final float size;
    private double shadowRadius;
    private String shadowColor;
    private int shadowDy;
    private int shadowDx;

    /**
     * A missing or non-numeric size logs an error and keeps 14; a missing family logs an error and
     * keeps Typeface.DEFAULT.
     */
    public static Font parseFont(Context context, TypefaceLoader typefaceLoader, JSONObject font) {

        float size;
        Typeface typeface;

        size = DEFAULT_FONT_SIZE;
        typeface = Typeface.DEFAULT;
        try {
            double sizeDouble = font.getDouble("size");
            size = (float) sizeDouble;
        } catch (JSONException ex) {
            Log.e(TAG, "Unable to parse font size " + font.optDouble("size"), ex);
        }
        try {
            String familyString = font.getString("family");
            // Spaces are stripped and the names are tried in order, and the first one that
            // resolves wins. For example "custom.ttf, serif" uses the loaded file if the loader
            // has it and serif otherwise; if no name matches, the default stays.
            String[] families = familyString.replace(" ", "").split(",");
            for (String family : families) {
                Typeface tf = getTypeface(typefaceLoader, family);
                if (tf != null) {
                    typeface = tf;
                    break;
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Unable to parse font family " + font.optString("family"), ex);
        }
        // The radius defaults to 0 dp, which means no shadow unless set; dy defaults to 2 dp and
        // dx to 0 dp.
        int shadowradius = Math.min(MAX_SHADOW_BOUND, UI.dpToPx(context, font.optDouble("shadowradius", 0)));
        // Null when absent, and hasShadow then reports no shadow.
        String shadowcolor = font.optString("shadowcolor", null);
        int shadowDy = UI.dpToPx(context, font.optDouble("shadowdy", 2));
        int shadowDx = UI.dpToPx(context, font.optDouble("shadowdx", 0));
        return new Font(typeface, size, shadowradius, shadowcolor, shadowDy, shadowDx);
    }

    public Font(Typeface typeface, float size, double shadowradius, String shadowcolor, int shadowDy, int shadowDx) {
        this.typeface = typeface;
        this.size = size;
        this.shadowRadius = shadowradius;
        this.shadowColor = shadowcolor;
        this.shadowDx = shadowDx;
        this.shadowDy = shadowDy;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public float getSize() {
        return size;
    }

    /**
     * Names containing a dot are asked of the loader first. If the loader returns null, the name
     * is matched against the twelve built-in family names, which need an exact lowercase match.
     * Returns null when nothing matches.
     */
    private static Typeface getTypeface(TypefaceLoader typefaceLoader, String family) {
        Typeface typeface = null;
        if (family.contains(".")) {
            typeface = typefaceLoader.get(family);
            if (typeface != null) {
                return typeface;
            }
        }
        if (SANS_SERIF.equals(family)) {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
        } else if (SANS_SERIF_BOLD.equals(family)) {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        } else if (SANS_SERIF_ITALIC.equals(family)) {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
        } else if (SANS_SERIF_BOLD_ITALIC.equals(family)) {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
        } else if (SERIF.equals(family)) {
            typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        } else if (SERIF_BOLD.equals(family)) {
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD);
        } else if (SERIF_ITALIC.equals(family)) {
            typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
        } else if (SERIF_BOLD_ITALIC.equals(family)) {
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
        } else if (MONOSPACE.equals(family)) {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        } else if (MONOSPACE_BOLD.equals(family)) {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        } else if (MONOSPACE_ITALIC.equals(family)) {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.ITALIC);
        } else if (MONOSPACE_BOLD_ITALIC.equals(family)) {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD_ITALIC);
        }
        return typeface;
    }

    /**
     * A radius of 0.01 or less counts as none, so the default radius of 0 gives no shadow even
     * when a color is set.
     */
    public boolean hasShadow() {
        return shadowRadius > 0.01 && shadowColor != null;
    }

    public String getShadowColor() {
        return shadowColor;
    }

    public double getShadowRadius() {
        return shadowRadius;
    }

    public int getShadowDx() {
        return shadowDx;
    }

    public int getShadowDy() {
        return shadowDy;
    }
}
