/*
 * Static Android UI utilities: dp and px conversion, drawable cleanup, screen size, list
 * scrolling, custom action bar titles, grid scale factors, color darkness and bitmap limits. The
 * bitmap helpers work together. getImageSize reads an image's bounds through a DataProvider
 * without decoding pixels. limitingOptions then uses those bounds to build BitmapFactory.Options
 * capped at 2048x2048, either by target size or by power-of-two sampling.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class UI {

    private static final String TAG = UI.class.getSimpleName();

    public static final int REFERENCE_SCREEN_WIDTH = 320;

    /**
     * Converts pixels to density independent pixels using the screen density.
     *
     * DP: density independent pixel
     * PX: actual pixel
     *
     * DP = PX / (densityDpi / 160)
     *
     * @return dp Conversion to dp
     */
    public static int pxToDp(Resources res, int px) {
        // Get the screen's density scale
        final float scale = res.getDisplayMetrics().densityDpi / 160f;
        // Truncates toward zero; at densityDpi 480 the scale is 3, so 100px gives 33dp.
        return (int) (px / scale);
    }

    public static int dpToPx(Context context, int dp) {
        double px;
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel; at density 1.5, 1dp gives
        // 2.0 and so 2px.
        px = dp * (displaymetrics.density) + 0.5;
        return (int) px;
    }

    /**
     * Unlike the int overload, this truncates without rounding, so at density 1.5, 1dp gives 1px.
     * Zero returns 0 without reading display metrics.
     */
    public static int dpToPx(Context context, double dp) {
        int px = 0;
        if (dp != 0) {
            DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
            px = (int) (dp * displaymetrics.density);
        }
        return px;
    }

    public static void unbindDrawables(View view) {

        // Clearing the callback detaches the drawable from its view.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            if (((ImageView) view).getDrawable() != null) {
                ((ImageView) view).getDrawable().setCallback(null);
            }
        }
        // AdapterView is excluded because its removeAllViews throws UnsupportedOperationException,
        // so its children stay attached. Other groups have their children unbound depth-first
        // before the group is emptied.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Gets the size of the screen
     *
     * @return the screen size, or an empty point if context is null
     */
    public static Point getScreenSize(Context context) {
        Point size;

        if (context == null) {
            size = new Point();
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            size = new Point();
            // API 13 and later fill the point through getSize; older versions use the deprecated
            // getWidth and getHeight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(size);
            } else {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }
        }

        return size;
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        if (view != null) {
            // A null view is ignored. setBackground needs API 16, so older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        }
    }

    // Smooth scrolling is only used on API >= 11
    public static void scrollToPosition(final ListView list, final int position) {

        // Scrolls one pixel toward the target, then waits for a pre-draw pass in which the list
        // has a height before smooth-scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (position <= list.getFirstVisiblePosition()) {
                list.smoothScrollBy(-1, 1);
            } else {
                list.smoothScrollBy(1, 1);
            }

            ViewTreeObserver observer = list.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (list.getHeight() == 0) {
                        // Returning true keeps the listener and lets the frame draw while the list
                        // is still unmeasured.
                        return true;
                    }
                    ViewTreeObserver observer = list.getViewTreeObserver();
                    // Removed before scrolling so the scroll runs only once. Returning false
                    // cancels this frame's draw. The target item ends 16dp below the list top
                    // after a 500ms scroll.
                    observer.removeOnPreDrawListener(this);
                    list.smoothScrollToPositionFromTop(position, UI.dpToPx(list.getContext(), 16), 500);
                    return false;
                }
            });
        } else {
            // Below API 11 the list jumps straight to the position.
            list.setSelection(position);
        }
    }

    public static void setActionBarTitle(AppCompatActivity activity, Theme theme, String title) {
        // Expects a support action bar; unlike setActionbarTitleAndSubtitle, this makes no null
        // checks.
        ActionBar actionBar = activity.getSupportActionBar();
        // The built-in title is cleared so that only the custom view shows.
        actionBar.setTitle("");
        actionBar.setCustomView(createTitleView(activity, theme, title));
        actionBar.setDisplayShowCustomEnabled(true);
    }

    public static void setActionbarTitleAndSubtitle(AppCompatActivity activity, Theme theme, String title, String subtitle) {
        if (activity == null) return;
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            Log.e(TAG, "Could not set title with null actionbar");
            return;
        }

        View titleView;
        // A null or empty subtitle gives the single-line title view.
        if (!TextUtils.isEmpty(subtitle)) {
            titleView = createTitleSubtitleView(activity, theme, title, subtitle);
        } else {
            titleView = createTitleView(activity, theme, title);
        }
        actionBar.setTitle("");
        actionBar.setCustomView(titleView);
        actionBar.setDisplayShowCustomEnabled(true);

    }

    private static TextView createTitleView(AppCompatActivity activity, Theme theme, String title) {
        TextView titleView = createTextView(activity, title, theme, "title");
        titleView.setLayoutParams(new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        return titleView;
    }

    private static View createTitleSubtitleView(AppCompatActivity activity, Theme theme, String title, String subtitle) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT));

        TextView titleView = createTextView(activity, title, theme, "title");
        // Height 0 with weight 1 lets the title take the height left after the wrap-content
        // subtitle.
        titleView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1
        ));
        layout.addView(titleView);

        TextView subTitleView = createTextView(activity, subtitle, theme, "subtitle");
        subTitleView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        layout.addView(subTitleView);

        int padding = UI.dpToPx(activity, 4);
        layout.setPadding(0, padding, 0, padding);
        return layout;
    }

    private static TextView createTextView(AppCompatActivity activity, String title, Theme theme, String fontStyle) {
        TextView titleView = new TextView(activity);
        titleView.setMaxLines(1);
        // One line, centered and ellipsized at the end; a null title shows as empty text.
        titleView.setSingleLine();
        titleView.setGravity(Gravity.CENTER);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setText(title == null ? "" : title);

        // fontStyle selects both the font and the color; the text is white when the theme has no
        // color under that key.
        theme.setFont(titleView, fontStyle);
        if (theme.hasColor(fontStyle)) {
            titleView.setTextColor(theme.getColor(fontStyle));
        } else {
            titleView.setTextColor(Color.WHITE);
        }
        return titleView;
    }

    /**
     * Returns a factor of at least 1 by which minImageSize can grow so the columns fill the width
     * left after margins, with one more margin than there are columns. Example: width 1000, size
     * 250, margin 20 starts at 4 columns; 1000 - 5*20 = 900 fits only 3. With 3 columns, 1000 -
     * 4*20 = 920 fits 3 and the loop stops. 920 % 750 = 170, or 56 per column, and 1 + 56/250
     * gives 1.224.
     */
    public static double resolveScaleFactorToFit(Point screenSize, int minImageSize, int targetMargin) {
        // Find number of columns
        int columns = screenSize.x / minImageSize;
        int columnWidth;

        // Remove one margin more than the number of columns from the available width
        // and recalculate the number of columns until they fit
        int tempColumns;
        // Each pass retries with the smaller column count, since fewer columns need fewer margins;
        // the count never rises.
        while (true) {
            columnWidth = screenSize.x - ((columns + 1) * targetMargin);
            tempColumns = columnWidth / minImageSize;

            if (tempColumns >= columns) break;
            columns = tempColumns;
        }

        int remainder = columnWidth % (minImageSize * columns);
        double spaceForEachColumn = (double) remainder / columns;

        // The int cast applies to spaceForEachColumn before the division, so the leftover space is
        // floored to whole pixels.
        return 1 + (int) spaceForEachColumn / (double) minImageSize;
    }

    /**
     * Same as above without margins: width 1080 and size 300 give 3 columns, 1080 % 900 = 180, or
     * 60 per column, so the factor is 1 + 60/300 = 1.2.
     */
    public static double resolveScaleFactorToFit(Point screenSize, int minImageSize) {
        // Find number of columns
        int columns = screenSize.x / minImageSize;

        int remainder = screenSize.x % (minImageSize * columns);
        double spaceForEachColumn = (double) remainder / columns;

        return 1 + (int) spaceForEachColumn / (double) minImageSize;
    }

    /**
     * Determines if a color is 'dark'
     *
     * @param color the color to check
     * @return is color dark
     */
    public static boolean isColorDark(int color) {
        // Weighs red, green and blue by 0.299, 0.587 and 0.114 and ignores alpha. Gray 128 gives
        // darkness about 0.498, which is not dark; gray 127 gives about 0.502, which is dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }

    /**
     * Only a BitmapDrawable is resized; other drawables come back unchanged. The smaller of the
     * two scale factors is used, so the result fits both limits and keeps its aspect ratio. Small
     * bitmaps are enlarged too, and 400x200 into 100x100 scales by 0.25 to 100x50. Height comes
     * before width in the parameters.
     */
    public static Drawable resizeDrawable(Resources res, Drawable original, float maxHeight, float maxWidth) {

        if (original instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) original).getBitmap();

            int width = b.getWidth();
            int height = b.getHeight();

            float newWidth = maxWidth;
            float newHeight = maxHeight;

            float scaleWidth = newWidth / width;
            float scaleHeight = newHeight / height;

            // Use the smallest dimension to avoid distortion
            float factor = Math.min(scaleWidth, scaleHeight);

            Matrix matrix = new Matrix();
            matrix.postScale(factor, factor);

            Bitmap resizedBitmap = Bitmap.createBitmap(b, 0, 0, width, height, matrix, false);
            return new BitmapDrawable(res, resizedBitmap);
        }

        return original;
    }

    public static int actionbarHeight(Context context) {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // Returns 0 when the actionBarSize attribute does not resolve in the context's theme.
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Width and height limits used by limitingOptions.
     */
    public static int getMaxBitmapWidth() {
        return 2048;
    }

    public static int getMaxBitmapHeight() {
        return 2048;
    }

    public static Point getImageSize(DataProvider dp, String url) throws IOException {
        InputStream in = null;
        try {
            in = dp.getInputStream(url);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // inJustDecodeBounds reads only the header and allocates no pixels; if decoding fails,
            // BitmapFactory reports -1 for width and height. The finally block closes the stream
            // after success or failure.
            BitmapFactory.decodeStream(in, null, o);
            return new Point(o.outWidth, o.outHeight);
        } finally {
            IO.closeQuietly(in);
        }
    }

    /**
     * The returned sample size is always 1 or a power of two. Example: 5000x3000 against 2048
     * samples by 2 to 2500x1500, which is still too wide; 5000/4 = 1250 fits, so the result is 4.
     */
    private static int minimumInSampleSize(Point size, int maxWidth, int maxHeight, int inSampleSize) {
        // When the image already fits, the inSampleSize passed in comes back unchanged; otherwise
        // it is replaced, starting from 2.
        if (size.x > maxWidth || size.y > maxHeight) { // Too big image
            final int halfHeight = size.y / 2;
            final int halfWidth = size.x / 2;

            // Double the sample size (power of 2) until the sampled dimensions fit within the limits
            inSampleSize = 2;
            // Dividing the half sizes by inSampleSize / 2 matches dividing the full sizes by
            // inSampleSize, apart from rounding.
            while ((halfHeight / (inSampleSize / 2)) > maxHeight || (halfWidth / (inSampleSize / 2)) > maxWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static BitmapFactory.Options limitingOptions(DataProvider dp, String url, boolean qualityOverPerformance) throws IOException {
        BitmapFactory.Options options;
        Point size = getImageSize(dp, url);
        // Quality mode only sets outWidth and outHeight to a target size and leaves inSampleSize
        // at its default. The other mode sets a power-of-two inSampleSize.
        if (qualityOverPerformance) {
            options = scaleToFit(size.y, size.x, getMaxBitmapHeight(), getMaxBitmapWidth());
        } else {
            int inSampleSize = minimumInSampleSize(size, getMaxBitmapWidth(), getMaxBitmapHeight(), 1);
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;

            if (inSampleSize != 1) {
                // Sizes assume 4 bytes per pixel; for 5000x3000 the original is 60,000,000 bytes,
                // logged as 57MB.
                int originalMemoryInMegaBytes = ((int) ((((float) (size.x * size.y * 4)) / 1048576)));
                int sampledSizeInMegaBytes = ((int) ((((float) (size.x * size.y * 4)) / (inSampleSize * 1024 * 1024))));
                Log.w(TAG, "Down sampling " + url + " from " + size.x + "x" + size.y + " (" + originalMemoryInMegaBytes + "MB) to " + (size.x / inSampleSize) + "x" + (size.y / inSampleSize) + " (" + sampledSizeInMegaBytes + "MB)");
            }
        }
        return options;
    }

    private static BitmapFactory.Options scaleToFit(int height, int width, int maxHeight, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        double widthRatio = (double) width / (double) maxWidth;
        double heightRatio = (double) height / (double) maxHeight;
        // An image under both limits gets blank options with outWidth and outHeight 0. An image
        // exactly at a limit still goes through the rescale path and keeps its size.
        if ((widthRatio < 1) && (heightRatio < 1)) {
            // No need to resize
            return options;
        }
        // Dividing both sides by the larger ratio makes the tighter limit bind: 4096x1024 against
        // 2048 gives ratios 2 and 0.5, so the result is 2048x512.
        if (widthRatio > heightRatio) {
            options.outHeight = (int) Math.min(height / widthRatio, maxHeight);
            options.outWidth = (int) Math.min(width / widthRatio, maxWidth);
        } else {
            options.outHeight = (int) Math.min(height / heightRatio, maxHeight);
            options.outWidth = (int) Math.min(width / heightRatio, maxWidth);
        }
        Log.d(TAG, "Rescaling image from " + width + "x" + height + " to " + options.outWidth + "x" + options.outHeight);
        return options;
    }
}
