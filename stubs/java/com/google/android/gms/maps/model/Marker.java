/*
 * Stand-in for Google Play services' maps Marker: the real one ships with Play services, a host
 * program on the device that is not available here.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.List;

/**
 * A marker on a map, made by GoogleMap.addMarker. Its title and snippet show in an info window
 * when it is tapped.
 */
public final class Marker {
    private final String id;
    private final List<Marker> markers;
    private final View mapView;
    /**
     * Title, snippet and icon are fixed here; Play services also offers setters for them.
     */
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private LatLng position;
    private boolean draggable;

    /**
     * Made by the stand-in map only: {@code markers} is the map's list this marker is in, and
     * {@code mapView} the view that draws it.
     */
    public Marker(String id, MarkerOptions options, List<Marker> markers, View mapView) {
        this.id = id;
        this.markers = markers;
        this.mapView = mapView;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker(0f);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        mapView.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The icon to draw: the one of the options, or the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /** A draggable marker is picked up with a long press and dropped where the finger lifts. */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void remove() {
        markers.remove(this);
        mapView.invalidate();
    }
}
