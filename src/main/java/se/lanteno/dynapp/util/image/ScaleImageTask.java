/*
 * Loads an image through ImageUtil with EXIF rotation in the background, shrinks it so its longer
 * side fits maxSize, and hands the result, or null on failure, to the listener on the UI thread.
 */
package se.lanteno.dynapp.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

public class ScaleImageTask extends AsyncTask<Uri, Void, Bitmap> {
    private static final String TAG = ScaleImageTask.class.getSimpleName();

    private Context context;
    private ImageScalingListener listener;
    /**
     * Largest allowed side in pixels; zero or less turns scaling off.
     */
    private int maxSize;

    public ScaleImageTask(Context context, ImageScalingListener listener, int maxSize) {
        this.context = context;
        this.listener = listener;
        this.maxSize = maxSize;
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        Uri uri = params[0];
        Bitmap bitmap;
        try {
            bitmap = ImageUtil.createBitmapExifRotated(context, uri);

            // Scaling only ever shrinks; an image whose longer side is already within maxSize is
            // returned as loaded.
            if (bitmap != null && maxSize > 0 && maxSize < Math.max(bitmap.getHeight(), bitmap.getWidth())) {
                // Example: maxSize 1024 and a 4000x3000 image give factor 0.256, so 1024x768; the
                // int casts truncate.
                double factor = (double) maxSize / Math.max(bitmap.getHeight(), bitmap.getWidth());
                int scaledWidth = (int) (bitmap.getWidth() * factor);
                int scaledHeight = (int) (bitmap.getHeight() * factor);

                Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                // The full-size bitmap is no longer needed once the smaller copy exists, so its
                // pixel memory is freed.
                bitmap.recycle();
                bitmap = scaleBitmap;
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to load image", e);
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap newBitmap) {
        listener.scalingFinished(newBitmap);
    }

    public static interface ImageScalingListener {
        public void scalingFinished(Bitmap newBitmap);
    }

}
