/*
 * Robolectric tests that walk from the launched root menu into the maps screens and check what
 * they put on the Google Maps fake. The map's marker list, its screenX/screenY projection and its
 * info-window listener are all reached by reflection. A Geocoder shadow installed through @Config
 * answers every Geocoder from one static table keyed by "latitude,longitude", which the address
 * test fills before it opens its screen. Location fixes are pushed in through
 * ShadowLocationManager by the fix helper. Results are read back from toasts and from the last
 * event on an event-bus topic.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import se.lanteno.dynapp.cell.dynamic.CellBuilderFactory;
import se.lanteno.dynapp.component.ComponentProviderFactory;
import se.lanteno.dynapp.component.GMSComponentManager;
import se.lanteno.dynapp.event.Event;
import se.lanteno.dynapp.event.EventBusProvider;

/**
 * Maps, places and location screens and components, reached from the root menu's "Maps and
 * places" sub-menu with the shipped venues (maps-venues.json: three placed halls and one stage
 * without a position).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsTest.VenueGeocoder.class)
public class MapsTest {

	/** Robolectric's own Geocoder shadow keeps its results per instance; this one answers every Geocoder. */
	@Implements(Geocoder.class)
	public static class VenueGeocoder {
		/**
		 * The table is static, so an entry put here is seen by every Geocoder instance and not
		 * only by one shadow object.
		 */
		static final Map<String, Address> ADDRESSES = new HashMap<>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// The key joins the two doubles with Java's default formatting, so latitude 59.3326
			// and longitude 18.0649 look up "59.3326,18.0649"; a coordinate must print exactly
			// like the stored key to match.
			Address address = ADDRESSES.get(latitude + "," + longitude);
			// maxResults is not used: a lookup gives at most one address, and an unknown position
			// gives an empty list rather than null.
			return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
		}
	}

	@Test
	public void venueMapFitsThePlacedVenuesAndOpensATappedOne() throws Exception {
		// Two opens walk root menu, then the "Maps and places" sub-menu, then the venue map entry.
		Activity screen = Screens.open(Screens.open(Screens.launch(), "Maps and places"), "Venue map");
		MapView map = Screens.find(screen, MapView.class);
		// The markers are the map's own internal list, so their order is the order in which the
		// screen added them.
		List<Marker> markers = markers(map.getMap());
		// The stage has no position, so it gets no marker.
		List<String> titles = new ArrayList<>();
		// screenX and screenY project a LatLng to pixels with the map's current camera; they are
		// looked up by reflection and made accessible before they are invoked.
		Method screenX = GoogleMap.class.getDeclaredMethod("screenX", LatLng.class);
		Method screenY = GoogleMap.class.getDeclaredMethod("screenY", LatLng.class);
		screenX.setAccessible(true);
		screenY.setAccessible(true);
		// left starts at the full width and right at zero, so the first marker sets both through
		// min and max.
		float left = map.getWidth();
		float right = 0;
		for (Marker marker : markers) {
			titles.add(marker.getTitle());
			float x = (Float) screenX.invoke(map.getMap(), marker.getPosition());
			float y = (Float) screenY.invoke(map.getMap(), marker.getPosition());
			// Each marker must lie strictly inside the view, so a marker drawn on an edge pixel
			// also counts as off the map.
			assertTrue(marker.getTitle() + " off the map", x > 0 && x < map.getWidth() && y > 0 && y < map.getHeight());
			left = Math.min(left, x);
			right = Math.max(right, x);
		}
		// Index 2 of this list is the Foyer, whose info window is tapped below.
		assertEquals(Arrays.asList("Hall A", "Hall B", "Foyer"), titles);
		// Fitted: the camera zoomed in until the halls, a few hundred metres apart, spread out.
		assertTrue(right - left > map.getWidth() / 10f);
		// The screen's cell builder factory hands out the maps cell builder.
		assertTrue(CellBuilderFactory.getInstance(screen) instanceof MapsCellBuilder);

		// A tap on the Foyer's info window opens its place detail.
		Field listener = GoogleMap.class.getDeclaredField("onInfoWindowClickListener");
		// The listener is read from the map and called directly, which stands for the tap without
		// any touch event.
		listener.setAccessible(true);
		((GoogleMap.OnInfoWindowClickListener) listener.get(map.getMap())).onInfoWindowClick(markers.get(2));
		// follow gives the activity that the info-window tap started.
		Activity detail = Screens.follow(screen);
		assertTrue(Screens.texts(detail).toString(), Screens.texts(detail).contains("By the cloakroom"));

		// A map with nothing placed on it shows no markers.
		Activity empty = Screens.direct("view-map", "{'content':[]}");
		assertTrue(markers(Screens.find(empty, MapView.class).getMap()).isEmpty());
	}

	@Test
	public void placesFlipBetweenTheMapAndTheList() throws Exception {
		Activity places = Screens.open(Screens.open(Screens.launch(), "Maps and places"), "Places");
		MapView map = Screens.find(places, MapView.class);
		// The Places screen opens in map mode: the map is visible and no list row is found.
		assertTrue(map.isShown());
		// Three markers, not four, because the stage has no position.
		assertEquals(3, markers(map.getMap()).size());
		assertNull(Screens.find(places, "Hall A"));

		// After List the map is hidden and all four places, the stage included, appear as rows.
		Screens.tap(places, "List");
		assertFalse(map.isShown());
		assertTrue(Screens.texts(places).containsAll(Arrays.asList("Hall A", "Hall B", "Foyer", "Harbour stage")));

		// Map brings the same map view back and the rows are gone again.
		Screens.tap(places, "Map");
		assertTrue(map.isShown());
		assertNull(Screens.find(places, "Hall A"));
	}

	@Test
	public void placeDetailShowsItsPinAndRows() throws Exception {
		Activity places = Screens.open(Screens.open(Screens.launch(), "Maps and places"), "Places");
		Screens.tap(places, "List");
		// The detail is opened from a row, so the list must be showing first.
		Activity hallB = Screens.open(places, "Hall B");
		assertTrue(Screens.texts(hallB).containsAll(Arrays.asList("Hall B", "Conference wing, second floor")));
		List<Marker> pins = markers(Screens.find(hallB, MapView.class).getMap());
		assertEquals(1, pins.size());
		// The pin is compared to the place's coordinates with a tolerance of 1e-4 degrees.
		assertEquals(59.3326, pins.get(0).getPosition().latitude, 1e-4);
		assertEquals(18.0649, pins.get(0).getPosition().longitude, 1e-4);

		// Without a position the map stays empty, and the rows are still shown.
		Activity stage = Screens.open(places, "Harbour stage");
		// The stage's detail still has its rows even though its map holds no pin.
		assertTrue(Screens.texts(stage).contains("Place to be announced"));
		assertTrue(markers(Screens.find(stage, MapView.class).getMap()).isEmpty());
	}

	@Test
	public void locationFixesArriveAsEvents() {
		Activity screen = Screens.open(Screens.open(Screens.launch(), "Maps and places"), "My position");
		// The component provider in use for this screen is the GMS component manager.
		assertTrue(ComponentProviderFactory.getInstance(screen) instanceof GMSComponentManager);
		// The shadow both injects fixes and shows which listeners are still registered.
		ShadowLocationManager locations = Shadows.shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE));
		// A stop before any start only ends the request.
		Screens.tap(screen, "Stop following");
		// Stopping with no request running still reports the finished state.
		assertEquals("Following: finished", ShadowToast.getTextOfLatestToast());

		Screens.tap(screen, "Follow my position");
		assertEquals("Following: active", ShadowToast.getTextOfLatestToast());
		// A 20 m fix is within the 50 m limit, so it is shown as a position toast.
		fix(locations, 59.33, 18.06, 20, 0);
		// A fix coarser than the request's 50 m counts toward its limit of three but is not shown.
		fix(locations, 59.5, 18.5, 500, 3);
		assertFalse(ShadowToast.showedToast("You are at 59.5, 18.5"));
		// This is the third counted fix, so the request ends after it: its position is shown, the
		// latest toast reports finished, and the listener is removed.
		fix(locations, 59.34, 18.07, 10, 6);
		assertTrue(ShadowToast.showedToast("You are at 59.33, 18.06"));
		assertTrue(ShadowToast.showedToast("You are at 59.34, 18.07"));
		assertEquals("Following: finished", ShadowToast.getTextOfLatestToast());
		// With the request over, no location listener is left registered.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		Screens.tap(screen, "Follow my position");
		// A new request registers a listener again.
		assertFalse(locations.getLocationUpdateListeners().isEmpty());
		Screens.tap(screen, "Stop following");
		assertEquals("Following: finished", ShadowToast.getTextOfLatestToast());
		// An explicit stop removes that listener.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		// A command the component does not know is not handled.
		assertFalse(new Action.Builder().setAction(screen, "system-component-location", null)
				.setParameter(screen, "c://location/pause?requestid=1", null).buildAndHandle(screen));
	}

	@Test
	public void venueAddressesAreLookedUp() {
		// The table is filled before the screen opens, with keys written exactly as the hall
		// coordinates print.
		VenueGeocoder.ADDRESSES.put("59.3293,18.0686", address("Kungsgatan 10", "111 43 Stockholm"));
		VenueGeocoder.ADDRESSES.put("59.3326,18.0649", address("Vasagatan 7", "111 20 Stockholm"));
		Activity screen = Screens.open(Screens.open(Screens.launch(), "Maps and places"), "Venue addresses");

		Screens.tap(screen, "Hall A");
		// The lookup answer comes back after the tap, so the looper is idled until its toast
		// appears; the toast joins the two address lines with ", ".
		Screens.idleUntil(() -> ShadowToast.showedToast("Kungsgatan 10, 111 43 Stockholm"));
		assertEquals("Kungsgatan 10, 111 43 Stockholm", ShadowToast.getTextOfLatestToast());
		Screens.tap(screen, "Hall B");
		Screens.idleUntil(() -> ShadowToast.showedToast("Vasagatan 7, 111 20 Stockholm"));
		assertEquals("Vasagatan 7, 111 20 Stockholm", ShadowToast.getTextOfLatestToast());
		// The last lookup event carries the country code set by the address helper.
		assertTrue(last("event:geocoder/2/lookup").contains("\"countrycode\":\"SE\""));

		// The stage has no coordinates: its request is refused, and nothing is published.
		int toasts = ShadowToast.shownToastCount();
		Screens.tap(screen, "Harbour stage");
		Screens.idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		// Nor is an error event published for the refused request.
		assertNull(last("event:geocoder/2/error"));
	}

	/**
	 * Builds a GPS fix and moves its wall-clock time and elapsed-realtime clock forward by the
	 * given seconds, so successive fixes look that far apart. simulateLocation hands it to the
	 * registered listeners, and idle then runs whatever they posted.
	 */
	private static void fix(ShadowLocationManager locations, double lat, double lon, float accuracy, int seconds) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis() + seconds * 1000L);
		// The long literal keeps the product in long: for 3 seconds, 3 × 1,000,000,000 is past the
		// int limit of about 2.1 × 10^9.
		location.setElapsedRealtimeNanos(seconds * 1000000000L);
		locations.simulateLocation(location);
		Screens.idle();
	}

	private static Address address(String street, String town) {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, street);
		address.setAddressLine(1, town);
		address.setCountryCode("SE");
		address.setCountryName("Sweden");
		return address;
	}

	/**
	 * Gives the value of the last event on the topic from the application's event bus, or null
	 * when nothing was published on it.
	 */
	private static String last(String topic) {
		Event event = ((EventBusProvider) RuntimeEnvironment.getApplication()).getEventBus().last(topic);
		return event == null ? null : event.value;
	}

	@SuppressWarnings("unchecked")
	private static List<Marker> markers(GoogleMap map) throws Exception {
		// Reads the GoogleMap field named "markers" by reflection; the list returned is the map's
		// own, not a copy made here.
		Field markers = GoogleMap.class.getDeclaredField("markers");
		markers.setAccessible(true);
		return (List<Marker>) markers.get(map);
	}
}
