/*
 * Stand-in for Google Play services' maps MarkerOptions: the real one ships with Play services, a
 * host program on the device that is not available here.
 */
package com.google.android.gms.maps.model;

/**
 * What a marker shows; handed to GoogleMap.addMarker.
 */
public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** {@code null} keeps the default pin. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
