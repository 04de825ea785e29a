/*
 * Each test runs against a local DynappServer started in a fresh temporary folder, and opens its
 * screen through FormsTest. The tests read what the cells display with Screens.texts and find, and
 * act on views looked up by name. They also check values published on the event bus. The refresh
 * test edits the served cells.json on disk and asks the app to refresh it. The image test reads
 * pixels from the row views and checks which image paths the server was asked for, and with which
 * Proxy-Authorization header.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import dynappserver.DynappServer;
import se.lanteno.dynapp.event.EventBusHelper;

/**
 * Cells drawn from the JSON of the root.json "dynamiccells" item (cells.json), and remote images
 * in cells, from the area's "Dynamic cells" and "Speaker photos" screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicCellsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DynappServer server;

	@Before
	public void setUp() throws Exception {
		server = FormsTest.startServer(tmp.getRoot());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void panelCellShowsItsCollectionMenuInputsLoaderAndMap() throws Exception {
		Activity cells = FormsTest.open("Dynamic cells");
		// The first 13 texts in screen order; the empty note input shows as "Note: " with nothing
		// after it.
		assertEquals(Arrays.asList("Hall A", "Keynote", "Hall A", "Lunch", "Foyer", "More actions", "Note: ",
				"I will attend", "Session alerts", "Ready", "Loading", "Error", "Doors open at 07:30"),
				Screens.texts(cells).subList(0, 13));

		// The collection's items and the context menu's rows run their actions.
		((View) Screens.find(cells, "Lunch").getParent()).performClick();
		assertEquals("Lunch", ShadowToast.getTextOfLatestToast());
		view(cells, "more").performClick();
		Screens.idle();
		// The context menu is found in the popup window most recently shown by the application.
		ListView menu = Screens.find(shadowOf(FormsTest.app()).getLatestPopupWindow().getContentView(), ListView.class);
		assertEquals(2, menu.getCount());
		// The popup's list has two rows, and clicking the second, at position 1, runs its action.
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		assertEquals("Show the way", ShadowToast.getTextOfLatestToast());

		// Input cells publish what the user enters; bindings and event listeners follow.
		((EditText) view(cells, "note")).setText("Where is the cloakroom?");
		// Idling lets the text change reach the bound label before it is read.
		Screens.idle();
		assertNotNull(Screens.find(cells, "Note: Where is the cloakroom?"));
		view(cells, "alerts").performClick();
		Screens.idle();
		assertEquals("Alerts true", ShadowToast.getTextOfLatestToast());
		view(cells, "attend").performClick();
		// The checkbox state is published as the string "true".
		assertEquals("true", EventBusHelper.currentValue(cells, "event:view/attend/checked"));

		// The loader follows the state chosen with the radio buttons.
		view(cells, "loading").performClick();
		Screens.idle();
		// While loading, the ready content is not shown.
		assertEquals(null, Screens.find(cells, "Doors open at 07:30"));
		view(cells, "error").performClick();
		Screens.idle();
		assertNotNull(Screens.find(cells, "Status could not be loaded"));
		view(cells, "ready").performClick();
		Screens.idle();
		assertNotNull(Screens.find(cells, "Doors open at 07:30"));

		// The map cell puts its pin at the bound position and publishes it.
		JSONObject pin = new JSONObject(EventBusHelper.currentValue(cells, "event:view/venue/pin"));
		assertEquals(59.3326, pin.getDouble("lat"), 1e-9);
		assertEquals(18.0649, pin.getDouble("lon"), 1e-9);
	}

	@Test
	public void cellsAreDrawnAgainWhenTheirItemChanges() throws Exception {
		Activity cells = FormsTest.open("Dynamic cells");
		// The server serves items from the rule's folder, so editing this file changes what the
		// next fetch returns.
		File item = new File(tmp.getRoot(), "items/cells.json");
		String json = new String(Files.readAllBytes(item.toPath()), "UTF-8");
		Files.write(item.toPath(), json.replace("More actions", "More for Hall A").getBytes("UTF-8"));
		// Asks for a refresh of cells.json only, then runs the queued services so that the fetch
		// actually happens.
		new Action.Builder().setAction("refresh-data-items").setParameter("{\"data-item\":\"cells.json\"}")
				.buildAndHandle(cells);
		Screens.runServices();
		// The new label appears without reopening the screen, so the cells were drawn again from
		// the changed item.
		assertNotNull(Screens.find(cells, "More for Hall A"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void remoteImagesInCellsLoadThroughTheRequestProcessor() throws Exception {
		Activity photos = FormsTest.open("Speaker photos");
		AbsListView list = (AbsListView) photos.findViewById(android.R.id.list);
		// Waits until the second row, index 1, holds a loaded bitmap.
		Screens.idleUntil(() -> loaded(list, 1) != null);

		// Ada's picture is red, Alan's blue (Glide decodes them in 16-bit colour).
		int ada = loaded(list, 0).getPixel(0, 0);
		int alan = loaded(list, 1).getPixel(0, 0);
		// Loose bounds rather than exact values, since the 16-bit decoding rounds each channel.
		assertTrue(Color.red(ada) > 190 && Color.blue(ada) < 50);
		assertTrue(Color.blue(alan) > 190 && Color.red(alan) < 50);
		List<String> asked = new ArrayList<String>();
		for (DynappServer.Received r : server.received()) {
			if (r.path.contains("/forms-photos/")) {
				// Each entry joins the file name and the proxy header, so the list checks both at
				// once.
				asked.add(r.path.substring(r.path.lastIndexOf('/') + 1) + " " + r.header("Proxy-Authorization"));
			}
		}
		// The expected header is Basic authentication for demo:demo, Base64-encoded.
		String proxy = "Basic " + Base64.getEncoder().encodeToString("demo:demo".getBytes("UTF-8"));
		// Sorted, because the two images may be requested in either order.
		Collections.sort(asked);
		assertEquals(Arrays.asList("ada.png " + proxy, "alan.png " + proxy), asked);
		// Grace has no photo: the placeholder shows and nothing is asked for.
		Drawable placeholder = ((ImageView) list.getChildAt(2).findViewWithTag("photo")).getDrawable();
		// The third row keeps a BitmapDrawable placeholder.
		assertTrue(placeholder instanceof BitmapDrawable);
	}

	/** The bitmap that Glide loaded into the photo of that row, or null. */
	private static Bitmap loaded(AbsListView list, int row) {
		// A row that is not laid out yet counts as not loaded.
		if (list.getChildCount() <= row) {
			return null;
		}
		Drawable photo = ((ImageView) list.getChildAt(row).findViewWithTag("photo")).getDrawable();
		// A crossfade wraps the image in a TransitionDrawable, and layer 1 holds the image being
		// faded in.
		if (photo instanceof TransitionDrawable) {
			photo = ((TransitionDrawable) photo).getDrawable(1).getCurrent();
		}
		// Anything else, such as a placeholder, gives null, so idleUntil keeps waiting.
		return photo instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) photo).getBitmap() : null;
	}

	private static View view(Activity activity, String name) {
		return FormsTest.view(activity, name);
	}
}
