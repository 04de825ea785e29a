/*
 * Robolectric tests for the screens under the root menu's "Forms and backends" entry, each run
 * against a DynappServer on a fresh temporary folder that setUp starts and tearDown stops. Screens
 * that talk to a backend start BackendService, which Robolectric only records, so pending() builds
 * and runs each recorded backend service and permission activity, then drains the looper. Most
 * tests call pending() after opening a screen and after each refresh. Assertions read the requests
 * logged by the server, through bodies() or server.received(). Form fields are found by their key
 * as a view tag, then by a child id such as R.id.value.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.karumi.dexter.DexterActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dynappserver.DynappServer;
import se.lanteno.dynapp.backend.BackendService;
import se.lanteno.dynapp.view.PushToTalkFragment;
import se.lanteno.dynapp.view.backend.BackendAuthHandler;

/**
 * Forms and backend screens reached from the root menu: the feedback form, backend lists, the
 * login on 401, room booking, contact cards, push to talk, options menus, sharing, and contained
 * headers and footers. Requests go to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {

	/**
	 * A fresh folder per test; files written under entities/ there change what the backend lists
	 * return.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	DynappServer server;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so the camera and microphone permissions are always granted.
		server = startServer(tmp.getRoot());
	}

	@After
	public void tearDown() {
		// setUp always assigns the server; some tests also stop it on their own before this runs.
		server.stop();
	}

	@Test
	public void feedbackFormChecksItsFieldsSendsTheValuesAndKeepsThem() throws Exception {
		// A front camera feature and an activity for image picks are set up for the photo field.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		resolvable(new Intent(Intent.ACTION_PICK).setType("image/*"));
		Activity forms = Screens.open(Screens.launch(), "Forms and backends");
		final Activity form = Screens.open(forms, "Feedback form");
		// Runs the backend request that fills the session choices, then waits until the Keynote
		// option shows.
		pending();
		Screens.idleUntil(() -> Screens.find(form, "Keynote") != null);

		// Sending with the name still empty fails the required check, so no POST is made.
		Screens.tap(form, "Send");
		assertEquals("This field is required", value(form, "name").getError());
		assertTrue(bodies("POST", "forms-feedback").isEmpty());

		value(form, "name").setText("Ada Lovelace");
		value(form, "code").setText("1234");
		value(form, "phone").setText("0701234567");
		value(form, "comment").setText("Great talks");
		((Spinner) view(form, "session").findViewById(R.id.spinner)).setSelection(2);
		Screens.tap(form, "Fair");
		Screens.tap(form, "Send me the newsletter");
		Screens.tap(form, "I accept the terms");
		scan(form, "TICKET-42");
		// The month is zero-based: 4 is May, which shows as 01/05/2026 and is sent with MONTH=4.
		pickDate(form, 2026, 4, 1);
		pickPhoto(form);
		Screens.tap(form, "Send");
		// Sending finishes in the background, and the toast marks that it is done.
		Screens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Thanks Ada Lovelace", ShadowToast.getTextOfLatestToast());
		JSONObject sent = new JSONObject(bodies("POST", "forms-feedback").get(0));
		assertEquals("Java workshop", sent.getJSONObject("session").getString("title"));
		assertEquals("fair", sent.getString("rating"));
		assertEquals(true, sent.getBoolean("newsletter"));
		assertEquals("TICKET-42", sent.getString("ticket"));
		assertEquals("Great talks", sent.getString("comment"));
		assertEquals("1234", sent.getString("code"));
		// Only a length above 100 is checked for the photo, which is sent as a string.
		assertTrue(sent.getString("photo").length() > 100);
		assertTrue(sent.getString("when").contains("YEAR=2026,MONTH=4,"));
		assertNotNull(Screens.find(form, "01/05/2026"));
		// The code field masks its input as a password.
		assertTrue((value(form, "code").getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);

		// Values are kept when the form goes away, except the ticket code ("persist": false).
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(form);
		// Pausing saves the values, and reopening builds a new activity that reads them back.
		Activity again = Screens.open(forms, "Feedback form");
		assertEquals("Ada Lovelace", value(again, "name").getText().toString());
		assertEquals("Great talks", value(again, "comment").getText().toString());
		// The code field is not kept, so it comes back empty.
		assertEquals("", value(again, "code").getText().toString());
	}

	@Test
	public void eachFormFieldShowsItsOwnErrorAndNothingIsSent() throws Exception {
		Activity form = open("Feedback form");
		pending();
		// Angle brackets fail the name check and a number with spaces fails the phone check; the
		// terms box is left unticked.
		value(form, "name").setText("<Ada>");
		value(form, "phone").setText("+46 70 123");
		Screens.tap(form, "Send");

		assertEquals("Value is not a valid name.", value(form, "name").getError());
		assertEquals("Value is not a valid phone number.", value(form, "phone").getError());
		assertEquals("This checkbox is required", ((CheckBox) view(form, "terms").findViewById(R.id.checkbox)).getError());
		// A single failing field is enough to stop the send.
		assertTrue(bodies("POST", "forms-feedback").isEmpty());
	}

	@Test
	public void sessionsListLoadsRefreshesFiltersRunsItsMenuAndFallsBackToItsCache() throws Exception {
		final Activity list = open("Sessions");
		pending();
		Screens.idleUntil(() -> Screens.find(list, "Java workshop") != null);
		assertNotNull(Screens.find(list, "09:00 Hall A"));
		// The backend service adds the data-object backend's headers.
		for (DynappServer.Received r : server.received()) {
			if (r.path.endsWith("/forms-sessions")) {
				// Proxy-Authorization is Basic auth with demo:demo, and the version header must be
				// 4.1.0.
				assertEquals("Basic " + Base64.getEncoder().encodeToString("demo:demo".getBytes("UTF-8")),
						r.header("Proxy-Authorization"));
				assertNotNull(r.header("X-Dynapp-Installation-Id"));
				assertEquals("4.1.0", r.header("x-dynapp-version"));
			}
		}

		// Pull to refresh fetches the list again.
		Files.write(new File(tmp.getRoot(), "entities/forms-sessions/s4.json").toPath(),
				"{\"title\": \"Closing words\", \"room\": \"Hall A\", \"time\": \"17:00\"}".getBytes("UTF-8"));
		// refresh calls onRefresh on the list fragment and then runs the request it started.
		refresh(list);
		Screens.idleUntil(() -> Screens.find(list, "Closing words") != null);
		assertNotNull(Screens.find(list, "Closing words"));

		// Search by the "searchkeys" fields, title and room.
		Menu menu = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu();
		((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("HALL", false);
		// The query is upper case, yet Keynote and Closing words stay and Lunch is hidden.
		Screens.idle();
		assertEquals(null, Screens.find(list, "Lunch"));
		assertNotNull(Screens.find(list, "Keynote"));
		assertNotNull(Screens.find(list, "Closing words"));

		// Offline: the cached copy stays up ("stale-if-error") instead of the error text.
		server.stop();
		// The refresh fails with the server stopped, yet the earlier rows stay on screen.
		refresh(list);
		assertNotNull(Screens.find(list, "Keynote"));
		assertEquals(null, Screens.find(list, "Sessions could not be loaded"));

		// The view's own options menu item.
		assertEquals("Feedback", menu.getItem(1).getTitle());
		// Selecting the view's own item opens the feedback form, recognised by its Ticket code
		// field.
		assertTrue(list.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(1)));
		assertNotNull(Screens.find(Screens.follow(list), "Ticket code"));
	}

	@Test
	public void backendListWithoutServerOrCacheShowsItsErrorText() throws Exception {
		Activity forms = Screens.open(Screens.launch(), "Forms and backends");
		// Stopped before the list opens, so there is no cached copy and the error text shows.
		server.stop();
		final Activity list = Screens.open(forms, "Sessions");
		pending();
		Screens.idleUntil(() -> Screens.find(list, "Sessions could not be loaded") != null);
		assertNotNull(Screens.find(list, "Sessions could not be loaded"));
	}

	@Test
	public void crewListAsksForALoginOn401AndSendsTheStoredCredentials() throws Exception {
		final Activity list = open("Crew notes");
		pending();
		// The wrong password brings another 401, so the login dialog returns after the refresh.
		login(list, "ada", "wrong");
		refresh(list);
		login(list, "ada", "lovelace");
		refresh(list);
		Screens.idleUntil(() -> Screens.find(list, "Radio check") != null);
		assertNotNull(Screens.find(list, "Doors open"));

		// A new start reads the credentials back from their encrypted store.
		Field handler = BackendAuthHandler.class.getDeclaredField("handler");
		handler.setAccessible(true);
		handler.set(null, null);
		refresh(list);
		List<String> auth = new ArrayList<String>();
		for (DynappServer.Received r : server.received()) {
			if (r.path.endsWith("/forms-crew")) {
				auth.add(r.header("Authorization"));
			}
		}
		// There is no domain, so the user part starts with a backslash.
		String ada = "Basic " + Base64.getEncoder().encodeToString("\\ada:lovelace".getBytes("UTF-8"));
		// Expected in order: a first request with no header, then the wrong password, then the
		// right one, then the same after the restart.
		assertEquals(Arrays.asList(null, "Basic " + Base64.getEncoder().encodeToString("\\ada:wrong".getBytes("UTF-8")),
				ada, ada), auth);
	}

	@Test
	public void theLoginDialogComesBackAfterTheProcessWasKilled() {
		final Activity list = open("Crew notes");
		pending();
		// Waits until the 401 has put up the login dialog fragment.
		Screens.idleUntil(() -> ((FragmentActivity) list).getSupportFragmentManager().findFragmentByTag("authdialog") != null);
		Bundle state = new Bundle();
		// Saves the state and builds a new activity from it, as after the process was killed;
		// login() can only succeed if the restored activity shows the dialog again.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(list, state);
		login(Robolectric.buildActivity(list.getClass(), list.getIntent()).setup(state).get(), "ada", "lovelace");
		assertEquals("ada", BackendAuthHandler.getInstance(app()).getUsername("crew"));
	}

	@Test
	public void roomBookingShowsEachRoomsSlotsAndItsFormSendsTheBooking() throws Exception {
		final Activity booking = open("Room booking");
		pending();
		Screens.idleUntil(() -> Screens.find(booking, "Board meeting") != null);
		assertNotNull(Screens.find(booking, "Room A"));
		// One pager page per room.
		ViewPager rooms = (ViewPager) booking.findViewById(R.id.booking_pager);
		assertEquals(2, rooms.getAdapter().getCount());
		rooms.setCurrentItem(1);
		Screens.idle();
		assertNotNull(Screens.find(booking, "Room B"));
		assertNotNull(Screens.find(booking, "Press call"));

		Menu menu = ((Toolbar) booking.findViewById(R.id.toolbar)).getMenu();
		// The add item opens the booking form as a DialogFragment tagged "dialog".
		booking.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.add));
		Screens.idle();
		DialogFragment form = (DialogFragment) ((FragmentActivity) booking).getSupportFragmentManager().findFragmentByTag("dialog");
		AlertDialog dialog = (AlertDialog) form.getDialog();
		View fields = dialog.findViewById(R.id.scrollContainer);
		assertEquals("Rooms open 08:00 to 10:00", text(fields.findViewById(R.id.text)));
		// With no organizer the positive button sets the error and leaves the dialog open.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("This field is required", ((EditText) fields.findViewWithTag("organizer").findViewById(R.id.value)).getError());
		assertTrue(dialog.isShowing());

		((EditText) fields.findViewWithTag("organizer").findViewById(R.id.value)).setText("Ada");
		((RadioGroup) fields.findViewWithTag("room").findViewById(R.id.radioGroup)).check(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Booked Room B for Ada", ShadowToast.getTextOfLatestToast());
		JSONObject sent = new JSONObject(bodies("POST", "forms-bookings").get(0));
		// The sent booking also carries the opening time.
		assertEquals("08:00", sent.getString("opens"));
	}

	@Test
	public void speakerContactCardsCallMailBrowseGuideAndAddTheContact() throws Exception {
		// Handlers for dialing, web and maps links, with none for mail yet.
		resolvable(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
		resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("http:")));
		resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=")));
		Activity speakers = open("Speakers");

		AlertDialog ada = contact(speakers, "Ada Lovelace");
		assertEquals("Ada Lovelace", shadowOf(ada).getTitle());
		// Four rows: phone, e-mail, web page and directions, in the order of the Uris checked
		// below.
		assertEquals(4, ada.getListView().getCount());
		// The positive button starts a contact insert filled from the card.
		ada.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		Intent insert = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("ada@example.org", insert.getStringExtra("email"));
		assertEquals("Analytical Engines", insert.getStringExtra("company"));
		assertEquals("Keynote speaker", insert.getStringExtra("job_title"));
		assertEquals("Hall A, Stockholm", insert.getStringExtra("postal"));
		// Without a mail app the e-mail row opens nothing.
		assertEquals(Arrays.asList(Uri.parse("tel:+46111111"), null, Uri.parse("https://example.org/ada"),
				Uri.parse("http://maps.google.com/maps?daddr=Hall+A%2C+Stockholm")),
				Arrays.asList(row(speakers, "Ada Lovelace", 0), row(speakers, "Ada Lovelace", 1),
						row(speakers, "Ada Lovelace", 2), row(speakers, "Ada Lovelace", 3)));

		// Alan has a mobile number and no web page.
		resolvable(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
		// Checked after a mail handler was registered.
		assertEquals(3, contact(speakers, "Alan Turing").getListView().getCount());
		assertEquals(Uri.parse("tel:+46222222"), row(speakers, "Alan Turing", 0));
		assertEquals(Uri.parse("mailto:alan@example.org"), row(speakers, "Alan Turing", 1));
	}

	/** Taps the speaker and returns the contact card dialog it opens. */
	private static AlertDialog contact(Activity list, String name) {
		Screens.tap(list, name);
		return (AlertDialog) ((DialogFragment) ((FragmentActivity) list).getSupportFragmentManager()
				.findFragmentByTag("dialog")).getDialog();
	}

	/** Taps a row of the speaker's contact card; the data of the activity it starts, or null. */
	private static Uri row(Activity list, String name, int position) {
		AlertDialog card = contact(list, name);
		// Clears earlier starts, so a row that opens nothing returns null rather than an older
		// intent.
		shadowOf(app()).clearNextStartedActivities();
		card.getListView().performItemClick(null, position, position);
		Screens.idle();
		Intent started = shadowOf(app()).getNextStartedActivity();
		return started != null ? started.getData() : null;
	}

	@Test
	public void pushToTalkUploadsWhatWasRecordedWhileHeld() throws Exception {
		Activity ptt = open("Push to talk");
		View button = ptt.findViewById(R.id.pushToTalkButton);
		assertEquals("Hold to talk", text(button));
		// The fragment's private recording file, read by reflection so the test can write audio
		// into it.
		Field recording = PushToTalkFragment.class.getDeclaredField("tmpRecordingFile");
		recording.setAccessible(true);
		Fragment talk = ((FragmentActivity) ptt).getSupportFragmentManager().getFragments().get(0);

		// A press that recorded nothing uploads nothing.
		press(button, MotionEvent.ACTION_DOWN);
		press(button, MotionEvent.ACTION_UP);
		Thread.sleep(100);
		// The microphone fills the recording file while the button is held.
		press(button, MotionEvent.ACTION_DOWN);
		// The file is only read after the button is down, and the test writes M4A bytes into it as
		// the microphone would.
		File audio = (File) recording.get(talk);
		Files.write(audio.toPath(), "ftypM4A audio".getBytes("UTF-8"));
		press(button, MotionEvent.ACTION_UP);
		// The upload runs on its own thread and deletes the recording when done.
		for (int i = 0; i < 200 && audio.exists(); i++) {
			// Polls up to 200 times at 20 ms, about 4 seconds, for the upload to delete the file.
			Thread.sleep(20);
		}

		List<DynappServer.Received> uploads = new ArrayList<DynappServer.Received>();
		for (DynappServer.Received r : server.received()) {
			if (r.path.contains("/entities/forms-ptt/")) {
				uploads.add(r);
			}
		}
		// Three requests: a PUT of the audio, a GET of the object, then a PUT of its JSON; the
		// empty press adds none.
		assertEquals(3, uploads.size());
		// The GET's path is the object path, used to build the expected paths of the other two.
		String object = uploads.get(1).path;
		assertEquals(Arrays.asList("PUT " + object + "/audio.m4a", "GET " + object, "PUT " + object),
				Arrays.asList(uploads.get(0).toString(), uploads.get(1).toString(), uploads.get(2).toString()));
		assertEquals("ftypM4A audio", uploads.get(0).body());
		JSONObject sent = new JSONObject(uploads.get(2).body());
		assertEquals("demo", sent.getString("sender"));
		assertTrue(sent.has("duration") && sent.has("date"));
	}

	private static void press(View button, int action) {
		// A touch at (10, 10), after which the main looper clock moves on 500 ms so callbacks
		// timed from the press run.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void shareSendsTheShownTextImageOrPage() throws Exception {
		Activity share = open("Share");
		assertEquals("Welcome to the event. Doors open at 07:30.",
				shared(Screens.open(share, "Share the welcome text")).getStringExtra(Intent.EXTRA_TEXT));
		// The image is shared as a stream from the data-item provider.
		Intent image = shared(Screens.open(share, "Share the banner"));
		assertEquals("image/png", image.getType());
		assertEquals(Uri.parse("content://" + app().getPackageName() + ".DataItemContentProvider/forms-banner.png"),
				image.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("https://example.org/event",
				shared(Screens.open(share, "Share the event page")).getStringExtra(Intent.EXTRA_TEXT));
		// A page of the app's own data is no web address, so it offers no sharing.
		Activity guide = Screens.open(share, "Offline guide");
		// A screen with no web address gets no share item at all.
		assertEquals(null, ((Toolbar) guide.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_share));
	}

	/** Taps the screen's share item and returns what its chooser shares. */
	private static Intent shared(Activity screen) {
		Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		// onMenuItemSelected returns true only if the share item was handled.
		assertTrue(screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_item_share)));
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(screen.getString(R.string.share_with), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the ACTION_SEND intent, and that inner intent is returned.
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		return shared;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoListHasAHeaderImageThatZoomsWhenPulledAndAFooter() throws Exception {
		Activity photos = open("Speaker photos");
		assertNotNull(Screens.find(photos, "Photos come from the event server"));
		ViewGroup header = (ViewGroup) photos.findViewById(R.id.headerContainer);
		// The header starts out 120 pixels high, holding an image with a drawable.
		assertEquals(120, header.getHeight());
		assertNotNull(Screens.find(header.findViewById(R.id.content), ImageView.class).getDrawable());
		AbsListView list = (AbsListView) photos.findViewById(android.R.id.list);

		// A drag that starts on the header does not move the list or zoom.
		pull(list, 60);
		// A pull that starts at 60, inside the 120-pixel header, leaves the height at 120.
		assertEquals(120, header.getLayoutParams().height);
		// A pull that starts at 150, below the header, stretches it.
		pull(list, 150);
		assertTrue(header.getLayoutParams().height > 120);
	}

	/** Drags a finger down the screen from that height of the list, without letting go. */
	private static void pull(View list, int y) {
		int[] at = new int[2];
		list.getLocationInWindow(at);
		View screen = list.getRootView();
		long t = SystemClock.uptimeMillis();
		// 21 events from time t: a down at move 0, then a move every 10 pixels up to 200. No up is
		// sent, so the gesture stays open.
		for (int move = 0; move <= 200; move += 10) {
			screen.dispatchTouchEvent(MotionEvent.obtain(t, t + move, move == 0 ? MotionEvent.ACTION_DOWN
					: MotionEvent.ACTION_MOVE, at[0] + 100, at[1] + y + move, 0));
		}
		Screens.idle();
	}

	/** Waits for the login dialog of the 401 and signs in. */
	private static void login(Activity activity, String user, String password) {
		Screens.idleUntil(() -> ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("authdialog") != null);
		DialogFragment login = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("authdialog");
		AlertDialog dialog = (AlertDialog) login.getDialog();
		// The title check confirms this is the authorization dialog.
		assertEquals(activity.getString(R.string.authorization), shadowOf(dialog).getTitle());
		((EditText) dialog.findViewById(R.id.username)).setText(user);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
	}

	/** Pulls the list down to refresh it and runs the request. */
	static void refresh(Activity activity) {
		// Every fragment that handles pull-to-refresh is refreshed; pending then runs the services
		// they started.
		for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SwipeRefreshLayout.OnRefreshListener) {
				((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
			}
		}
		pending();
	}

	// Helpers shared with the other tests of this area.

	/** Opens the row of the area's sub-menu, reached from the root menu. */
	static Activity open(String title) {
		return Screens.open(Screens.open(Screens.launch(), "Forms and backends"), title);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the server stand-in; the camera and microphone are allowed. */
	static DynappServer startServer(File folder) throws Exception {
		// Granted before the server starts, so the scanner and push-to-talk screens have their
		// permissions.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		return Screens.startServer(folder);
	}

	/**
	 * Runs what the screens started meanwhile and Robolectric leaves waiting: backend service
	 * requests and the permission activity.
	 */
	static void pending() {
		Screens.idle();
		Intent intent;
		// Drains every recorded service start but runs only BackendService intents, with startId
		// 1; other starts are dropped from the queue.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent() != null
					&& BackendService.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(BackendService.class, intent).create().startCommand(0, 1);
			}
		}
		// Likewise drains started activities, setting up only the permission activity so its
		// permission check completes.
		while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null
					&& DexterActivity.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildActivity(DexterActivity.class, intent).setup();
			}
		}
		// Idles again so results posted by those runs reach the screens.
		Screens.idle();
	}

	/** Bodies of the requests of that method whose path ends with {@code path}. */
	List<String> bodies(String method, String path) {
		// Keeps the requests with exactly that method and a path ending in path, in the order
		// received.
		List<String> bodies = new ArrayList<String>();
		for (DynappServer.Received r : server.received()) {
			if (r.method.equals(method) && r.path.endsWith(path)) {
				bodies.add(r.body());
			}
		}
		return bodies;
	}

	/** Lets an activity on the device answer the intent. */
	static void resolvable(Intent intent) {
		// Any activity info lets the package manager resolve the intent to a handler.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "other.app";
		info.activityInfo.name = "Handler";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	static View view(Activity activity, String tag) {
		// Form fields carry their key as a view tag on the decor view.
		return activity.getWindow().getDecorView().findViewWithTag(tag);
	}

	static EditText value(Activity activity, String key) {
		// The editable child with id value inside the field tagged key.
		return (EditText) view(activity, key).findViewById(R.id.value);
	}

	/** The ticket field's camera scanner reads a code. */
	private static void scan(Activity form, String code) throws Exception {
		View ticket = view(form, "ticket");
		// Clicking the field opens its scanner view.
		ticket.performClick();
		// The scanner's result handler is private; read by reflection, it lets the test deliver a
		// decoded QR result with no camera frame.
		Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
		handler.setAccessible(true);
		((ZXingScannerView.ResultHandler) handler.get(ticket.findViewById(R.id.scanner)))
				.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
		Screens.idle();
	}

	private static void pickDate(Activity form, int year, int month, int day) {
		view(form, "when").findViewById(R.id.date_text).performClick();
		Screens.idle();
		// The picker is a DialogFragment tagged "datePicker"; the date is set first and then
		// confirmed with the positive button.
		DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) ((FragmentActivity) form)
				.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
	}

	/** Taps the photo field, picks the gallery and hands back an image. */
	private static void pickPhoto(final Activity form) throws Exception {
		pending();
		view(form, "photo").performClick();
		pending();
		// The image source dialog, whose positive button picks the gallery.
		AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.select_image_source), shadowOf(source).getMessage());
		source.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		ShadowActivity.IntentForResult pick;
		// Skips other started activities until the ACTION_PICK one.
		do {
			pick = shadowOf(form).getNextStartedActivityForResult();
		} while (!Intent.ACTION_PICK.equals(pick.intent.getAction()));
		File image = new File(app().getCacheDir(), "picked.png");
		// The app's own banner asset is used as the picked image.
		Files.copy(new File("src/main/assets/dynapp/data/forms-banner.png").toPath(), image.toPath());
		shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		// Waits until the field has read the image and holds a value.
		Screens.idleUntil(() -> ((se.lanteno.dynapp.view.form.Field) view(form, "photo")).getValue() != null);
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
