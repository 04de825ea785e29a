/*
 * Stand-in for Google Play services' LocationServices: the real one ships with Play services, a
 * host program on the device that is not available here.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
