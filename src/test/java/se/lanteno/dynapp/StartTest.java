/*
 * Robolectric tests of how the app starts and of the shell around its screens: booting the bundled
 * data, link starts, forced bootstrap and forced sync, relaunch after a restart or a new root,
 * tablet panes, up navigation, the drawer, splash, tooltips, theming, the message of the day,
 * shake detection and a menu added by the Application. A test that needs a server calls
 * startServer, which creates a fresh folder and sets data. serverItem then changes items in that
 * folder, and Screens.runServices lets the app's services run against the server. collected reads
 * the app's statistics report to count recorded actions, such as app opens.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import dynappserver.DynappServer;
import se.lanteno.dynapp.statistics.StatsRegister;
import se.lanteno.dynapp.sync.SyncService;

/** Start-up: the launcher boots the bundled data and opens the root screen, and the shell around it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Each test gets its own temporary folder, removed afterwards, so server data never carries
	 * over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The server's data folder. */
	private File data;

	@Test
	public void coldStartBootsOpensTheRootMenuAndStartsSync() {
		Activity root = Screens.launch();
		assertEquals(DynappActivity.class, root.getClass());
		assertTrue(((DynappActivity) root).isRoot());
		// A finished boot leaves the bundled items copied under dynapp/data in the app's files
		// folder.
		assertTrue(new File(app().getFilesDir(), "dynapp/data/menu-start.json").isFile());
		// The first service started must be the sync service, and at least one alarm must be
		// scheduled.
		Intent sync = Shadows.shadowOf(app()).getNextStartedService();
		assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		assertFalse(Shadows.shadowOf(alarms).getScheduledAlarms().isEmpty());
		Activity start = Screens.open(root, "Start and navigation");
		assertTrue(Screens.texts(start).containsAll(List.of("Agenda", "Speakers", "Restart")));
	}

	@Test
	public void aLinkStartsTheAppOnlyWhenItIsNotRunning() {
		// The same link is used both times; the second activity is marked as not the task root, as
		// when the app is already running.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("eventconnexion://agenda"));
		Activity url = Robolectric.buildActivity(URLSchemeActivity.class, link).setup().get();
		assertNotNull(Screens.find(Screens.follow(url), "Start and navigation"));

		ActivityController<URLSchemeActivity> again = Robolectric.buildActivity(URLSchemeActivity.class, link);
		Shadows.shadowOf(again.get()).setIsTaskRoot(false);
		// In that case the activity finishes at once and starts nothing.
		assertTrue(again.setup().get().isFinishing());
		assertNull(Shadows.shadowOf(again.get()).getNextStartedActivity());
	}

	@Test
	public void aNewForceBootstrapValueCopiesTheBundledDataAgain() throws IOException {
		Screens.launch();
		File item = new File(app().getFilesDir(), "dynapp/data/menu-start.json");
		// Deleting a copied item and launching again does not bring it back, so a plain launch
		// does not copy the bundle again.
		assertTrue(item.delete());
		Screens.launch();
		assertFalse(item.isFile());

		Properties config = new Properties();
		try (InputStream in = app().getAssets().open("dynapp.properties")) {
			config.load(in);
		}
		// A dynapp.properties in the files folder that overrides forcebootstrap makes the next
		// launch copy the bundle again; the test relies on the value differing from the one the
		// boot used.
		config.setProperty("forcebootstrap", "2");
		try (FileOutputStream out = new FileOutputStream(new File(app().getFilesDir(), "dynapp.properties"))) {
			config.store(out, null);
		}
		Screens.launch();
		assertTrue(item.isFile());
	}

	@Test
	public void aRootThatFailsItsSignatureIsSyncedAgainOnTheForcedSyncScreen() throws Exception {
		DynappServer server = startServer();
		try {
			Screens.launch();
			File root = new File(app().getFilesDir(), "dynapp/data/root.json");
			// Overwriting root.json with a bare config makes the launcher route to
			// ForceSyncActivity instead of the root.
			Files.write(root.toPath(), "{\"action\":\"view-list\"}".getBytes(StandardCharsets.UTF_8));
			Activity forceSync = Screens.follow(Screens.launcher());
			assertEquals(ForceSyncActivity.class, forceSync.getClass());

			// runServices lets the forced sync fetch from the server; the relaunch that follows
			// carries the RELOAD category and then reaches the root menu.
			Screens.runServices();
			Activity relaunch = Screens.follow(forceSync);
			assertTrue(relaunch.getIntent().hasCategory("se.lanteno.dynapp.category.RELOAD"));
			assertNotNull(Screens.find(Screens.follow(relaunch), "Start and navigation"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aFailedForcedSyncRestoresTheBuiltInConfig() throws Exception {
		// The server is started only so that data is set, and is stopped at once, so nothing
		// answers the forced sync.
		startServer().stop();
		Screens.launch();
		Files.write(new File(app().getFilesDir(), "dynapp/data/root.json").toPath(), new byte[0]);
		Activity forceSync = Screens.follow(Screens.launcher());
		Screens.runServices();
		assertTrue(forceSync.isFinishing());
		assertEquals("Failed to load application", ShadowToast.getTextOfLatestToast());
		// After the failure, the files-folder dynapp.properties is gone, leaving only the one in
		// assets.
		assertFalse(new File(app().getFilesDir(), "dynapp.properties").exists());
	}

	@Test
	public void intentExtrasOpenAScreenAndAMissingConfigItemLeavesItEmpty() {
		Screens.launch();
		// open starts DynappActivity with action and parameter extras; a config item that does not
		// exist gives an empty but open screen.
		Activity keynote = open("view-list", "config-start-keynote.json");
		assertTrue(Screens.texts(keynote).containsAll(List.of("Opening words", "The year ahead")));
		assertFalse(((DynappActivity) keynote).isRoot());

		Activity missing = open("view-list", "config-start-missing.json");
		assertFalse(missing.isFinishing());
		assertTrue(Screens.texts(missing).isEmpty());

		// An intent with neither extra finishes the activity during create.
		Activity none = Robolectric.buildActivity(DynappActivity.class, new Intent(app(), DynappActivity.class)).create().get();
		assertTrue(none.isFinishing());
	}

	@Test
	public void theOpenActionRunsEachTimeTheAppComesToTheForeground() {
		Activity launcher = Screens.launcher();
		// Waits for the launcher's next started activity, then builds that activity by hand so its
		// lifecycle can be stepped.
		Screens.idleUntil(() -> Shadows.shadowOf(launcher).peekNextStartedActivity() != null);
		ActivityController<DynappActivity> root = Robolectric.buildActivity(DynappActivity.class,
				Shadows.shadowOf(launcher).getNextStartedActivity()).setup();
		Screens.idleUntil(() -> opens() == 1);
		assertEquals(1, opens());
		root.pause().stop();
		// 1100 ms pass between stop and restart; coming back to the front must then record a
		// second app-open.
		Screens.pass(1100);
		root.restart().start().resume();
		Screens.idleUntil(() -> opens() == 2);
		assertEquals(2, opens());
	}

	@Test
	public void restartRelaunchesTheAppAndSoDoesANewRoot() throws Exception {
		DynappServer server = startServer();
		try {
			Activity root = Screens.launch();
			Activity start = Screens.open(root, "Start and navigation");
			Screens.tap(start, "Restart");
			Activity launcher = Screens.follow(start);
			assertTrue(launcher.getIntent().hasCategory("se.lanteno.dynapp.category.RELOAD"));
			// Restart must open the launcher with RELOAD and with the flag that clears the task.
			assertTrue((launcher.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
			root = Screens.follow(launcher);

			String rootItem = new String(Files.readAllBytes(new File(data, "items/root.json").toPath()), StandardCharsets.UTF_8);
			// Changing the root's title on the server makes the next sync finish the open root and
			// relaunch with RELOAD.
			serverItem("root.json", rootItem.replace("\"title\":\"Event Connexion\"", "\"title\":\"Event Connexion 2027\""));
			Screens.runServices();
			assertTrue(root.isFinishing());
			assertTrue(Screens.follow(root).getIntent().hasCategory("se.lanteno.dynapp.category.RELOAD"));
		} finally {
			server.stop();
		}
	}

	@Test
	@Config(qualifiers = "sw720dp-land")
	public void aTabletShowsTheMenuWithTheAgendaBesideIt() {
		// The sw720dp-land qualifier gives a master pane with the menu and a detail pane with the
		// agenda; a tap loads into the detail pane and starts no activity.
		Activity root = Screens.launch();
		View master = root.findViewById(R.id.master_pane);
		View detail = root.findViewById(R.id.detail_pane);
		assertNotNull(Screens.find(master, "Lists, grids and pages"));
		assertNotNull(Screens.find(detail, "Keynote"));
		Screens.tap(root, "Keynote");
		assertNotNull(Screens.find(detail, "Opening words"));
		assertNull(Shadows.shadowOf(root).getNextStartedActivity());
	}

	@Test
	public void upReturnsToTheParentViewPastTheScreensBetween() {
		Activity start = Screens.open(Screens.launch(), "Start and navigation");
		Activity agenda = Screens.open(start, "Agenda");
		Activity keynote = Screens.open(agenda, "Keynote");
		// Up finishes the keynote; the agenda, given that result, finishes too, while the start
		// screen, given the agenda's result, stays open.
		Shadows.shadowOf(keynote).clickMenuItem(android.R.id.home);
		assertTrue(keynote.isFinishing());
		Shadows.shadowOf(agenda).receiveResult(keynote.getIntent(), Activity.RESULT_OK, Shadows.shadowOf(keynote).getResultIntent());
		assertTrue(agenda.isFinishing());
		Shadows.shadowOf(start).receiveResult(agenda.getIntent(), Activity.RESULT_OK, Shadows.shadowOf(agenda).getResultIntent());
		assertFalse(start.isFinishing());
	}

	@Test
	public void theRootScreensDrawerOpensFromTheToolbarAndClosesOnAnAction() {
		Activity root = Screens.launch();
		DrawerLayout drawer = (DrawerLayout) root.findViewById(R.id.drawer_layout);
		assertNull(Screens.find(root, "My agenda"));
		navigationButton(root).performClick();
		// The drawer's slide is stepped after opening and again after the action, so isDrawerOpen
		// reads the finished state.
		frames(drawer);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		Activity agenda = Screens.open(root, "My agenda");
		frames(drawer);
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertTrue(Screens.texts(agenda).contains("Keynote"));
		// A screen opened from the drawer shows an up button, not the drawer toggle.
		assertEquals("Navigate up", navigationButton(agenda).getContentDescription());
	}

	/** Lets the drawer slide as the frames of a display would move it. */
	private static void frames(DrawerLayout drawer) {
		// 20 steps of computeScroll with 30 ms each, 600 ms in all.
		for (int i = 0; i < 20; i++) {
			drawer.computeScroll();
			Screens.pass(30);
		}
	}

	private static View navigationButton(Activity activity) {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			// The first ImageButton child of the toolbar is taken as its navigation button.
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				return toolbar.getChildAt(i);
			}
		}
		throw new AssertionError("no navigation button");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theSplashCoversTheFirstScreenThenSlidesOutWithItsSound() throws Exception {
		DynappServer server = startServer();
		try {
			serverItem("start-splash.json", "{\"content\":[\"start-splash.png\"],\"sound\":\"start-chime.wav\",\"delay\":0.5}");
			serverItem("start-chime.wav", "RIFF");
			Screens.launch();
			Screens.runServices();
			// Every player reports a 400 ms clip with no preparation delay, and the create
			// listener keeps the player the app makes.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
			MediaPlayer[] player = new MediaPlayer[1];
			ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);

			// The next start shows the splash that the sync fetched.
			Activity root = Screens.launch();
			// Showing the splash is recorded exactly once in the statistics.
			assertEquals(1, collected("show-splash", "start-splash.png"));
			// After 1500 ms, well past the 0.5 delay, no ImageView may be left in the decor view.
			Screens.pass(1500);
			for (int i = 0; i < ((ViewGroup) root.getWindow().getDecorView()).getChildCount(); i++) {
				assertFalse(((ViewGroup) root.getWindow().getDecorView()).getChildAt(i) instanceof ImageView);
			}
			// The 400 ms sound may already have ended within those 1500 ms, so either state
			// passes.
			assertTrue(Shadows.shadowOf(player[0]).getState() == ShadowMediaPlayer.State.STARTED
					|| Shadows.shadowOf(player[0]).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
		} finally {
			server.stop();
		}
	}

	@Test
	public void aTooltipShowsOnTheFirstVisitOnly() {
		Activity start = Screens.open(Screens.launch(), "Start and navigation");
		Activity speakers = Screens.open(start, "Speakers");
		// The tooltip is waited for on the first visit; opening the same screen again shows its
		// content but no tooltip.
		Screens.idleUntil(() -> Screens.find(speakers, "Tap a speaker to see their role") != null);
		assertNotNull(Screens.find(speakers, "Tap a speaker to see their role"));
		Activity again = Screens.open(start, "Speakers");
		Screens.idle();
		assertNull(Screens.find(again, "Tap a speaker to see their role"));
		assertNotNull(Screens.find(again, "Anna Berg"));
	}

	@Test
	public void aNewThemeFromTheServerRethemesTheOpenScreen() throws Exception {
		DynappServer server = startServer();
		try {
			Activity root = Screens.launch();
			Screens.runServices();
			// The expected colour is the theme's tint 1565C0 with a full alpha byte.
			assertEquals(0xFF1565C0, toolbarColor(root));

			String theme = new String(Files.readAllBytes(new File(data, "items/start-theme.json").toPath()), StandardCharsets.UTF_8);
			serverItem("start-theme.json", theme.replace("\"tint\":\"1565C0\"", "\"tint\":\"2E7D32\""));
			// checkNow followed by runServices must retint the open screen without finishing it.
			SyncStart.checkNow(root);
			Screens.runServices();
			assertFalse(root.isFinishing());
			assertEquals(0xFF2E7D32, toolbarColor(root));
		} finally {
			server.stop();
		}
	}

	private static int toolbarColor(Activity activity) {
		// Reads the colour from the toolbar background, which must be a PaintDrawable.
		return ((PaintDrawable) activity.findViewById(R.id.toolbar).getBackground()).getPaint().getColor();
	}

	@Test
	public void theMessageOfTheDayShowsOnceAndAgainWhenTheServerChangesIt() throws Exception {
		DynappServer server = startServer();
		try {
			Activity root = Screens.launch();
			// The message shows at the first launch; after reset, opening another screen raises no
			// dialog.
			assertEquals("Welcome to Event Connexion 2027! Badges are handed out in the foyer from 08:00.",
					Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			ShadowAlertDialog.reset();
			Screens.open(root, "Start and navigation");
			assertNull(ShadowAlertDialog.getLatestAlertDialog());

			// Changing the notification item on the server raises the new message after the next
			// sync.
			serverItem("dynapp-notification.json", "{\"message\":\"Registration opens at 08:00 in the foyer\"}");
			Screens.runServices();
			AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Registration opens at 08:00 in the foyer", Shadows.shadowOf(message).getMessage().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aShakeVibratesAndOpensTheAgenda() {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Shadows.shadowOf(sensors).addSensor(accelerometer);
		Shadows.shadowOf(app()).grantPermissions(android.Manifest.permission.VIBRATE);
		Activity root = Screens.launch();
		// Under 2.5 g is no shake; one at 2.5 g is, and a reading within a second after it is the same shake.
		float g = SensorManager.GRAVITY_EARTH;
		// Three readings on one axis: 2.4 g at 4 s, 2.5 g at 5 s and 3 g at 5.5 s.
		float[] forces = { g * 2.4f, g * 2.5f, g * 3 };
		long[] nanos = { 4_000_000_000L, 5_000_000_000L, 5_500_000_000L };
		Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
		for (int i = 0; i < forces.length; i++) {
			Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { forces[i], 0, 0 }).setTimestamp(nanos[i]).build());
			// No vibration pattern after the first reading; a pattern from the second reading on.
			assertEquals(i > 0, Shadows.shadowOf(vibrator).getPattern() != null);
		}
		// The pattern reads no delay, 150 ms on, 75 ms off, 150 ms on.
		assertArrayEquals(new long[] { 0, 150, 75, 150 }, Shadows.shadowOf(vibrator).getPattern());
		Activity agenda = Screens.follow(root);
		assertTrue(Screens.texts(agenda).contains("Keynote"));
		// Only one agenda opens: the 3 g reading came 0.5 s after the shake, so after following it
		// nothing else was started.
		assertNull(Shadows.shadowOf(root).getNextStartedActivity());
		// One sensor listener while the screen is resumed; pausing removes it.
		assertEquals(1, Shadows.shadowOf(sensors).getListeners().size());
		// Leaving the screen stops listening.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(root);
		assertTrue(Shadows.shadowOf(sensors).getListeners().isEmpty());
	}

	/** An app whose Application adds a global menu item, as an app built on the framework would. */
	public static class MenuApp extends DynappApplication implements GlobalMenuHandler {
		/**
		 * The activity that last selected item 1; selecting any other item leaves it unchanged.
		 */
		Activity helped;

		@Override
		public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
			// Adds item id 1, titled Help, to the menu of each screen that calls this handler.
			menu.add(0, 1, 0, "Help");
			return true;
		}

		@Override
		public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
			helped = item.getItemId() == 1 ? activity : helped;
			return item.getItemId() == 1;
		}

		@Override
		public boolean shouldUpdateMenu(Activity activity) {
			return false;
		}
	}

	@Test
	@Config(application = MenuApp.class)
	public void theApplicationsGlobalMenuIsOnEveryScreen() {
		Activity root = Screens.launch();
		Activity start = Screens.open(root, "Start and navigation");
		// Both the root and a screen opened from it carry Help, and selecting it records that
		// screen without finishing it.
		assertEquals("Help", ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().findItem(1).getTitle());
		assertEquals("Help", ((Toolbar) start.findViewById(R.id.toolbar)).getMenu().findItem(1).getTitle());
		Shadows.shadowOf(start).clickMenuItem(1);
		assertEquals(start, ((MenuApp) app()).helped);
		assertFalse(start.isFinishing());
	}

	/** How often the app recorded {@code action} with {@code parameter} in its statistics. */
	private static int collected(String action, String parameter) {
		int count = 0;
		JSONObject report;
		try {
			// getReport may give null, which the loop below treats as no actions; a read that
			// throws is retried by recursion until it succeeds.
			report = StatsRegister.getInstance(app()).getAllCollected().getReport(app());
		} catch (IllegalStateException e) {
			// The app's insert thread closed the database during the read; read again.
			return collected(action, parameter);
		}
		for (int i = 0; report != null && i < report.optJSONArray("actions").length(); i++) {
			JSONObject row = report.optJSONArray("actions").optJSONObject(i);
			// Counts rows whose action and parameter both match; for example, the splash test
			// expects one show-splash row for start-splash.png.
			count += action.equals(row.optString("action")) && parameter.equals(row.optString("parameter")) ? 1 : 0;
		}
		return count;
	}

	private static int opens() {
		// App opens are recorded as log actions with the parameter app-open.
		return collected("log", "app-open");
	}

	private DynappServer startServer() throws IOException {
		// Sets data before the server starts, so call this before serverItem, which writes into
		// this server's items folder.
		data = tmp.newFolder();
		return Screens.startServer(data);
	}

	private void serverItem(String name, String text) throws IOException {
		// Creates or overwrites one item; callers run the services afterwards so the app can fetch
		// it.
		Files.write(new File(data, "items/" + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static Activity open(String action, String parameter) {
		Intent intent = new Intent(app(), DynappActivity.class).putExtra("action", action).putExtra("parameter", parameter);
		// setup and visible take the activity through create, start and resume and show its
		// window; idle runs before it is returned.
		Activity activity = Robolectric.buildActivity(DynappActivity.class, intent).setup().visible().get();
		Screens.idle();
		return activity;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
