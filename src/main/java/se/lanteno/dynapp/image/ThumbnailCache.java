/*
 * Produces 100-pixel-high thumbnails of images reached through DataProvider and keeps them as PNG
 * files in a subdirectory of the app cache. getThumbnail checks that the path is available and
 * derives a file name from the provider's etag and the path. It then either loads that file or
 * calls createThumbnail, which decodes the image at a reduced sample size, scales it, writes it
 * under the same name and returns it. Running out of memory while decoding yields null instead of
 * a Drawable.
 */
package se.lanteno.dynapp.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.IO;

public final class ThumbnailCache {

    private static final String CACHE_DIR = "dynapp-thumbnail";
    /**
     * Target thumbnail height in pixels; the width follows the source aspect ratio.
     */
    private static final int HEIGHT = 100;

    private final Context context;

    public ThumbnailCache(Context context) {
        this.context = context;
    }

    public Drawable getThumbnail(String path) throws IOException {
        DataProvider provider = new DataProvider(context);
        if (!provider.available(path)) {
            throw new IOException("Image not found: " + path);
        }
        String thumbnail = getThumbnailName(provider, path);
        Drawable d;
        if (!cached(thumbnail)) {
            d = createThumbnail(path);
        } else {
            String location = new File(getCacheDir(), thumbnail).getAbsolutePath();
            try {
                d = new BitmapDrawable(context.getResources(), location);
            } catch (OutOfMemoryError e) {
                d = null;
            }
        }
        return d;
    }

    private static String getThumbnailName(DataProvider provider, String path)
            throws IOException {
        // Putting the etag in the name means a changed image gets a new file name, so its stale
        // thumbnail is not reused.
        return String.format("%s-%s", provider.getEtag(path), path);
    }

    private boolean cached(String thumbnail) throws IOException {
        return new File(getCacheDir(), thumbnail).canRead();
    }

    private Drawable createThumbnail(String path) throws IOException {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight without allocating pixels, but it
            // spends the stream, so a fresh one is opened for the real decode.
            option.inJustDecodeBounds = true;
            in = new DataProvider(context).getInputStream(path);
            // To get the dimensions of the image
            BitmapFactory.decodeStream(in, null, option);

            IO.closeQuietly(in);

            option.inJustDecodeBounds = false;
            option.inSampleSize = selectSampleSize(option.outHeight);

            in = new DataProvider(context).getInputStream(path);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, option);

            // Integer division keeps the aspect ratio approximately, e.g. 800 by 600 gives a width
            // of 800 * 100 / 600 = 133.
            int width = option.outWidth * HEIGHT / option.outHeight;
            bitmap = Bitmap.createScaledBitmap(bitmap, width, HEIGHT, true);

            out = new FileOutputStream(
                    new File(getCacheDir(), getThumbnailName(new DataProvider(context), path)));

            // PNG is lossless, so the quality argument of 0 has no effect on the written file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);

            return new BitmapDrawable(context.getResources(), bitmap);

        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            IO.closeQuietly(in);
            IO.closeQuietly(out);
        }
    }

    /**
     * Returns the largest power of two, up to 128, that keeps the sampled height at or above
     * HEIGHT; e.g. 1000 gives 2, 4, 8, then 62.5 ends the loop, so 8, while any height under 200
     * gives 1.
     */
    private static int selectSampleSize(int height) {
        int sampleSize = 1;
        for (int i = 1; i < 8; i++) {
            double ratio = height / (Math.pow(2, i));
            if (ratio >= HEIGHT) {
                sampleSize = (int)Math.pow(2, i);
            } else {
                break;
            }
        }
        return sampleSize;
    }

    public File getCacheDir() {
        // mkdirs runs on every call, so the directory exists before cached() or createThumbnail
        // touches a file in it.
        File cache = new File(context.getCacheDir().getPath() + File.separator + CACHE_DIR);
        cache.mkdirs();
        return cache;
    }
}
