/*
 * Stand-in for Google Play services' GoogleMapOptions: the real one ships with Play services, a
 * host program on the device that is not available here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Settings for a new map view. The stand-in map is always north up and never rotates, so the
 * compass and rotate settings change nothing.
 */
public final class GoogleMapOptions {
    CameraPosition camera;
    boolean zoomControlsEnabled = true;
    boolean zoomGesturesEnabled = true;
    boolean scrollGesturesEnabled = true;

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    /** The + and - buttons in the lower right corner. */
    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
        return this;
    }

    /** Zooming in with a double tap. */
    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        // No pinch zoom here; in Play services this setting also covers pinching.
        this.zoomGesturesEnabled = enabled;
        return this;
    }

    /** Panning by dragging the map. */
    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        this.scrollGesturesEnabled = enabled;
        return this;
    }
}
