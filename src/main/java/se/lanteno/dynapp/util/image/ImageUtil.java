/*
 * Loads an image from a URI and turns it upright according to its EXIF orientation tag, and writes
 * a bitmap to a file as JPEG. The loader returns null only when nothing can be decoded; any later
 * failure still yields the unrotated image.
 */
package se.lanteno.dynapp.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import se.lanteno.dynapp.IO;

public class ImageUtil {
    private static final String TAG = ImageUtil.class.getSimpleName();

    /**
     * Declares IOException, but every exception is caught here, so callers only ever see null
     * (image not decodable) or a bitmap, rotated if EXIF reading and rotation succeeded.
     */
    public static Bitmap createBitmapExifRotated(final Context context, final Uri uri) throws IOException {
        Bitmap bitmap = null;
        int rotationDegrees = 0;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Exception e) {
            Log.e(TAG, "No image to rotate.", e);
            return null;
        }
        try {
            ExifInterface exif = new ExifInterface(uri.getPath());

            // A missing tag falls back to ORIENTATION_NORMAL, which the switch maps to 0 degrees.
            int orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);

            // Only the three plain rotations are mapped; any other value, mirrored ones included,
            // leaves rotationDegrees at 0 and the copy below is unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationDegrees = 270;
                    break;
            }

            Matrix matrix = new Matrix();
            matrix.preRotate(rotationDegrees);

            // With a 90-degree matrix a 4000x3000 source becomes 3000x4000; the filter flag
            // smooths the resampling.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        } catch (Exception e) {
            // On failure bitmap still holds the last bitmap created, so the unrotated image is
            // returned.
            Log.e(TAG, "Failed to rotate image " + rotationDegrees + " degrees");
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as JPEG to destination's file path with the given quality; returns false
     * for a null bitmap or when the file cannot be opened.
     */
    public static boolean compressAndSaveBitmap(Bitmap bitmap, int quality, Uri destination) {
        if (bitmap == null) {
            // There is no bitmap to compress
            return false;
        }
        boolean success = true;
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(destination.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        } catch (FileNotFoundException ex) {
            Log.d(TAG, "Failed to persist image", ex);
            success = false;
        } finally {
            // Runs on both paths so the stream is closed whether or not opening succeeded.
            IO.closeQuietly(stream);
        }
        return success;
    }
}
