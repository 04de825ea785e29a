/*
 * Stand-in for Google Play services' Api: the real one ships with Play services, a host program on
 * the device that is not available here.
 */
package com.google.android.gms.common.api;

/**
 * Names a service that a GoogleApiClient is built for (LocationServices.API); the stand-in client
 * needs nothing from it.
 */
public final class Api {
}
