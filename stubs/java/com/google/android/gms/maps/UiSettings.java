/*
 * Stand-in for Google Play services' maps UiSettings: the real one ships with Play services, a host
 * program on the device that is not available here.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    /** The stand-in map is always north up, so it never shows a compass. */
    public void setCompassEnabled(boolean enabled) {
    }
}
