/*
 * Stand-in for Google Play services' maps BitmapDescriptorFactory: the real one ships with Play
 * services, a host program on the device that is not available here.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }

    /**
     * A round pin with a point at the bottom, filled with the given hue (0 to 360; 0 is red, the
     * pin used when a marker has no icon).
     */
    public static BitmapDescriptor defaultMarker(float hue) {
        // Works before any map exists, unlike Play services, whose factory throws until maps are
        // initialized.
        float density = Resources.getSystem().getDisplayMetrics().density;
        int width = Math.round(22 * density);
        int height = Math.round(36 * density);
        float radius = width / 2f;
        Bitmap pin = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pin);

        Path path = new Path();
        path.addArc(new RectF(0, 0, width, width), 150, 240);
        path.lineTo(radius, height);
        path.close();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[] {hue, 0.85f, 0.9f}));
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.HSVToColor(new float[] {hue, 1f, 0.45f}));
        canvas.drawPath(path, paint);
        canvas.drawCircle(radius, radius, radius / 3, paint);
        return new BitmapDescriptor(pin);
    }
}
