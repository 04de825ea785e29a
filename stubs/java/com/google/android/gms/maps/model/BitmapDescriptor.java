/*
 * Stand-in for Google Play services' maps BitmapDescriptor: the real one ships with Play services,
 * a host program on the device that is not available here.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The image of a marker, drawn with its bottom centre on the marker's position.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Used by the stand-in map view to draw the marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
