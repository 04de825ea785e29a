/*
 * These tests drive the "Documents and sound", "Data and forms" and "Announcements" groups by
 * tapping rows. For most actions they also pass an invalid parameter straight to handle and expect
 * false. Services started by actions are not run on their own under Robolectric. So services()
 * drains the application's started-service queue, and the tests build SyncService or
 * MediaPlayerService themselves from the captured intents. sync() is the step after any tap that
 * fetches data: it runs the latest sync intent and waits until both progress dialogs are gone.
 * Every test first calls Screens.newProcess.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lanteno.dynapp.ActionsTest.dialog;
import static se.lanteno.dynapp.ActionsTest.group;
import static se.lanteno.dynapp.ActionsTest.handle;
import static se.lanteno.dynapp.ActionsTest.toast;
import static se.lanteno.dynapp.HandoverActionsTest.app;
import static se.lanteno.dynapp.Screens.tap;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import se.lanteno.dynapp.content.JSONContent;
import se.lanteno.dynapp.content.PreprocessorContentProvider;
import se.lanteno.dynapp.mediaplayer.MediaPlayerService;
import se.lanteno.dynapp.sync.SyncService;
import se.lanteno.dynapp.view.form.Field;
import se.lanteno.dynapp.view.form.FormCache;

/** Actions on documents, sound and the app's own data. */
@RunWith(RobolectricTestRunner.class)
public class ContentActionsTest {

