/*
 * Stand-in for Google Play services' fused LocationListener: the real one ships with Play services,
 * a host program on the device that is not available here.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
