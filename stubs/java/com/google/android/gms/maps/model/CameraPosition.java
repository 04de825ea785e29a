/*
 * Stand-in for Google Play services' maps CameraPosition: the real one ships with Play services, a
 * host program on the device that is not available here.
 */
package com.google.android.gms.maps.model;

/**
 * Where the map looks: the centre position and the zoom level (the world is 256 dp wide at zoom 0
 * and doubles with each level).
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * Unlike Play services: no tilt, bearing.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
