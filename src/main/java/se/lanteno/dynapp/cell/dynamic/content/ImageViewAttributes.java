/*
 * Validates and applies image settings from a cell's JSON. The constructor picks the scale type
 * from "mode", rejects wrap-content sizes the chosen mode does not allow, resolves the special
 * size, and reads the zoom flag. apply then sets the scale type, the bounds adjustment and an
 * optional theme image on an ImageView.
 */
package se.lanteno.dynapp.cell.dynamic.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.cell.dynamic.InvalidCellConfigurationException;
import se.lanteno.dynapp.cell.dynamic.ViewAttributes;

public class ImageViewAttributes extends ViewAttributes {
    private static final String TAG = ImageViewAttributes.class.getSimpleName();
    /**
     * Set once in the constructor: CENTER_CROP for "fill" and FIT_CENTER for any other or missing
     * mode.
     */
    private ImageView.ScaleType scaleType;
    /**
     * True only in fit mode when exactly one side wraps, so the ImageView sizes that side from the
     * image's aspect ratio.
     */
    private boolean adjustViewBounds = false;
    private final boolean zoomEnabled;

    public ImageViewAttributes(Context context, JSONObject cell) throws InvalidCellConfigurationException {
        super(context, cell);
        // Adjust parameters based on whether image mode is fit or fill. Default is fit.
        boolean wrapHeight = getHeight() == ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean wrapWidth = getWidth() == ViewGroup.LayoutParams.WRAP_CONTENT;

        String mode = cell.optString("mode", null);
        // Fill mode crops to cover the view, so neither side may wrap. For example, a fixed width
        // with a wrap height throws the height message.
        if ("fill".equals(mode)) {
            scaleType = ImageView.ScaleType.CENTER_CROP;
            if (wrapHeight) {
                throw new InvalidCellConfigurationException("Height may not be wrap for image with mode: fill");
            }
            if (wrapWidth) {
                throw new InvalidCellConfigurationException("Width may not be wrap for image with mode: fill");
            }
        } else {
            scaleType = ImageView.ScaleType.FIT_CENTER;
            // Fit mode needs at least one side that does not wrap to scale against. With a fixed
            // width and a wrap height, adjustViewBounds lets the height follow the image.
            if (wrapHeight && wrapWidth) {
                throw new InvalidCellConfigurationException("Both width and height may not be wrap for image");
            } else if (wrapHeight || wrapWidth) {
                adjustViewBounds = true;
            }
        }

        // The special size -3 is resolved to 0
        if (getHeight() == -3) {
            setHeight(0);
        }
        if (getWidth() == -3) {
            setWidth(0);
        }

        // The zoom flag is read after validation, so an invalid size throws whether or not zoom is
        // on.
        zoomEnabled = cell.optBoolean("zoomenabled", false);
    }

    /**
     * Returns the image key from the theme configuration's "key", or null when there is no
     * configuration or no such key.
     */
    private String getThemeImage() {
        return getTheme() != null ? getTheme().optString("key", null) : null;
    }

    @Override
    public void apply(View view, ViewGroup.LayoutParams layoutParams, Theme theme) {
        super.apply(view, layoutParams, theme);

        if (!(view instanceof ImageView))
            throw new RuntimeException("Trying to apply " + this.getClass().getSimpleName() + " to " + view);

        // When zoom is on, the scale type is not set here and is left as the inflated zoom layout
        // defines it.
        if (!isZoomEnabled()) {
            ((ImageView) view).setScaleType(scaleType);
        }

        if (adjustViewBounds)
            ((ImageView) view).setAdjustViewBounds(true);

        String src = getThemeImage();
        // A null or empty key leaves the view's drawable untouched. A failed load is only logged,
        // so the cell still builds without the image.
        if (!TextUtils.isEmpty(src)) {
            try {
                Drawable image = theme.getThemeImage(view.getContext(), src);

                ((ImageView) view).setImageDrawable(image);
            } catch (IOException e) {
                Log.e(TAG, "Could not load theme image", e);
            }
        }
    }


    public boolean isZoomEnabled() {
        return zoomEnabled;
    }
}
