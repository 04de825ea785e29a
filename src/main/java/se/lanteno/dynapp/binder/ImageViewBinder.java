/*
 * Binds an ImageView in one of two ways. A "value" source is looked up as a drawable through the
 * content binder. A "url" source is handed to UrlImageLoader. A "default" source supplies a
 * fallback image in both cases, and the resolved value or URL is returned.
 */
package se.lanteno.dynapp.binder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

import org.json.JSONObject;

import se.lanteno.dynapp.Binding;
import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.imageloader.UrlImageLoader;

public class ImageViewBinder implements ViewBinder {

  private static final String TAG = ImageViewBinder.class.getSimpleName();

  @Override
  public String bind(Context context, ContentBinder contentBinder, View view, final Binding binding, Content content) {
    ImageView imageView = (ImageView) view;
    String value = null;

    try {
      JSONObject defaultSource = ValueResolver.convertSourceFormat(binding.getSource().optString("default"));
      if(binding.getSource().has("value")) {
        value = ValueResolver.getValue(context, binding.getSource(), defaultSource, content);
        Drawable image = contentBinder.getImage(context, value);
        // The default is fetched only when the main image is missing and the default resolves to a
        // different name, so the same lookup is not repeated.
        if(image == null && defaultSource != null) {
          String defaultValue = ValueResolver.getValue(context, defaultSource, content);
          if(defaultValue != null) {
            if(!defaultValue.equals(value)) {
              image = contentBinder.getImage(context, defaultValue);
            }
          }
        }
        // A null image clears the view.
        imageView.setImageDrawable(image);
      } else if(binding.getSource().has("url")) {
        value = ValueResolver.getValueForKey(context, binding.getSource(), content, "url");
        Drawable defaultImage = contentBinder.getImage(context, ValueResolver.getValue(context, defaultSource, content));

        // An empty URL shows the default image if there is one; otherwise the view is left
        // unchanged.
        if(!TextUtils.isEmpty(value)) {
          loadImage(context, defaultImage, value, imageView, binding.getSource());
        } else if(defaultImage != null) {
          imageView.setImageDrawable(defaultImage);
        }
      }
    } catch (IOException e) {
      // An IOException is logged, and the value resolved so far is still returned.
      Log.e(TAG, "Failed to bind " + binding.getSource() + " to " + binding.getView(), e);
    }
    return value;
  }

  private void loadImage(Context context, Drawable defaultImage, String value, ImageView imageView, JSONObject source) {
    // An "auth" of "dynappdataobject" selects the data-object loader; any other or missing value
    // selects the plain URL loader.
    if("dynappdataobject".equals(source.optString("auth", null))) {
      UrlImageLoader.getInstance(context).loadDataObjectImage(context, value, imageView, defaultImage, source);
    } else {
      UrlImageLoader.getInstance(context).loadImage(context, value, imageView, defaultImage, source);
    }
  }
}
