package se.lanteno.dynapp.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

import se.lanteno.dynapp.cell.dynamic.PositionView;

/**
 * Map cell: hosts a map and, once its position is bound, tells its listeners the map and the
 * position so they can place the camera and pin.
 */
public class MapView extends FrameLayout implements PositionView {

	public interface MapListener {
		void mapReady(GoogleMap map, double lat, double lng);
	}

	private final GoogleMap map;
	private final List<MapListener> listeners = new ArrayList<MapListener>();
	private boolean hasPosition;
	private double lat;
	private double lng;

	public MapView(Context context) {
		super(context);
		com.google.android.gms.maps.MapView mapView = new com.google.android.gms.maps.MapView(context);
		addView(mapView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// A null Bundle means no saved map state to restore.
		mapView.onCreate(null);
		// Called at once because the map view gets no other lifecycle calls here.
		mapView.onResume();
		map = mapView.getMap();
	}

	/**
	 * A listener added after the position is known is told at once.
	 */
	public void addListener(MapListener listener) {
		listeners.add(listener);
		if (hasPosition) {
			listener.mapReady(map, lat, lng);
		}
	}

	@Override
	public void setPosition(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
		// Every call tells all listeners again, so a moved position reaches them too.
		hasPosition = true;
		for (MapListener listener : listeners) {
			listener.mapReady(map, lat, lng);
		}
	}
}
