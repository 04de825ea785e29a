/*
 * Robolectric tests that run the app against a DynappServer started on a temporary folder, then
 * check what reaches that server or the device. They cover uploaded usage statistics, push
 * registration and incoming pushes, upgrade offers and downloads, the data-item content provider,
 * the web page bridge, silent crash reports and persisted backend credentials. Each test starts in
 * a fresh simulated process set up by newProcess, and stopServer stops any server the test left
 * running. Background work is moved forward by hand: runServices runs started services,
 * Screens.idle drains the main looper, and awaitTasks waits for the serial AsyncTask executor.
 * Tests change server data by rewriting files under the temporary folder.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static se.lanteno.dynapp.SyncTest.context;
import static se.lanteno.dynapp.SyncTest.runServices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import dynappserver.DynappServer;
import se.lanteno.dynapp.gcm.GCMHelper;
import se.lanteno.dynapp.view.backend.BackendAuthHandler;
import se.lanteno.dynapp.web.JavaScriptBridge;

/** Statistics, push, upgrade, sharing, the web bridge, crash reports and stored credentials. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class BackgroundJobsTest {

	/**
	 * Each test gets its own folder, and several tests edit the items under it to change what the
	 * server returns.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Stays null in tests that never start a server, which is why stopServer checks it; the push
	 * registration test swaps in a second server part way through.
	 */
	DynappServer server;

	@Before
	public void newProcess() {
		Screens.newProcess();
		// isInForeground is static, so without this reset it would carry over from a test that
		// left the forced-upgrade screen up.
		ForceUpgradeActivity.isInForeground = false;
	}

	@After
	public void stopServer() {
		// theProgrammeOpensThroughTheDataItemProvider and the credentials test start no server, so
		// the field can be null here.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void statisticsOfTheUsedScreensAreUploadedByTheNextSync() throws Exception {
		server = Screens.startServer(tmp.getRoot());
		Activity root = Screens.launch();
		runServices();
		Screens.open(Screens.open(root, "Sync and background"), "News");
		// 1200 characters is longer than the 1000 that are kept, so the upload is expected to hold
		// the first 1000 followed by "...".
		char[] longText = new char[1200];
		Arrays.fill(longText, 'x');
		// An inline HTML parameter is expected in the upload as PASSED_CONTENT, not as its text.
		Action.Builder web = new Action.Builder().setAction("view-web").setParameter("<p>Private note</p>");
		web.buildAndHandle(root);
		web.setParameter(new String(longText) + ".html").buildAndHandle(root);
		Screens.idle();
		// The sync comes after the actions, so it uploads every statistics row recorded up to this
		// point.
		SyncStart.checkNow(context());
		runServices();
		// The newest entry is the upload this sync sent.
		JSONObject upload = new JSONObject(server.statistics().get(server.statistics().size() - 1));
		assertEquals("android", upload.getString("platform"));
		assertEquals("1.0", upload.getString("appversion"));
		String actions = upload.getJSONArray("actions").toString();
		// The "20" after timestamp only pins the start of the year; the regex below checks the
		// full UTC format.
		assertTrue(actions, actions.contains("{\"action\":\"view-menu\",\"parameter\":\"menu-background.json\",\"timestamp\":\"20"));
		assertTrue(actions, actions.contains("\"action\":\"view-list\""));
		assertTrue(actions, actions.contains("\"parameter\":\"PASSED_CONTENT\""));
		assertTrue(actions, actions.contains("\"parameter\":\"" + new String(longText, 0, 1000) + "...\""));
		assertTrue(actions, actions.matches(".*\"timestamp\":\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\+0000\".*"));
		// The uploaded rows are gone, so the next sync has nothing to send.
		int uploads = server.statistics().size();
		SyncStart.checkNow(context());
		runServices();
		assertEquals(uploads, server.statistics().size());
	}

	@Test
	public void pushRegistrationFollowsTheLaunchAndIsUndone() throws Exception {
		server = Screens.startServer(tmp.getRoot());
		Screens.launch();
		// Registration at launch runs as a background task, so the test waits for it before
		// reading the server's record.
		awaitTasks();
		// The server keys registrations by the installation identifier that AppConfig keeps.
		String installation = new AppConfig(context()).getInstallationIdentifier();
		JSONObject registration = new JSONObject(server.pushRegistrations().get(installation));
		assertEquals("google", registration.getString("deviceType"));
		assertEquals("Unknown(Android)", registration.getString("name"));
		assertFalse(registration.has("subscriptions"));
		String regId = registration.getString("regId");

		// Adding subscriptions re-registers, and the regId must stay the same.
		GCMHelper.registerSubscriptions(context(), Arrays.asList("news", "staff"));
		awaitTasks();
		registration = new JSONObject(server.pushRegistrations().get(installation));
		assertEquals(regId, registration.getString("regId"));
		assertEquals("[\"news\",\"staff\"]", registration.getJSONArray("subscriptions").toString());

		SharedPreferences stored = context().getSharedPreferences("GCMHelper", Context.MODE_PRIVATE);
		// With the server down the unregister request fails, so the stored registration id has to
		// survive for a later attempt.
		server.stop();
		GCMHelper.unregister(context());
		awaitTasks();
		assertEquals(regId, stored.getString("client_registration_id", null));
		// A second server on an empty folder. forceRegister followed by unregister must end with
		// no registration on the server and none stored locally.
		server = Screens.startServer(tmp.newFolder());
		GCMHelper.forceRegister(context());
		GCMHelper.unregister(context());
		awaitTasks();
		assertTrue(server.pushRegistrations().isEmpty());
		assertNull(stored.getString("client_registration_id", null));
		// A third unregister, with nothing stored, must send no request, so the count of received
		// requests stays the same.
		int requests = server.received().size();
		GCMHelper.unregister(context());
		awaitTasks();
		assertEquals(requests, server.received().size());
	}

	@Test
	public void pushSyncsThenShowsTheMessageOnTheOpenScreenAndRunsItsAction() throws Exception {
		server = Screens.startServer(tmp.getRoot());
		Activity root = Screens.launch();
		runServices();
		// The news item on the server is rewritten, so the sync that the push triggers fetches the
		// new title.
		Files.write(new File(tmp.getRoot(), "items/background-news.json").toPath(),
				"[{\"title\":\"Keynote moved to Hall C\"},{\"title\":\"Coffee\"}]".getBytes(StandardCharsets.UTF_8));
		// The push carries an action, and the positive button of the dialog it shows runs that
		// action, opening the background menu.
		context().sendBroadcast(push("Keynote moved to Hall C").putExtra("action", "view-menu")
				.putExtra("parameter", "menu-background.json"));
		Screens.idle();
		runServices();
		assertTrue(new DataProvider(context()).getString("background-news.json").contains("Hall C"));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Keynote moved to Hall C", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(Screens.find(Screens.follow(root), "Refresh news"));

		// An empty message shows nothing, and nor does a message whose sync failed.
		context().sendBroadcast(push(""));
		Screens.idle();
		runServices();
		// Stopping the server makes the sync for the next push fail.
		server.stop();
		context().sendBroadcast(push("Lost"));
		Screens.idle();
		runServices();
		// The latest dialog is still the first one, so neither later push showed a dialog, and the
		// check below shows that neither posted a notification.
		assertEquals(dialog, ShadowDialog.getLatestDialog());
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void pushInTheBackgroundPostsANotificationThatOpensTheAction() throws Exception {
		server = Screens.startServer(tmp.getRoot());
		Activity root = Screens.launch();
		runServices();
		// The root activity is paused, so the app counts as in the background and the push becomes
		// a notification instead of a dialog.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(root);
		// A home screen that takes badge counts.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.android.launcher";
		// With a launcher that answers BADGE_COUNT_UPDATE, the push's badge extra "3" is expected
		// to go out as a broadcast with badge_count 3.
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
		context().sendBroadcast(push("Lunch is served").putExtra("action", "view-menu")
				.putExtra("parameter", "menu-background.json").putExtra("badge", "3"));
		Screens.idle();
		runServices();
		// The push notification is looked up by id 1.
		Notification notification = shadowOf(notifications()).getNotification(1);
		assertEquals("Event Connexion", shadowOf(notification).getContentTitle().toString());
		assertEquals("Lunch is served", shadowOf(notification).getContentText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(DynappActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("menu-background.json", open.getStringExtra("parameter"));
		// Index 1 because the push intent sent above is broadcast 0 and the badge update follows
		// it.
		Intent badge = shadowOf(context()).getBroadcastIntents().get(1);
		assertEquals(3, badge.getIntExtra("badge_count", 0));
	}

	@Test
	public void aNewerVersionIsOfferedThenDownloadedForInstall() throws Exception {
		server = Screens.startServer(tmp.getRoot());
		Activity root = Screens.launch();
		runServices();
		// Swaps the quoted "1.0" for "1.1" everywhere in the server's version item, so the next
		// sync sees a newer version.
		serverVersion("\"1.0\"", "\"1.1\"");
		SyncStart.checkNow(context());
		runServices();
		// The offer appears on resume, after the sync has stored the new version, so the activity
		// is paused and then resumed.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(root);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(root);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("New version", shadowOf(offer).getTitle().toString());
		// Accepting starts the download as a service, and runServices then runs it.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runServices();
		// The download is saved in the app's external files dir as the package name, a dash and
		// the version; its bytes must equal the server's apk.
		File apk = new File(context().getExternalFilesDir(null), context().getPackageName() + "-1.1.apk");
		assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "downloads/dynapp-upgrade.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
		// The upgrade notification's content intent installs the downloaded file.
		Intent install = shadowOf(shadowOf(notifications()).getNotification(Upgrade.NOTIFICATION_ID).contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		// Within the reminder period the offer is not shown again.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(root);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(root);
		assertEquals(offer, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aForcedUpgradeBlocksTheAppUntilTheDownloadCanBeInstalled() throws Exception {
		server = Screens.startServer(tmp.getRoot());
		Activity root = Screens.launch();
		runServices();
		// Turns on forceupgrade with version 2.0 and points the download at dynapp-2.0.apk, which
		// does not exist yet, so the first download fails.
		serverVersion("\"forceupgrade\":false", "\"forceupgrade\":true,\"version\":\"2.0\"");
		serverVersion("dynapp-upgrade.apk", "dynapp-2.0.apk");
		SyncStart.checkNow(context());
		runServices();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(root);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(root);
		Activity blocked = Screens.follow(root);
		assertEquals(ForceUpgradeActivity.class, blocked.getClass());
		Screens.tap(blocked, "Download");
		runServices();
		// After that failure the screen offers Try again, and the apk is copied into place before
		// the retried download runs.
		Screens.tap(blocked, "Try again");
		Files.copy(new File(tmp.getRoot(), "downloads/dynapp-upgrade.apk").toPath(),
				new File(tmp.getRoot(), "downloads/dynapp-2.0.apk").toPath());
		runServices();
		// Install starts an ACTION_VIEW activity for the apk's package-archive type.
		Screens.tap(blocked, "Install");
		runServices();
		Intent install = shadowOf(context()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void onlyAHigherDottedVersionIsOffered() {
		// Versions are compared one dotted part at a time: 1.2 is below 1.10 because 2 < 10, and
		// 1.0.1 is above 1.0. An empty current version is below 1.0. An offered version that is
		// empty or not numeric, like 1.x, is never offered.
		assertTrue(Upgrade.upgradeToOffer("1.0", "1.0.1"));
		assertTrue(Upgrade.upgradeToOffer("1.2", "1.10"));
		assertTrue(Upgrade.upgradeToOffer("", "1.0"));
		assertFalse(Upgrade.upgradeToOffer("2.0", "1.9.9"));
		assertFalse(Upgrade.upgradeToOffer("1.0.1", "1.0"));
		assertFalse(Upgrade.upgradeToOffer("1.0", "1.x"));
		assertFalse(Upgrade.upgradeToOffer("1.0", ""));
	}

	@Test
	public void theProgrammeOpensThroughTheDataItemProvider() throws Exception {
		// The programme is read from the local data dir, so this test starts no server.
		Activity menu = Screens.open(Screens.launch(), "Sync and background");
		Screens.tap(menu, "Programme");
		// The tap opens ACTION_VIEW on a content Uri that the app's provider serves.
		Intent view = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		ContentResolver resolver = context().getContentResolver();
		// One row, whose name, type and size match the file in the data dir.
		try (Cursor row = resolver.query(view.getData(), null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("background-programme.txt", row.getString(row.getColumnIndex("_display_name")));
			assertEquals("text/plain", row.getString(row.getColumnIndex("mime_type")));
			assertEquals(new File(Bootstrap.getDataDir(context()), "background-programme.txt").length(),
					row.getLong(row.getColumnIndex("_size")));
		}
		assertTrue(new String(resolver.openInputStream(view.getData()).readAllBytes(), StandardCharsets.UTF_8)
				.startsWith("Day 1: 09:15 Keynote"));
		// An item the data dir lacks: the query returns an empty cursor, and opening it throws
		// FileNotFoundException.
		Uri unknown = Uri.parse("content://" + context().getPackageName() + ".DataItemContentProvider/nothing.txt");
		try (Cursor none = resolver.query(unknown, null, null, null, null)) {
			assertEquals(0, none.getCount());
		}
		try {
			resolver.openInputStream(unknown);
			fail("an unknown item was opened");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void theWebPageBridgeReadsItemsFetchesDataObjectsAndRunsActions() throws Exception {
		server = Screens.startServer(tmp.getRoot());
		Activity page = Screens.open(Screens.open(Screens.launch(), "Sync and background"), "Web bridge");
		WebView webView = Screens.find(page.getWindow().getDecorView(), WebView.class);
		// The bridge object exposed to the page under the name Dynapp.
		JavaScriptBridge bridge = (JavaScriptBridge) shadowOf(webView).getJavascriptInterface("Dynapp");
		assertTrue(bridge.getDataItemAsString("background-news.json").contains("Doors open at 08:30"));
		assertTrue(new String(Base64.decode(bridge.getDataItemAsBase64("background-programme.txt"), 0),
				StandardCharsets.UTF_8).startsWith("Day 1"));
		// An unknown item gives null, not an empty string.
		assertNull(bridge.getDataItemAsString("nothing.json"));

		// Callbacks are passed as names, and results come back by loading a javascript: URL that
		// calls them.
		bridge.getDataObject("news", "page.show", "page.fail");
		runServices();
		// The fetch ends off the main thread, so the test idles until the callback URL is loaded.
		Screens.idleUntil(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:page.show("));
		String shown = shadowOf(webView).getLastLoadedUrl();
		assertTrue(shown, shown.contains("\"title\":\"Opening\"") && shown.contains("\"items\""));
		bridge.postDataObject("news", "{\"title\":\"Late entry\"}", "page.show", "page.fail", false);
		runServices();
		Screens.idleUntil(() -> shadowOf(webView).getLastLoadedUrl().contains("Late entry"));
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:page.show("));
		// A body that is not JSON fails at once, with no service run, and calls the fail callback
		// with a quoted string.
		bridge.postDataObject("news", "not json", "page.show", "page.fail", false);
		String failed = shadowOf(webView).getLastLoadedUrl();
		assertTrue(failed, failed.startsWith("javascript:page.fail(\""));
		// A callback that is no plain name is never called.
		bridge.postDataObject("news", "not json", "page.show", "alert(1)", false);
		// The last loaded URL is still the earlier failure, so alert(1) was never loaded.
		assertEquals(failed, shadowOf(webView).getLastLoadedUrl());

		assertTrue(bridge.canHandleAction("toast"));
		assertFalse(bridge.canHandleAction("no-such-action"));
		assertTrue(bridge.handleAction("toast", "Saved", null, null));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		// A link to another site opens outside the page that holds the bridge.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/"));
		assertEquals("https://example.org/", shadowOf(page).getNextStartedActivity().getDataString());
	}

	@Test
	public void aSilentlyReportedExceptionReachesTheServerAsJson() throws Exception {
		server = Screens.startServer(tmp.getRoot());
		// Robolectric made the application before the config above was written; it starts again
		// with it, as the app's process would.
		RuntimeEnvironment.getApplication().onCreate();
		Screens.launch();
		// The report is sent asynchronously, so the test idles until the server has one.
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("Reported on purpose"));
		Screens.idleUntil(() -> !server.crashReports().isEmpty());
		String stackTrace = new JSONObject(server.crashReports().get(0)).getString("STACK_TRACE");
		assertTrue(stackTrace, stackTrace.startsWith("java.lang.IllegalStateException: Reported on purpose"));
	}

	@Test
	public void storedCredentialsSurviveARestartOnlyForTheSameInstallation() throws Exception {
		Screens.launch();
		// Drops any handler left over, so this run starts from what is stored.
		restartAuthHandler();
		// The header built later is "corp\anna:s3cret", so the first three arguments end up joined
		// as first\second:third; saving runs as a background task.
		BackendAuthHandler.getInstance(context()).sendingCredential("corp", "anna", "s3cret", "staff");
		awaitTasks();
		SharedPreferences persisted = context().getSharedPreferences("persdata", Context.MODE_PRIVATE);
		// The default value is the password itself, so both a missing value and a plaintext one
		// fail this check.
		assertFalse(persisted.getString("stafftext", "s3cret").contains("s3cret"));
		restartAuthHandler();
		// Basic auth: the base64 of corp\anna:s3cret with no line wraps.
		String expected = "Basic " + Base64.encodeToString("corp\\anna:s3cret".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		assertEquals(expected, BackendAuthHandler.getInstance(context()).getHeader("staff").getValue());
		// A key that was never stored gives an empty username, not null.
		assertEquals("", BackendAuthHandler.getInstance(context()).getUsername("other"));

		// Once the installation identifier has changed, a restarted handler must return no
		// credential for staff.
		context().getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit()
				.putString("installationIdentifier", "another-installation").commit();
		restartAuthHandler();
		assertNull(BackendAuthHandler.getInstance(context()).getCredential("staff"));
	}

	static Intent push(String message) {
		// The action the push receiver listens for, limited to the app's package so only its own
		// receivers get the broadcast.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context().getPackageName())
				.putExtra("message", message);
	}

	static NotificationManager notifications() {
		return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	void serverVersion(String from, String to) throws Exception {
		// Replaces every occurrence of from with to in the server's version item, in place.
		File item = new File(tmp.getRoot(), "items/version-android.json");
		String text = new String(Files.readAllBytes(item.toPath()), StandardCharsets.UTF_8);
		Files.write(item.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	/** Waits for the background tasks started so far, then lets their results reach the screen. */
	static void awaitTasks() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one by one in order, so when this task counts down, every
		// task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		// The looper is then drained so results posted from those tasks reach the screen.
		Screens.idle();
	}

	/** Drops the handler a process keeps, as a restart would. */
	static void restartAuthHandler() {
		// Clearing the static field makes the next getInstance build a new handler, which reads
		// from storage.
		ReflectionHelpers.setStaticField(BackendAuthHandler.class, "handler", null);
	}

}
