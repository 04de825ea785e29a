/*
 * Turns one content item into a map pin. A binder maps the item to location, icon, title and
 * subtitle strings, and the location is parsed from a "lat,lng" string. generateOptions turns the
 * pin into MarkerOptions, using either a bitmap icon from the data provider or a default marker
 * tinted by hue. parse applies this to a whole list and drops items whose location cannot be
 * parsed. After adding the options to a map, callers store the map marker's id with setId so that
 * taps can be traced back to the item.
 */
package se.lanteno.dynapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.lanteno.dynapp.ContentBinder;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.content.ContentList;

public class MapMarker {
	private static final String TAG = MapMarker.class.getSimpleName();
	/**
	 * Default-marker descriptors shared by all instances and keyed by hue. Weak references let a
	 * descriptor be collected, after which it is rebuilt on next use.
	 */
	private static final Map<Float, WeakReference<BitmapDescriptor>> MARKER_CACHE = new HashMap<Float, WeakReference<BitmapDescriptor>>();
	/**
	 * Binding keys that the binder resolves for each item.
	 */
	public static final String PIN_LOCATION = "pinlocation";
	public static final String PIN_ICON = "pinicon";
	public static final String PIN_TITLE = "pintitle";
	public static final String PIN_SUBTITLE = "pinsubtitle";
	private LatLng position = null;
	private String icon = null;
	private String title = null;
	private String subtitle = null;
	private Content item = null;
	private String id = null;
	
	/**
	 * Every constructed marker has a position: parseLatLng either returns one or throws, and the
	 * throw leaves the constructor.
	 */
	public MapMarker(Context ctx, Content item, ContentBinder binder) throws IllegalArgumentException {
		String location = binder.valueForView(ctx, PIN_LOCATION , item);
		this.position = parseLatLng(location);
		this.icon = binder.valueForView(ctx, PIN_ICON, item);
		this.title = binder.valueForView(ctx, PIN_TITLE, item);
		this.subtitle = binder.valueForView(ctx, PIN_SUBTITLE, item);
		this.item = item;
	}
	
	/**
	 * Creates a list of markers from a content list and a binder.
	 * @return A list of markers parsed from the list. May be empty but never {@code null}.
	 */
	public static List<MapMarker> parse(Context ctx, ContentList content, ContentBinder binder) {
		List<MapMarker> ret = new ArrayList<MapMarker>();

		// A failed item is logged and skipped. For example, three items where the second has
		// location "abc" produce two markers.
		for (int i = 0; i < content.size(); i++) {
			Content item = content.get(i);
			try {
				MapMarker parsedItem = new MapMarker(ctx, item, binder);
				ret.add(parsedItem);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Failed to create map marker", e);
			}
		}
		
		return ret;
	}
	
	public static LatLng parseLatLng(String location) throws IllegalArgumentException {
		if (location != null) {
			// Spaces are removed, and the text must split into exactly two parts. "59.33, 18.06"
			// gives 59.33 and 18.06, while "59.33" or "1,2,3" throw. A non-numeric part throws
			// NumberFormatException, which is an IllegalArgumentException. Values are parsed as
			// float and then widened.
			String[] split = location.replace(" ", "").split(",");
			if (split.length == 2) {
				float lat = Float.parseFloat(split[0]);
				float lng = Float.parseFloat(split[1]);
				return new LatLng(lat, lng);
			}
		}
		
		throw new IllegalArgumentException("Could not parse " + location);		
	}
	
	public LatLng getPosition() {
		return position;
	}
	
	public String getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public Content getItem() {
		return item;
	}

	/**
	 * Returns null when the icon is empty or not available from the provider, or when opening the
	 * stream fails. The stream is closed in every case.
	 */
	public BitmapDescriptor iconBitmapDescriptor(DataProvider dataProvider) {
		BitmapDescriptor ret = null;
		
		if (getIcon() != null && getIcon().length() > 0 && dataProvider.available(getIcon())) {
			InputStream iconStream = null;
			try {
				iconStream = dataProvider.getInputStream(getIcon());
				Bitmap image = BitmapFactory.decodeStream(iconStream);
				ret = BitmapDescriptorFactory.fromBitmap(image);
			} catch (IOException e) {
				Log.e(TAG, "Failed to load icon " + getIcon(), e);
			} finally {
				IO.closeQuietly(iconStream);
			}
		}
				
		return ret;
	}

	/**
	 * Generates marker options for use with API.
	 */
	public MarkerOptions generateOptions(
			DataProvider dataProvider) {
		return generateOptions(dataProvider, null);
	}

	/**
	 * Generates marker options for use with API.
	 * 
	 * @param hue A number between 0 and 360, or {@code null} to use Google Maps default marker hue.
	 */
	public MarkerOptions generateOptions(
			DataProvider dataProvider, Float hue) {
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(getPosition());
		markerOptions.title(getTitle());
		markerOptions.snippet(getSubtitle());
		// An available icon takes precedence over the hue. With no icon and a null hue, the
		// options keep the map's default marker.
		if (getIcon() != null && dataProvider.available(getIcon())) {
			markerOptions.icon(iconBitmapDescriptor(dataProvider));
		} else if (hue != null) {
			// Float keys compare by value, so two calls with 240f share the same cache entry.
			WeakReference<BitmapDescriptor> ref = MARKER_CACHE .get(hue);
			if (ref != null && ref.get() != null) {
				BitmapDescriptor bitmapDescriptor = ref.get();
				markerOptions.icon(bitmapDescriptor);
			} else {
				// not found
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
						.defaultMarker(hue);
				MARKER_CACHE.put(hue, new WeakReference<BitmapDescriptor>(
						bitmapDescriptor));
				markerOptions.icon(bitmapDescriptor);
			}
		}
		
		return markerOptions;
	}
	
	@Override
	public String toString() {
		return getTitle() + " " + getSubtitle() +  " " + getPosition() + " " + getIcon() + " " + getItem();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
