/*
 * Form field that shows an image with a label and has no value of its own: validate always passes
 * and getValue returns null, so extractValues leaves it out. configure describes both views as
 * source-and-view pairs for a ContentBinder and binds them against the source object. Then, if
 * maximageheight is set, it rescales whatever drawable the image view holds by then. theme reads
 * the stored configuration, so configure has to run first.
 */
package se.lanteno.dynapp.view.form;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.util.UIUtil;

public class ImageField extends LinearLayout implements Field {

    private final static String TAG = ImageField.class.getSimpleName();

    public static final String FIELD_IMAGE = "fieldimage";
    public static final String MAX_IMAGE_HEIGHT = "maximageheight";
    /**
     * Package-private, so ImageButton can read and reassign it.
     */
    JSONObject configuration;
    TextView label;
    ImageView image;

    public ImageField(Context context) {
        super(context);
        init();
    }

    public ImageField(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ImageField(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.image_field_layout, this, true);
        this.label = (TextView)this.findViewById(R.id.label);
        image = (ImageView) this.findViewById(R.id.fieldImage);
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public void setValue(String value) {

    }

    @Override
    public void configure(FormHelper formHelper, FormHandler formHandler, JSONObject configuration, Content sourceObject) {
        this.configuration = configuration;

        try {
            JSONArray views = new JSONArray();

            // The image entry may be an object, used as it is, or a string turned into a source
            // descriptor; an absent or empty string means no image is bound. A given object is the
            // one inside configuration, so adding view changes it in place.
            JSONObject imageField = configuration.optJSONObject("image");
            if (imageField == null) {
                String imageUrl = configuration.optString("image");
                if (!TextUtils.isEmpty(imageUrl)) {
                    imageField = new JSONObject();
                    imageField.put("source", ValueResolver.convertSourceFormat(imageUrl));
                }
            }
            if (imageField != null) {
                imageField.put("view", FIELD_IMAGE);
                views.put(imageField);
            }

            JSONObject labelField = new JSONObject();
            // The label entry is always bound; a missing label is resolved from an empty string.
            labelField.put("source", ValueResolver.convertSourceFormat(configuration.optString("label", "")));
            labelField.put("view", "label");
            views.put(labelField);

            ContentBinder contentBinder = new ContentBinder(views);
            contentBinder.setOriginAffinity(formHelper.getOriginAffinity());
            contentBinder.bind(getContext(), this, sourceObject);

        } catch (JSONException e) {
            Log.e(TAG, "Failed to bind view");
        }

        // Zero, the default, leaves the image at its natural size.
        int configHeight = configuration.optInt(MAX_IMAGE_HEIGHT, 0);
        if (configHeight != 0) {
            // Scale image height to the configured layout height for this device
            int height = UIUtil.recalculateHeight(getContext(), configHeight);

            Drawable drawable = image.getDrawable();
            // Only a drawable already set when configure reaches this point is scaled, and the
            // cast requires it to be a BitmapDrawable.
            if (drawable != null) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                int bWidth = bitmap.getWidth();
                int bHeight = bitmap.getHeight();
                // Keeps the aspect ratio: a 200 by 100 bitmap with a target height of 50 gives
                // ratio 2.0 and a new size of 100 by 50; ceil rounds any fractional width up.
                float ratio = (float) bWidth / (float) bHeight;

                int newWidth = (int) Math.ceil(height * ratio);
                int newHeight = height;

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                Drawable scaledDrawable = new BitmapDrawable(getResources(), scaledBitmap);
                image.setImageDrawable(scaledDrawable);
                // The max height and width cap the view at the scaled size.
                image.setMaxHeight(height);
                image.setMaxWidth(newWidth);
            }
        }
    }

    @Override
    public void theme(Theme theme) {
        themeTextView(theme, label);
    }

    private void themeTextView(Theme theme, TextView view) {
        // Both lookups fall back to the formText theme key when the configuration has no
        // labelColor or labelFont.
        view.setTextColor(theme.getColor(configuration.optString("labelColor", "formText")));
        theme.setFont(view, configuration.optString("labelFont", "formText"));
    }
}
