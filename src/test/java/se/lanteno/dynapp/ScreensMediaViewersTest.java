/*
 * Robolectric tests in native graphics mode for the media, web and text screens, opened by title
 * through ScreensTest. Two shared helpers do most of the work: share clicks the share menu item
 * and unwraps the chooser's send intent, and loaded keeps drawing a subsampling image view until
 * its tiles are decoded. The first web test serves pages from a local DynappServer rooted in a
 * temporary folder and stops it in a finally block. The last test sends direct actions that point
 * at resources which are not there, and checks how each screen handles it.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import dynappserver.DynappServer;

/** Screens of the "Lists, grids and pages" sub-menu that show media, web pages and text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensMediaViewersTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards; the web test uses it as the
	 * server's root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The intent inside the chooser that the share menu item started. */
	static Intent share(Activity activity) {
		Shadows.shadowOf(activity).clickMenuItem(R.id.menu_item_share);
		// The share item has to start a chooser, and the intent being shared rides inside it as
		// EXTRA_INTENT.
		Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share;
	}

	/** Draws the image, as the display would, until it has decoded its tiles and is loaded. */
	static void loaded(SubsamplingScaleImageView image) throws InterruptedException {
		// The view must already have a non-zero size, because createBitmap rejects a zero width or
		// height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888));
		// At most 200 rounds with a 20 ms sleep each, about 4 seconds, before the final assertion
		// fails.
		for (int i = 0; i < 200 && !image.isImageLoaded(); i++) {
			image.draw(canvas);
			Thread.sleep(20);
			// Idling runs the main-looper work that the tile decoding has posted.
			Screens.idle();
		}
		assertTrue(image.isImageLoaded());
	}

	@Test
	public void slideshowAlternatesItsImages() {
		Activity slideshow = ScreensTest.screen("Slideshow");
		// The switcher's children are the two image views it alternates between.
		final ImageSwitcher switcher = Screens.find(slideshow, ImageSwitcher.class);
		// Robolectric's ViewAnimator keeps its own displayed index, so the colours of both children are read
		final Set<Integer> colours = new HashSet<>();
		// The check is polled until two different colours have been seen, taken from pixel (5, 5)
		// of each child that has a bitmap.
		Screens.idleUntil(() -> {
			for (int i = 0; i < switcher.getChildCount(); i++) {
				Drawable image = ((ImageView) switcher.getChildAt(i)).getDrawable();
				if (image != null) {
					colours.add(((BitmapDrawable) image).getBitmap().getPixel(5, 5));
				}
			}
			return colours.size() == 2;
		});
		// These are exactly the two slide colours, so neither slide is missing or repeated.
		assertEquals(new HashSet<>(Arrays.asList(Color.rgb(30, 90, 160), Color.rgb(40, 140, 70))), colours);
		// Leaving the screen stops the slideshow's timer
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(slideshow);
	}

	@Test
	public void imageIsZoomableAndShared() throws Exception {
		// This "Venue map" is the image screen from the lists sub-menu, not the maps screen.
		Activity map = ScreensTest.screen("Venue map");
		final SubsamplingScaleImageView image = Screens.find(map, SubsamplingScaleImageView.class);
		loaded(image);
		// The source image is 320 pixels wide.
		assertEquals(320, image.getSWidth());
		assertTrue(image.isZoomEnabled());
		Intent share = share(map);
		assertEquals("image/png", share.getType());
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The image is shared through the app's content provider, whose authority is the package
		// name plus ".DataItemContentProvider".
		assertEquals("content://" + map.getPackageName() + ".DataItemContentProvider/screens-venue.png", uri.toString());
		try (InputStream in = map.getContentResolver().openInputStream(uri)) {
			// 0x89 is the first byte of the PNG signature, so the provider streams the actual
			// file.
			assertEquals(0x89, in.read());
		}
	}

	@Test
	public void fullscreenImageHasFullscreenAffinity() throws Exception {
		Activity map = ScreensTest.screen("Venue map, full screen");
		// The screen's intent carries the full Action under "fullAction".
		Action action = map.getIntent().getParcelableExtra("fullAction");
		assertEquals(ViewAffinity.FULLSCREEN, action.getAffinity());
		final SubsamplingScaleImageView image = Screens.find(map, SubsamplingScaleImageView.class);
		loaded(image);
		// The full-screen variant turns zoom off but still shares the image as PNG.
		assertFalse(image.isZoomEnabled());
		assertEquals("image/png", share(map).getType());
	}

	static void assertCredits(Dialog dialog) {
		assertEquals("Event Connexion", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals("© 2027 Event Connexion", ((TextView) dialog.findViewById(R.id.copyright)).getText().toString());
		assertEquals("Built on dynapp 4.1.0", ((TextView) dialog.findViewById(R.id.credits)).getText().toString());
		assertNotNull(((ImageView) dialog.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void creditsDialogOpensFromTheMenuAndTheInfoIcon() {
		Activity menu = ScreensTest.menu();
		// The Credits menu item opens the dialog directly.
		Screens.tap(menu, "Credits");
		assertCredits(ShadowDialog.getLatestDialog());
		// The first dialog is dismissed before About is opened and its info icon is clicked.
		ShadowDialog.getLatestDialog().dismiss();
		Activity about = Screens.open(menu, "About");
		about.findViewById(R.id.information).performClick();
		Screens.idle();
		assertCredits(ShadowDialog.getLatestDialog());
	}

	@Test
	public void webLoadsThePageFromTheServerWithItsNavigationMenu() throws Exception {
		// The server is stopped in finally, so a failed assertion does not leave it running.
		DynappServer server = Screens.startServer(tmp.getRoot());
		try {
			Activity travel = ScreensTest.screen("Travel");
			WebView web = Screens.find(travel, WebView.class);
			ShadowWebView shadow = Shadows.shadowOf(web);
			// Server-backed pages are loaded from the server's downloads path.
			String url = server.baseUrl() + "/downloads/screens-travel.html";
			assertEquals(url, shadow.getLastLoadedUrl());
			// The "\A" delimiter makes next() return the whole stream as a single token.
			try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8")) {
				assertTrue(page.useDelimiter("\\A").next().contains("Trains run every 20 minutes"));
			}
			// A web page is shared by its URL as plain text.
			assertEquals(url, share(travel).getStringExtra(Intent.EXTRA_TEXT));
			Shadows.shadowOf(travel).clickMenuItem(R.id.web_navigation_more);
			Screens.idle();
			// The popup holds the navigation buttons; refresh reloads the page and closes it
			PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			// Forward is disabled because no page has been left behind yet.
			assertFalse(popup.getContentView().findViewById(R.id.web_navigation_forward).isEnabled());
			popup.getContentView().findViewById(R.id.web_navigation_refresh).performClick();
			// Refresh reloads the page exactly once and then dismisses the popup.
			assertEquals(1, shadow.getReloadInvocations());
			assertFalse(popup.isShowing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void webLoadsALocalPageAndHandsExternalLinksOn() {
		Activity guide = ScreensTest.screen("Venue guide");
		WebView web = Screens.find(guide, WebView.class);
		ShadowWebView shadow = Shadows.shadowOf(web);
		// Local pages load from a file path ending in dynapp/data.
		assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().matches("file:/.*/dynapp/data/screens-guide.html"));
		// A tel: link is taken over (true) and handed on as an ACTION_VIEW intent carrying the
		// same number.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tel:+4600000000"));
		Intent call = Shadows.shadowOf(guide).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:+4600000000", call.getDataString());
		// A PDF link is also taken over, and the view loads a viewer URL that carries the PDF link
		// as its url parameter.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/map.pdf"));
		assertEquals("https://docs.google.com/viewer?url=https://example.org/map.pdf", shadow.getLastLoadedUrl());
		// Any other https link returns false, so the WebView loads it itself.
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));
		Menu menu = Screens.find(guide, Toolbar.class).getMenu();
		assertNotNull(menu.findItem(R.id.web_navigation_more));
		// A local page gets the navigation menu but no share item.
		assertNull("only web pages are shared", menu.findItem(R.id.menu_item_share));
	}

	@Test
	public void webShowsRawHtml() {
		Activity wifi = ScreensTest.screen("Wi-Fi");
		ShadowWebView shadow = Shadows.shadowOf(Screens.find(wifi, WebView.class));
		// Raw HTML content goes through loadDataWithBaseURL instead of a URL load.
		assertEquals("<h1>Wi-Fi</h1><p>Network: Connexion, password: welcome2027</p>", shadow.getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void textTogglesItsSizeAndIsShared() {
		Activity welcome = ScreensTest.screen("Welcome");
		// The welcome text lives in the view with id text.
		TextView text = (TextView) welcome.findViewById(R.id.text);
		assertTrue(text.getText().toString().startsWith("Welcome to Event Connexion!"));
		float normal = text.getTextSize();
		// Each click moves to the next size: with a normal size of 16 px the clicks give 24, then
		// 12, then 16 again; a 0.5 px tolerance covers rounding.
		float[] sizes = {normal * 1.5f, normal * 0.75f, normal};
		for (float size : sizes) {
			Shadows.shadowOf(welcome).clickMenuItem(R.id.textSize);
			assertEquals(size, text.getTextSize(), 0.5f);
		}
		Intent share = share(welcome);
		// The share carries the whole text as its body and the screen title as its subject.
		assertEquals(text.getText().toString(), share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Welcome", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text takes the colour that its configuration names.
		TextView tinted = (TextView) Screens.direct("view-text", "{\"content\":\"Hall A\",\"textcolor\":\"tint\"}").findViewById(R.id.text);
		// The colour comes from the theme builder's "tint" entry and not from a literal colour
		// value.
		assertEquals(ThemeBuilder.getInstance(welcome).getColor("tint"), tinted.getCurrentTextColor());
	}

	@Test
	public void mistakesTakeTheCodesOwnErrorPaths() {
		// The launched menu is the context for the string resource and for the popup action below.
		Activity menu = Screens.launch();
		// A slideshow without images makes no image views
		Activity slideshow = Screens.direct("view-slideshow", "{'content':[]}");
		// An empty content array leaves the switcher with no children.
		assertEquals(0, Screens.find(slideshow, ImageSwitcher.class).getChildCount());
		// Pausing stops the timer here too, as in the slideshow test.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(slideshow);
		// An image that is not there is not shown
		Activity image = Screens.direct("view-image", "screens-missing.png");
		// A source width of 0 means the view was given no image.
		assertEquals(0, Screens.find(image, SubsamplingScaleImageView.class).getSWidth());
		// A local page that is not there tells the user so
		Screens.direct("view-web", "screens-missing.html");
		// The toast shows the app's resource_not_found string.
		assertEquals(menu.getString(R.string.resource_not_found), ShadowToast.getTextOfLatestToast());
		// A credits item that cannot be read gives an empty dialog
		new Action.Builder().setAction("view-info-popup").setParameter("screens-missing.json").buildAndHandle(menu);
		// Idling lets the popup action build its dialog before it is read.
		Screens.idle();
		// The unreadable item still gives a dialog, but with an empty title.
		assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
	}
}
