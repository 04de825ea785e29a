/*
 * Stand-in for Google Play services' maps LatLng: the real one ships with Play services, a host
 * program on the device that is not available here.
 */
package com.google.android.gms.maps.model;

/**
 * A position in degrees.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Kept unclamped, unlike Play services.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
