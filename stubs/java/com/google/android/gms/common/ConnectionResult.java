/*
 * Stand-in for Google Play services' ConnectionResult: the real one ships with Play services, a
 * host program on the device that is not available here.
 */
package com.google.android.gms.common;

/**
 * Why a GoogleApiClient could not connect.
 */
public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
