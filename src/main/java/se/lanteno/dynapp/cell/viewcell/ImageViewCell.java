/*
 * A frame view that inflates a layout holding one image view and, when given a JSON configuration,
 * places that image by a resolved gravity, pads itself evenly, and hands the "bindings" array to a
 * content binder that fills the view. All three constructors run the same inflation, so the image
 * reference is set before any configuration arrives.
 */
package se.lanteno.dynapp.cell.viewcell;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Configurable;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.util.ConfigUtil;

/**
 * DynApp View cell for image display.
 */
public class ImageViewCell extends FrameLayout implements Configurable {

    private static final String TAG = ImageViewCell.class.getSimpleName();

    private ImageView imageView;


    public ImageViewCell(Context context) {
        super(context);
        init();
    }

    public ImageViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ImageViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflating with attachToRoot true makes the layout's children children of this frame, so the
     * image view carries FrameLayout params, which setConfiguration casts to.
     */
    private void init() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.image_viewcell_layout, this, true);
        imageView = (ImageView) findViewById(R.id.image);
    }

    @Override
    public void setConfiguration(JSONObject configuration) {
        if(configuration != null) {
            try {
                int gravity = ConfigUtil.resolveGravity(configuration);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                params.gravity = gravity;
                imageView.setLayoutParams(params);

                // The "padding" value is zero when absent; it goes through UI.dpToPx and the
                // result is applied to all four sides.
                int padding = UI.dpToPx(getContext(), configuration.optInt("padding", 0));
                setPadding(padding, padding, padding, padding);

                // getJSONArray throws when "bindings" is absent, so such a configuration still
                // gets its gravity and padding but no bound content, only a log entry.
                ContentBinder contentBinder = new ContentBinder(configuration.getJSONArray("bindings"));
                contentBinder.bind(getContext(), this, null);
            } catch (JSONException e) {
                Log.e(TAG, "Could not load content", e);
            }
        }
    }
}
