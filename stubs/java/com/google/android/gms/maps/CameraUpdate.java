/*
 * Stand-in for Google Play services' maps CameraUpdate: the real one ships with Play services, a
 * host program on the device that is not available here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move, made by CameraUpdateFactory: either a fixed position, or bounds to fit into the
 * map's size less a padding.
 */
public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position) {
        this.position = position;
        this.bounds = null;
        this.padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.position = null;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera position this update gives on a map of the given size in pixels.
     *
     * @throws IllegalStateException when fitting bounds into a map that has not been laid out.
     */
    CameraPosition resolve(int width, int height, float density) {
        if (bounds == null) {
            return position;
        }
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Bounds can not be fitted before the map has a size");
        }
        double west = GoogleMap.worldX(bounds.southwest.longitude);
        double east = GoogleMap.worldX(bounds.northeast.longitude);
        double north = GoogleMap.worldY(bounds.northeast.latitude);
        double south = GoogleMap.worldY(bounds.southwest.latitude);
        // Pixels per world width that make the box fit; a single point gets the closest zoom.
        double scale = Math.min(Math.max(width - 2 * padding, 1) / (east - west),
                Math.max(height - 2 * padding, 1) / (south - north));
        float zoom = (float) (Math.log(scale / (GoogleMap.TILE_SIZE * density)) / Math.log(2));
        LatLng target = new LatLng(GoogleMap.latitude((north + south) / 2), GoogleMap.longitude((west + east) / 2));
        return new CameraPosition(target, Math.min(zoom, GoogleMap.MAX_ZOOM));
    }
}
