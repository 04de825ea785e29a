/*
 * Configures a single-location map view from JSON attributes: zoom clamped to 1..20, whether to
 * show a pin and its theme colour, whether the pin can be dragged, and whether the map takes
 * touches. apply binds it to a MapView and registers it as the view's listener. Once the map
 * reports ready with a position, mapReady moves the camera, disables the compass and marker
 * popups, optionally covers the map with a click-forwarding overlay and places the pin. Each pin
 * placement, including after a drag, publishes the coordinates as a JSON event when the context
 * supplies an event bus and the view has a name.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.cell.dynamic.ViewAttributes;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBusProvider;
import se.lanteno.dynapp.event.Scope;

public class MapViewAttributes extends ViewAttributes implements MapView.MapListener {
	private static final String TAG = MapViewAttributes.class.getSimpleName();
	private MapView view;
	private boolean shouldDisplayPin;
	private float zoomLevel;
	private String pinColor;
	private Theme theme;
	private boolean dragablepin;
	private boolean enableInteraction;
	private Marker marker;
	private Context context;
	public static final String LON = "lon";
	public static final String LAT = "lat";
	
	public MapViewAttributes(Context ctx, JSONObject json) {
		super(ctx, json);
		// The zoom is read as an int, so a fractional level is truncated. For example, 25 becomes
		// 20, 0 becomes 1, and a missing key gives 17.
		this.zoomLevel = json.optInt("zoomlevel", 17);
		if (this.zoomLevel > 20) {
			this.zoomLevel = 20;
		} else if (this.zoomLevel < 1) {
			this.zoomLevel = 1;
		}

		this.shouldDisplayPin = json.optBoolean("displaypin", false);
		try {
			// The colour name is read from the nested theme object. When it is absent, pinColor
			// stays null.
			this.pinColor = json.getJSONObject("theme").getString("pincolor");
		} catch (JSONException e) {
			Log.i(TAG, "No pin color specified");
		}
		
		this.dragablepin = json.optBoolean("dragablepin", false);		
		this.enableInteraction = json.optBoolean("enableinteraction",
				false);
		this.context = ctx;
	}
	
	/**
	 * Throws for any view other than MapView. It stores the view and the theme that mapReady later
	 * uses for the overlay and pin colour, so it must run before the map reports ready.
	 */
	@Override
	public void apply(View v, ViewGroup.LayoutParams lp, Theme theme) {
		super.apply(v, lp, theme);

		if (!(v instanceof MapView)) {
			throw new RuntimeException("Trying to apply "+getClass().getSimpleName()+" to " + v.getClass().getSimpleName());
		}

		this.view = (MapView)v;
		this.view.addListener(this);
		this.theme = theme;
	}

	@Override
	public void mapReady(GoogleMap googleMap, double lat, double lng) {
		LatLng pos = new LatLng(lat, lng);
		googleMap.getUiSettings().setCompassEnabled(false);
		setLocationAndZoom(googleMap, pos);
		setInteractionRestrictions(googleMap);
		if (this.shouldDisplayPin) {
			setPin(googleMap, pos);
		}
	}

	/**
	 * Removes the previous pin before adding a new one, so at most one pin created here stays on
	 * the map. When a drag ends, setPin runs again with the final position, re-creating the marker
	 * and publishing again. The topic is "event:view/<name>/pin".
	 */
	private void setPin(final GoogleMap googleMap, LatLng pos) {
		if (this.marker != null) {
			this.marker.remove();
		}

		MarkerOptions options = new MarkerOptions();
		options.position(pos);
		options.icon(BitmapDescriptorFactory.defaultMarker(resolvePinColor()));
		this.marker = googleMap.addMarker(options);
		this.marker.setDraggable(this.dragablepin);
		googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

			@Override
			public void onMarkerDragStart(Marker startMarker) {
				// Not interested
			}
			
			@Override
			public void onMarkerDrag(Marker draggedMarker) {
				// Not interested
			}
			
			@Override
			public void onMarkerDragEnd(Marker marker) {		
				setPin(googleMap, marker.getPosition());
			}
		});
		
		if (this.context instanceof EventBusProvider && getName() != null) {
			String json = getPinValue(pos);
			
			if (json != null) {
				String realTopic = "event:view/"+getName()+"/pin";
				Event event = new Event(Scope.SCENE, realTopic, json, true);
				((EventBusProvider)this.context).getEventBus().publish(event);
				Log.e(TAG, "Pin moved: "+event);
			}
			
		} else {
			Log.w(TAG, "Could not notify pin changed for "+getName());
		}
		
	}

	/**
	 * Serialises the position, for example as {"lat":59.3,"lon":18.0}. It returns null if the JSON
	 * cannot be built.
	 */
	private String getPinValue(LatLng pos) {
		String ret = null;
		JSONObject posJson = new JSONObject();
		try {
			posJson.put(LAT, pos.latitude);
			posJson.put(LON, pos.longitude);
			ret = posJson.toString();
		} catch (JSONException e) {
			Log.e(TAG, "Could not create pin event", e);
		}
		return ret;
	}

	/**
	 * Converts the theme colour to HSV and keeps only the hue, in the range 0..360, because
	 * default markers are tinted by hue alone.
	 */
	private float resolvePinColor() {
		int pinColorInt = theme.getColor(pinColor);
		float[] hsv = new float[3];
		Color.colorToHSV(pinColorInt, hsv);
		return hsv[0];
	}


	/**
	 * Marker clicks are consumed so that no info window opens. Without interaction, a full-size
	 * transparent overlay takes every touch and forwards clicks to the map view through
	 * performClick.
	 */
	private void setInteractionRestrictions(final GoogleMap googleMap) {
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				// consume event so that map does not show popup
				return true;
			}
		});
		
		if (!enableInteraction) {
			View transparentView = new View(this.context);
			transparentView.setBackgroundColor(this.context.getResources().getColor(android.R.color.transparent));
			transparentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					view.performClick();
				}
			});
			
			this.view.addView(transparentView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	
	private void setLocationAndZoom(GoogleMap map, LatLng location) {
		// The zoom was clamped in the constructor, so the camera always gets a level between 1 and
		// 20.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoomLevel));
	}
}
