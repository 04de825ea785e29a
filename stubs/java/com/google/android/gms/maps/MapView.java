/*
 * Stand-in for Google Play services' MapView: the real one shows map tiles through Play services, a
 * host program on the device that is not available here. This one draws the markers of its
 * GoogleMap on a plain background, projected from the camera, and handles taps, pans, zooms and
 * marker drags itself.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final int BACKGROUND = Color.rgb(232, 228, 216);
    private static final int GRID = Color.rgb(214, 209, 196);
    private final GoogleMap map;
    private final boolean zoomControlsEnabled;
    private final boolean zoomGesturesEnabled;
    private final boolean scrollGesturesEnabled;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF infoWindow = new RectF();
    private final RectF zoomIn = new RectF();
    private final RectF zoomOut = new RectF();
    private final GestureDetector gestures;
    /** The marker whose info window is open, if any. */
    private Marker infoMarker;
    private Marker draggedMarker;

    public MapView(Context context) {
        this(context, null);
    }

    /** {@code options} may be null for the defaults: camera on 0,0 at the widest zoom, all controls on. */
    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        if (options == null) {
            options = new GoogleMapOptions();
        }
        CameraPosition camera = options.camera != null ? options.camera : new CameraPosition(new LatLng(0, 0), GoogleMap.MIN_ZOOM);
        map = new GoogleMap(this, camera);
        zoomControlsEnabled = options.zoomControlsEnabled;
        zoomGesturesEnabled = options.zoomGesturesEnabled;
        scrollGesturesEnabled = options.scrollGesturesEnabled;
        density = getResources().getDisplayMetrics().density;
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            // A double tap is the only zoom gesture here; the real map also zooms by pinching and
            // zooms out with a two-finger tap.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoomGesturesEnabled) {
                    zoomBy(1);
                } else {
                    tap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null && marker.isDraggable()) {
                    draggedMarker = marker;
                    if (map.onMarkerDragListener != null) {
                        map.onMarkerDragListener.onMarkerDragStart(marker);
                    }
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scrollGesturesEnabled) {
                    LatLng target = map.fromScreen(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY);
                    map.setCamera(new CameraPosition(target, map.camera.zoom));
                }
                return true;
            }
        });
        setWillNotDraw(false);
    }

    /**
     * Never null here, unlike the real getMap, which gives null while the map is not ready, for
     * example when Google Play services is not available.
     */
    public GoogleMap getMap() {
        return map;
    }

    /** The host activity's lifecycle; the stand-in's map is ready from the start, so these do nothing. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.notifyCameraChange();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // The map keeps its gestures from scrolling parents.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The gesture detector sends no moves after a long press, so drags are followed here.
        if (draggedMarker != null) {
            Marker marker = draggedMarker;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                marker.setPosition(map.fromScreen(event.getX(), event.getY()));
                if (map.onMarkerDragListener != null) {
                    map.onMarkerDragListener.onMarkerDrag(marker);
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                draggedMarker = null;
                if (map.onMarkerDragListener != null) {
                    map.onMarkerDragListener.onMarkerDragEnd(marker);
                }
            }
        }
        gestures.onTouchEvent(event);
        return true;
    }

    /** A tap works the zoom buttons, opens the tapped info window, or opens the tapped marker's. */
    private void tap(float x, float y) {
        if (zoomControlsEnabled && zoomIn.contains(x, y)) {
            zoomBy(1);
        } else if (zoomControlsEnabled && zoomOut.contains(x, y)) {
            zoomBy(-1);
        } else if (infoWindow.contains(x, y)) {
            if (map.onInfoWindowClickListener != null) {
                map.onInfoWindowClickListener.onInfoWindowClick(infoMarker);
            }
        } else {
            Marker marker = markerAt(x, y);
            if (marker == null || map.onMarkerClickListener == null || !map.onMarkerClickListener.onMarkerClick(marker)) {
                infoMarker = marker;
                invalidate();
            }
        }
    }

    private void zoomBy(float levels) {
        map.setCamera(new CameraPosition(map.camera.target, map.camera.zoom + levels));
    }

    /** The topmost marker whose icon covers the point. */
    private Marker markerAt(float x, float y) {
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            Bitmap icon = marker.getIcon().getBitmap();
            float left = map.screenX(marker.getPosition()) - icon.getWidth() / 2f;
            float bottom = map.screenY(marker.getPosition());
            if (x >= left && x <= left + icon.getWidth() && y >= bottom - icon.getHeight() && y <= bottom) {
                return marker;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND);
        drawGrid(canvas);
        if (map.myLocationEnabled) {
            drawMyLocation(canvas);
        }
        for (Marker marker : map.markers) {
            Bitmap icon = marker.getIcon().getBitmap();
            canvas.drawBitmap(icon, map.screenX(marker.getPosition()) - icon.getWidth() / 2f,
                    map.screenY(marker.getPosition()) - icon.getHeight(), null);
        }
        infoWindow.setEmpty();
        if (infoMarker != null && map.markers.contains(infoMarker) && infoMarker.getTitle() != null) {
            drawInfoWindow(canvas, infoMarker);
        }
        zoomIn.setEmpty();
        zoomOut.setEmpty();
        if (zoomControlsEnabled) {
            drawZoomControls(canvas);
        }
    }

    /** Lines one tile apart, so panning and zooming show. */
    private void drawGrid(Canvas canvas) {
        float spacing = (float) (GoogleMap.TILE_SIZE * density * Math.pow(2, map.camera.zoom - Math.floor(map.camera.zoom)));
        float left = map.screenX(new LatLng(0, -180)) % spacing;
        float top = map.screenY(new LatLng(GoogleMap.latitude(0), 0)) % spacing;
        paint.setColor(GRID);
        paint.setStrokeWidth(density);
        for (float x = left; x < getWidth(); x += spacing) {
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
        for (float y = top; y < getHeight(); y += spacing) {
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }

    /**
     * Only a dot at the passive provider's last known fix is drawn, and only when the view
     * redraws; the real map also draws an accuracy circle and by default shows a my-location
     * button.
     */
    private void drawMyLocation(Canvas canvas) {
        Location location = null;
        try {
            LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            location = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException e) {
            // Without the location permission there is no dot.
        }
        if (location != null) {
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(map.screenX(position), map.screenY(position), 8 * density, paint);
            paint.setColor(Color.rgb(66, 133, 244));
            canvas.drawCircle(map.screenX(position), map.screenY(position), 6 * density, paint);
        }
    }

    /** A white box with the title and snippet above the marker's icon. */
    private void drawInfoWindow(Canvas canvas, Marker marker) {
        float pad = 8 * density;
        paint.setTextSize(14 * density);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        float width = paint.measureText(marker.getTitle());
        paint.setTypeface(Typeface.DEFAULT);
        if (marker.getSnippet() != null) {
            width = Math.max(width, paint.measureText(marker.getSnippet()));
        }
        float line = paint.getFontSpacing();
        float height = line * (marker.getSnippet() != null ? 2 : 1) + 2 * pad;
        float x = map.screenX(marker.getPosition());
        float bottom = map.screenY(marker.getPosition()) - marker.getIcon().getBitmap().getHeight();
        infoWindow.set(x - width / 2 - pad, bottom - height, x + width / 2 + pad, bottom);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(infoWindow, 4 * density, 4 * density, paint);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(marker.getTitle(), infoWindow.left + pad, infoWindow.top + pad + line - paint.descent(), paint);
        paint.setTypeface(Typeface.DEFAULT);
        if (marker.getSnippet() != null) {
            paint.setColor(Color.DKGRAY);
            canvas.drawText(marker.getSnippet(), infoWindow.left + pad, infoWindow.top + pad + 2 * line - paint.descent(), paint);
        }
    }

    /** A + button above a - button in the lower right corner. */
    private void drawZoomControls(Canvas canvas) {
        float size = 40 * density;
        float margin = 12 * density;
        zoomOut.set(getWidth() - margin - size, getHeight() - margin - size, getWidth() - margin, getHeight() - margin);
        zoomIn.set(zoomOut.left, zoomOut.top - size, zoomOut.right, zoomOut.top);
        paint.setStrokeWidth(2 * density);
        for (RectF button : new RectF[] {zoomIn, zoomOut}) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(button, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            canvas.drawRect(button, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawLine(button.centerX() - size / 4, button.centerY(), button.centerX() + size / 4, button.centerY(), paint);
        }
        canvas.drawLine(zoomIn.centerX(), zoomIn.centerY() - size / 4, zoomIn.centerX(), zoomIn.centerY() + size / 4, paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
