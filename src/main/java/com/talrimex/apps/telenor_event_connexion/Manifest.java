/*
 * Holds the app-specific permission names C2D_MESSAGE and MAPS_RECEIVE as string constants, each
 * prefixed with the app package.
 */
package com.talrimex.apps.telenor_event_connexion;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talrimex.apps.telenor_event_connexion.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.talrimex.apps.telenor_event_connexion.permission.MAPS_RECEIVE";
    }
}