	/**
	 * A new temporary folder per test, used for the local server's files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Screens.newProcess();
	}

	/** Takes the started services off the list and returns those of {@code type}. */
	private List<Intent> services(Class<? extends Service> type) {
		List<Intent> found = new ArrayList<>();
		// getNextStartedService removes each intent it returns, so this drains the queue: intents
		// of other types are discarded too, and a later call sees only services started since.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			// Compared by class name, which relies on each started intent naming its component
			// explicitly.
			if (next.getComponent().getClassName().equals(type.getName())) {
				found.add(next);
			}
		}
		return found;
	}

	/** Runs the sync service for the intent that the action started, as the system would. */
	private void sync(Activity screen) {
		// Lets the action reach the point where it has started the sync service.
		Screens.idle();
		List<Intent> started = services(SyncService.class);
		// Only the last sync intent is run, once, with start id 1; an empty list makes get throw.
		Robolectric.buildService(SyncService.class, started.get(started.size() - 1)).create().startCommand(0, 1);
		// Both tags are checked because a document fetch shows "dialog" and a list refresh shows
		// "refreshDialog".
		Screens.idleUntil(() -> dialog(screen, "dialog") == null && dialog(screen, "refreshDialog") == null);
	}

	@Test
	public void localDocumentOpensInAViewerOrSaysWhyNot() throws Exception {
		Activity media = group("Documents and sound");
		// With activity checking on, starting an intent that no app resolves fails, and the action
		// answers with the "Cannot open" dialog.
		shadowOf(app).checkActivities(true);
		tap(media, "Programme");
		assertEquals("Cannot open actions-programme.pdf (application/pdf)",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Registers a viewer for content: URIs of type application/pdf, which is how the action
		// offers the document.
		IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
		viewer.addCategory(Intent.CATEGORY_DEFAULT);
		viewer.addDataScheme("content");
		viewer.addDataType("application/pdf");
		app("pdfviewer", viewer);
		tap(media, "Programme");
		Intent view = shadowOf(media).getNextStartedActivity();
		// The document is handed over through the app's DataItemContentProvider by file name, with
		// the MIME type set on the intent separately.
		assertEquals("content://com.talrimex.apps.telenor_event_connexion.DataItemContentProvider/actions-programme.pdf",
				view.getDataString());
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void remoteDocumentIsFetchedBeforeItOpens() throws Exception {
		Screens.startServer(folder.newFolder("server"));
		Activity media = group("Documents and sound");
		tap(media, "Floor plan");
		// The remote document is not local yet, so the tap first shows the fetch dialog instead of
		// starting a viewer.
		assertNotNull(dialog(media, "dialog"));
		sync(media);
		Intent view = shadowOf(media).getNextStartedActivity();
		assertTrue(view.getDataString(), view.getDataString().endsWith(".DataItemContentProvider/actions-floorplan.pdf"));
		// After the sync the fetched file is available locally.
		assertTrue(new DataProvider(app).available("actions-floorplan.pdf"));

		// A document the server does not have either.
		handle(media, new Action.Builder().setAction("opendocument").setParameter("actions-missing.pdf").build(media));
		sync(media);
		// The failed fetch ends in a toast, and no viewer is started.
		assertEquals("Unable to open the document", toast());
		assertNull(shadowOf(media).getNextStartedActivity());
	}

	@Test
	public void chimePlaysOnceUnlessThePhoneIsSilent() {
		final List<MediaPlayer> players = new ArrayList<>();
		// Every data source reports a 400 ms duration with no preparation delay, so a created
		// player can start at once.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(400, 0));
		// Collects every MediaPlayer the app creates, which shows whether the chime tried to play
		// at all.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Activity media = group("Documents and sound");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		tap(media, "Play the chime");
		// In silent mode no player is even created.
		assertTrue(players.isEmpty());

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		tap(media, "Play the chime");
		assertTrue(players.get(0).isPlaying());
		// The screen's volume keys control the music stream.
		assertEquals(AudioManager.STREAM_MUSIC, media.getVolumeControlStream());
		// A sound file that does not exist makes the action return false.
		assertFalse(handle(media, new Action.Builder().setAction("playaudio").setParameter("actions-missing.wav").build(media)));
	}

	@Test
	public void audioPlayerPlaysPausesAndStopsTheQueue() throws Exception {
		// A 2000 ms duration, reported later in the status as the string "2000".
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		Activity media = group("Documents and sound");
		// A pause before anything plays leaves nothing to resume, so the tune then starts.
		tap(media, "Pause the tune");
		tap(media, "Play the welcome tune");
		// The two taps queued three service commands, and all of them are replayed in order on one
		// service instance.
		List<Intent> commands = services(MediaPlayerService.class);
		assertEquals(3, commands.size());
		// The service is created once and each command is delivered to it with a rising start id,
		// as the system would.
		ServiceController<MediaPlayerService> player = Robolectric.buildService(MediaPlayerService.class, commands.get(0)).create();
		int id = 0;
		for (Intent command : commands) {
			player.withIntent(command).startCommand(0, ++id);
		}
		// Lets the player's posted callbacks run before the status is read.
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayerService service = player.get();
		JSONObject status = service.getStatus();
		assertEquals("playing", status.getString("status"));
		assertEquals("Welcome tune", status.getJSONObject("current").getString("title"));
		assertEquals("2000", status.getJSONObject("current").getString("duration"));
		// While playing, the service runs in the foreground with a notification titled "Playing
		// audio".
		assertEquals("Playing audio", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

		tap(media, "Pause the tune");
		tap(media, "Stop the tune");
		commands = services(MediaPlayerService.class);
		// Only the pause command is delivered first, so its effect can be checked before the stop
		// command arrives.
		player.withIntent(commands.get(0)).startCommand(0, ++id);
		assertEquals("paused", service.getStatus().getString("status"));
		// Pausing takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		for (Intent command : commands.subList(1, commands.size())) {
			player.withIntent(command).startCommand(0, ++id);
		}
		assertEquals("stopped", service.getStatus().getString("status"));
		// Stopping also empties the playlist.
		assertEquals(0, service.getStatus().getJSONArray("playlist").length());
	}

	@Test
	public void bookingIsKeptLocallyUntilForgotten() throws Exception {
		Activity data = group("Data and forms");
		Activity sessions = Screens.open(data, "My sessions");
		tap(sessions, "Panel: The year ahead");
		// The screen's texts serve as the failure message, to show what was on screen.
		assertNotNull(Screens.texts(sessions).toString(), Screens.find(sessions, "14:00 Hall A - Booked"));
		assertNotNull(Screens.find(sessions, "09:00 Hall A - Open"));
		// The preprocessor keeps only the items that match.
		JSONContent booked = (JSONContent) new PreprocessorContentProvider(app)
				.getContent("actions-sessions.json?uidkey=id&match=status&matchpattern=Book.*");
		assertEquals(1, booked.getObjects("items").size());

		tap(data, "Forget my bookings");
		// The sessions screen, still open, shows the slot as open again without being reopened.
		assertNotNull(Screens.find(sessions, "14:00 Hall A - Open"));
		assertFalse(handle(data, new Action.Builder().setAction("update-local-content").setParameter("booked").build(data)));
	}

	@Test
	public void resetValuesClearsTheKeptForm() {
		Activity data = group("Data and forms");
		Activity feedback = Screens.open(data, "Feedback");
		// Form fields are found by a view tag equal to the field's name.
		Field name = (Field) feedback.getWindow().getDecorView().findViewWithTag("name");
		name.setValue("Ada");
		// What the form keeps when it is paused.
		FormCache.saveValues(feedback, "actions-feedback", "{\"name\":\"Ada\"}");
		// Clear empties the field and drops the values kept under this form's key.
		Screens.tap(feedback, "Clear");
		assertEquals("", name.getValue());
		assertNull(FormCache.loadValues(feedback, "actions-feedback"));

		// Clear all saved forms removes kept values under any key, including one that no open form
		// uses.
		FormCache.saveValues(feedback, "other", "{\"name\":\"Ada\"}");
		tap(data, "Clear all saved forms");
		assertNull(FormCache.loadValues(feedback, "other"));
	}

	@Test
	public void unreadCountFollowsMarkReadMarkUnreadAndReset() {
		Activity news = group("Announcements");
		// Two announcements start unread; each mark moves the count by one, and mark-all hides the
		// badge, which badge() reports as null.
		assertEquals("2", badge(news, "Announcements"));
		tap(news, "Mark the first as read");
		assertEquals("1", badge(news, "Announcements"));
		tap(news, "Mark it as unread");
		assertEquals("2", badge(news, "Announcements"));
		tap(news, "Mark all as read");
		assertNull(badge(news, "Announcements"));
		// An empty id is refused.
		assertFalse(handle(news, new Action.Builder().setAction("mark-read").setParameter("").build(news)));
	}

	@Test
	public void badgeCountGoesToTheLauncher() {
		// A launcher receiver for BADGE_COUNT_UPDATE is installed; the intent is then picked out
		// of all broadcasts, so other broadcasts do not disturb the check.
		ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher,
				new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
		Activity news = group("Announcements");
		tap(news, "Show 2 on the app icon");
		Intent badge = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
		// The default of 0 makes a missing extra fail the check.
		assertEquals(2, badge.getIntExtra("badge_count", 0));
		assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
		// A count that is not a number is refused.
		assertFalse(handle(news, new Action.Builder().setAction("set-badge-count").setParameter("two").build(news)));
	}

	@Test
	public void refreshFetchesTheListAgainOrSaysItFailed() throws Exception {
		File server = folder.newFolder("server");
		Screens.startServer(server);
		File list = new File(server, "items/actions-data.json");
		String rows = new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
		// Inserts a new first row into the served list by replacing its first '[', so the
		// refreshed screen must show a title it did not have before.
		Files.write(list.toPath(), rows.replaceFirst("\\[",
				"[{\"title\":\"Evening party\",\"subtitle\":\"19:00 in the foyer\",\"action\":\"log\"},")
				.getBytes(StandardCharsets.UTF_8));
		Activity data = group("Data and forms");
		tap(data, "Refresh this list");
		assertNotNull(dialog(data, "refreshDialog"));
		sync(data);
		assertNotNull(Screens.find(data, "Evening party"));

		// Refreshing a data item the server does not have ends in the failure toast.
		handle(data, new Action.Builder().setAction("refresh-data-items").setParameter("{\"data-item\":\"actions-none.json\"}").build(data));
		sync(data);
		assertEquals("Failed to refresh", toast());
	}

	@Test
	public void pokeOpensTheNewsStore() {
		Activity data = group("Data and forms");
		// The database file does not exist until the poke opens the store, so its existence shows
		// the provider was touched.
		File store = app.getDatabasePath("store-news.db");
		assertFalse(store.exists());
		tap(data, "Prepare the news store");
		assertTrue(store.exists());
		// Poking a data item that does not exist returns false.
		assertFalse(handle(data, new Action.Builder().setAction("content-provider-poke").setParameter("actions-missing.json").build(data)));
	}

	/** The badge text of the menu row {@code row}, or null when it shows none. */
	private static String badge(Activity menu, String row) {
		// Climbs from the row's text to the first ancestor that holds a badge view; each menu row
		// is expected to have one.
		View cell = Screens.find(menu, row);
		while (cell.findViewById(R.id.badge) == null) {
			cell = (View) cell.getParent();
		}
		// A badge view that exists but is hidden counts as no badge.
		return cell.findViewById(R.id.badge).isShown() ? ((TextView) cell.findViewById(R.id.badgeText)).getText().toString() : null;
	}
}
