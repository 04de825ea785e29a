/*
 * Stand-in for Google Play services' GoogleMap: the real one ships with Play services, a host
 * program on the device that is not available here. This one keeps the camera, markers and
 * listeners of a stand-in MapView, which draws them.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView (or SupportMapFragment). Positions are projected Web Mercator style: the
 * world is TILE_SIZE dp wide at zoom 0 and doubles with each zoom level.
 */
public final class GoogleMap {
    static final float TILE_SIZE = 256f;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.0511;

    final List<Marker> markers = new ArrayList<Marker>();
    final MapView view;
    CameraPosition camera;
    boolean myLocationEnabled;
    OnCameraChangeListener onCameraChangeListener;
    OnInfoWindowClickListener onInfoWindowClickListener;
    OnMarkerClickListener onMarkerClickListener;
    OnMarkerDragListener onMarkerDragListener;
    private final UiSettings uiSettings = new UiSettings();
    private int markerCount;

    GoogleMap(MapView view, CameraPosition camera) {
        this.view = view;
        this.camera = camera;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        /** Returns true to consume the tap, so no info window opens. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markerCount++, options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        view.invalidate();
    }

    /** Shows the device's last known location (any provider) as a blue dot. */
    public void setMyLocationEnabled(boolean enabled) {
        // Unlike Play services, there is no SecurityException without the location permission and
        // no my-location button; the dot just stays undrawn.
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.resolve(view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density));
    }

    /** The stand-in moves the camera at once, like moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Told, on the main thread after the move, each time the camera or the map's size changes. */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    void setCamera(CameraPosition position) {
        camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
        view.invalidate();
        notifyCameraChange();
    }

    /** Posted, so a listener that moves the camera again is not called from within its own call. */
    void notifyCameraChange() {
        view.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    /** Longitude to a world x from 0 (180 W) to 1 (180 E). */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to a world y from 0 (north edge) to 1 (south edge). */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360 - 180;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh((0.5 - worldY) * 2 * Math.PI)));
    }

    /** A point of the map's view to a position. */
    LatLng fromScreen(float x, float y) {
        double scale = scale();
        return new LatLng(latitude(worldY(camera.target.latitude) + (y - view.getHeight() / 2f) / scale),
                longitude(worldX(camera.target.longitude) + (x - view.getWidth() / 2f) / scale));
    }

    float screenX(LatLng position) {
        return (float) (view.getWidth() / 2f + (worldX(position.longitude) - worldX(camera.target.longitude)) * scale());
    }

    float screenY(LatLng position) {
        return (float) (view.getHeight() / 2f + (worldY(position.latitude) - worldY(camera.target.latitude)) * scale());
    }

    /** Pixels per world width at the current zoom. */
    double scale() {
        return TILE_SIZE * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }
}
