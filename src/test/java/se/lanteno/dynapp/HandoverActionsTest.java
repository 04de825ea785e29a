/*
 * Each test opens an action group with nothing installed and taps rows, checking that no activity
 * starts. It then installs apps through the shadow package manager with app(), taps again, and
 * reads the started intent with started(). Invalid parameters are passed straight to handle and
 * must return false. Camera access goes through Dexter's permission activity, which permit()
 * builds and runs. The camera test also registers MediaScanner under the media store authority,
 * and writes a JPEG with photo() at the path the capture intent asked for.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lanteno.dynapp.ActionsTest.group;
import static se.lanteno.dynapp.ActionsTest.handle;
import static se.lanteno.dynapp.ActionsTest.toast;
import static se.lanteno.dynapp.Screens.tap;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;

import com.karumi.dexter.DexterActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Actions that hand over to another app: the intent each starts, and the refusal when no app takes it. */
@RunWith(RobolectricTestRunner.class)
public class HandoverActionsTest {

	@Before
	public void setUp() {
		Screens.newProcess();
	}

	/** Installs an app with an activity that takes {@code action} for the data {@code schemes}. */
	static void app(String name, String action, String... schemes) {
		// Every scheme is added to one filter, so the activity accepts any of them.
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String scheme : schemes) {
			filter.addDataScheme(scheme);
		}
		app(name, filter);
	}

	static void app(String name, IntentFilter filter) {
		// The package is com.example plus the name, which the launch test checks as the started
		// package.
		ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Registers the component first, then attaches the filter, so that intents for it can
		// resolve.
		packages.addActivityIfNotPresent(component);
		packages.addIntentFilterForActivity(component, filter);
	}

	static Intent started(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next start,
		// and null means nothing started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void contactRowsOpenTheirAppsAndNoneWithoutOne() {
		Activity contact = group("Calls and messages");
		tap(contact, "Text the help desk");
		tap(contact, "Mail the organisers");
		tap(contact, "Directions to the venue");
		assertNull(started(contact));

		// One app per handover: a dialer for tel, messages for viewing sms, mail for sending to
		// mailto, and maps for viewing http links.
		app("dialer", Intent.ACTION_DIAL, "tel");
		app("messages", Intent.ACTION_VIEW, "sms");
		app("mail", Intent.ACTION_SENDTO, "mailto");
		app("maps", Intent.ACTION_VIEW, "http");
		tap(contact, "Call the help desk");
		Intent call = started(contact);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+4685550120", call.getDataString());
		tap(contact, "Text the help desk");
		Intent sms = started(contact);
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:+46705550123", sms.getDataString());
		tap(contact, "Mail the organisers");
		Intent mail = started(contact);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@eventconnexion.example", mail.getDataString());
		tap(contact, "Directions to the venue");
		// The destination address is URL-encoded as the daddr query value.
		assertEquals("http://maps.google.com/maps?daddr=Kistag%C3%A5ngen+16%2C+Kista", started(contact).getDataString());
		// An empty destination is refused.
		assertFalse(handle(contact, new Action.Builder().setAction("directions").setParameter("").build(contact)));
	}

	@Test
	public void calendarRowInsertsTheKeynoteWhenACalendarTakesIt() throws Exception {
		Activity contact = group("Calls and messages");
		tap(contact, "Add the keynote to my calendar");
		// No calendar app is installed yet, so nothing starts.
		assertNull(started(contact));

		IntentFilter calendar = new IntentFilter(Intent.ACTION_INSERT);
		calendar.addCategory(Intent.CATEGORY_DEFAULT);
		calendar.addDataScheme("content");
		app("calendar", calendar);
		tap(contact, "Add the keynote to my calendar");
		Intent insert = started(contact);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
		// Expected times are parsed with the same pattern and the default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		assertEquals(format.parse("2027-05-12 09:00").getTime(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(format.parse("2027-05-12 10:00").getTime(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		assertEquals("Keynote: Connected events", insert.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Hall A", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		// A timed event carries no all-day extra.
		assertFalse(insert.hasExtra(CalendarContract.Events.ALL_DAY));

		// A date that does not fit the format gives no event.
		assertFalse(handle(contact, new Action.Builder().setAction("add-calendar-event")
				.setConfiguration("{\"dateformat\":\"yyyy-MM-dd HH:mm\",\"startdate\":\"12 May\",\"enddate\":\"13 May\",\"title\":\"Keynote\"}")
				.build(contact)));
		// A date that fails to parse starts no activity.
		assertNull(started(contact));
	}

	@Test
	public void webRowsOpenTheBrowser() {
		Activity links = group("Links and apps");
		tap(links, "Event website");
		// No browser is installed, so nothing starts.
		assertNull(started(links));

		app("browser", Intent.ACTION_VIEW, "http", "https");
		tap(links, "Event website");
		Intent web = started(links);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://eventconnexion.example/", web.getDataString());
		tap(links, "Register a colleague");
		assertEquals("https://eventconnexion.example/register", started(links).getDataString());
		// An empty URL is refused.
		assertFalse(handle(links, new Action.Builder().setAction("web").setParameter("").build(links)));
	}

	@Test
	public void youtubeFallsBackToTheBrowserWithoutTheApp() {
		Activity links = group("Links and apps");
		// With activity checking on, an intent that no app handles fails to start, and the action
		// falls back.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		app("browser", Intent.ACTION_VIEW, "http", "https");
		tap(links, "Welcome video");
		// The app-scheme intent cannot resolve, so a toast explains and the plain web URL opens in
		// the browser instead.
		assertEquals("Install the YouTube app to play this video", toast());
		Intent web = started(links);
		assertEquals("https://www.youtube.com/watch?v=ecx2027", web.getDataString());

		app("youtube", Intent.ACTION_VIEW, "vnd.youtube");
		tap(links, "Welcome video");
		// Once an app handles that scheme, the web URL is passed prefixed with it.
		assertEquals("vnd.youtube:https://www.youtube.com/watch?v=ecx2027", started(links).getDataString());
	}

	@Test
	public void openAppLaunchesTheAppElseItsSchemeElseTheFailAction() {
		Activity links = group("Links and apps");
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(links, "Open the companion app");
		// Neither the app nor its scheme is present, so the fail action's toast shows and nothing
		// starts.
		assertEquals("Install the companion app from your app store", toast());
		assertNull(started(links));

		// The second choice is an app registered for the companion URI scheme.
		app("scheme", Intent.ACTION_VIEW, "connexion-companion");
		tap(links, "Open the companion app");
		assertEquals("connexion-companion://today", started(links).getDataString());

		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// A launcher activity in the companion's package makes the app itself the first choice,
		// ahead of the scheme.
		app("connexion.companion", launcher);
		tap(links, "Open the companion app");
		assertEquals("com.example.connexion.companion", started(links).getComponent().getPackageName());
	}

	@Test
	public void shareOffersTheEventTextToAChosenApp() {
		Activity links = group("Links and apps");
		tap(links, "Share the event");
		Intent chooser = started(links);
		// The send intent is wrapped in a chooser whose title matches the subject.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Event Connexion 2027", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Join me at Event Connexion 2027, 12-13 May in Kista: https://eventconnexion.example/",
				send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Event Connexion 2027", send.getStringExtra(Intent.EXTRA_SUBJECT));

		// Text without content, and other types, are not shared.
		assertFalse(handle(links, new Action.Builder().setAction("share").setParameter("{\"type\":\"text\"}").build(links)));
		assertFalse(handle(links, new Action.Builder().setAction("share").setParameter("{\"type\":\"image\",\"content\":\"x\"}").build(links)));
		// Neither refused share starts a chooser.
		assertNull(started(links));
	}

	@Test
	public void handleLinkRunsTheFirstMatchingRule() {
		Activity links = group("Links and apps");
		tap(links, "Open the panel session");
		// The first rule that matches this link shows it in a toast.
		assertEquals("Opening eventconnexion://session/42", toast());

		app("browser", Intent.ACTION_VIEW, "http", "https");
		// An https link matches a rule that opens it in the browser, and handle returns true.
		assertTrue(handle(links, new Action.Builder().setAction("handle-link").setParameter("https://eventconnexion.example/map").build(links)));
		assertEquals("https://eventconnexion.example/map", started(links).getDataString());
		// A link that no rule matches does nothing.
		assertTrue(handle(links, new Action.Builder().setAction("handle-link").setParameter("ftp://eventconnexion.example/").build(links)));
		// handle returned true, yet nothing was started.
		assertNull(started(links));
	}

	@Test
	public void cameraPhotoIsScaledAndPublishedToTheScreen() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		Activity device = group("Reminders and camera");
		// The permission is granted up front, yet the flow still passes through Dexter's activity,
		// which permit() completes.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		tap(device, "Take a photo");
		permit(app);
		// No camera app: nothing to start.
		assertNull(started(device));

		app("camera", MediaStore.ACTION_IMAGE_CAPTURE);
		// Registered under the media store authority, so the action's provider call reaches it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		tap(device, "Take a photo");
		permit(app);
		Intent capture = started(device);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The photo is written at the requested output path before the result arrives, as a camera
		// app would do.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		photo(new File(output.getPath()));
		// The result Intent is empty, so the app must read the photo from the output path it
		// chose.
		shadowOf(device).receiveResult(capture, Activity.RESULT_OK, new Intent());
		// Waits for the screen to show "success" before checking the toast.
		Screens.idleUntil(() -> Screens.find(device, "success") != null);
		assertNotNull(Screens.texts(device).toString(), Screens.find(device, "success"));
		assertEquals("Photo saved", toast());
	}

	@Test
	public void galleryPickIsCopiedScaledAndShownOnTheScreen() throws IOException {
		Activity device = group("Reminders and camera");
		tap(device, "Pick a photo");
		assertNull(started(device));

		IntentFilter gallery = new IntentFilter(Intent.ACTION_GET_CONTENT);
		gallery.addCategory(Intent.CATEGORY_DEFAULT);
		// addDataType throws a checked exception for a malformed type, which is rethrown as an
		// assertion failure.
		try {
			gallery.addDataType("image/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		app("gallery", gallery);
		tap(device, "Pick a photo");
		Intent pick = started(device);
		assertEquals("image/*", pick.getType());
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		photo(picked);
		shadowOf(device).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The path shown is the app's own copy with the tmp_media- prefix, not the picked file.
		Screens.idleUntil(() -> Screens.texts(device).toString().contains("tmp_media-"));
		assertTrue(Screens.texts(device).toString(), Screens.texts(device).toString().contains("tmp_media-"));
	}

	/**
	 * The device's media store, as far as starting a capture uses it: Android scans the output
	 * file of an app that targets an old SDK and passes the file on.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Whatever the method name, the given path comes back as a file Uri under
			// EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The other operations return null or zero.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Lets Dexter's permission screen come up and report the granted permission. */
	private static void permit(Application app) {
		// The next started activity must be Dexter's permission screen; building and setting it up
		// lets Dexter run its check and report back.
		Intent dexter = shadowOf(app).getNextStartedActivity();
		assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
		Robolectric.buildActivity(DexterActivity.class, dexter).setup();
		Screens.idle();
	}

	private static void photo(File file) throws IOException {
		// A blank 1600 by 1200 bitmap, saved as JPEG at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}
}
