/*
 * Stand-in for Google Play services' LocationRequest: the real one ships with Play services, a host
 * program on the device that is not available here.
 */
package com.google.android.gms.location;

/**
 * How often and how precisely locations are wanted; FusedLocationProviderApi turns it into a
 * LocationManager request.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /**
     * Zero by default, unlike Play services' one hour.
     */
    long interval;
    int priority;

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** LocationManager has no such limit; it sends at most one location per interval. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
