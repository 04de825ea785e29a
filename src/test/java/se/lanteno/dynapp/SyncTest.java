/*
 * Runs the app under Robolectric against a DynappServer that is started on the temporary folder
 * before each test and stopped after it, so every test begins with the shipped content being
 * served. Tests change what the server serves by writing or deleting files under the folder's
 * items and stores directories. They then drive sync through the launch, the alarm, taps or direct
 * service starts. Most steps must call runServices before asserting, because sync work happens
 * only when the started services run. dataRequests and lastFeed read the server's log of received
 * requests to check which fetches a step caused.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import dynappserver.DynappServer;
import se.lanteno.dynapp.content.Content;
import se.lanteno.dynapp.store.DocumentStoreSyncService;
import se.lanteno.dynapp.store.DynappContentProviderRouter;

/** Content sync: full sync, single item fetch, sync status and document stores. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SyncTest {

	/**
	 * The folder's root is the server's data directory, so the files under items/ and stores/ are
	 * what the server serves.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	DynappServer server;

	@Before
	public void startServer() throws Exception {
		server = Screens.startServer(tmp.getRoot());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void periodicSyncTakesChangedItemsIntoTheOpenScreen() throws Exception {
		Activity root = Screens.launch();
		// Runs the sync services that the launch started, which performs the first sync.
		runServices();
		// The shipped manifest holds the server's etags: the first sync fetches only the two items
		// that name the server's address, which a server on another port than 8765 serves changed,
		// and the root stays.
		List<String> first = dataRequests(0);
		// Sorted so that the check does not depend on the order in which the three requests
		// arrive.
		Collections.sort(first);
		assertEquals("[GET /dynapp/apps/demo/groups/demo/data/, GET /dynapp/apps/demo/groups/demo/data/background-stores.json, "
				+ "GET /dynapp/apps/demo/groups/demo/data/version-android.json]", first.toString());
		assertFalse(root.isFinishing());
		Activity news = Screens.open(Screens.open(root, "Sync and background"), "News");
		assertTrue(Screens.texts(news).toString(), Screens.texts(news).contains("Doors open at 08:30"));
		// The launch just checked, so a resumed screen does not check again.
		SyncStart.checkMaybe(news);
		// No service was started, so no second sync was queued.
		assertNull(shadowOf(context()).getNextStartedService());

		serverItem("background-news.json", "[{\"title\":\"Doors open at 08:00\"},{\"title\":\"Lunch in the foyer\"}]");
		// Removing the server's file takes the programme item out of the server's manifest.
		assertTrue(new File(tmp.getRoot(), "items/background-programme.txt").delete());
		// This is the periodic sync alarm the launch scheduled; sending its operation runs a sync
		// without waiting out the interval.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(113097335L, alarm.getIntervalMs());
		alarm.operation.send();
		// Taken after send but before the services run, so dataRequests counts only the requests
		// of this sync.
		int before = server.received().size();
		runServices();
		List<String> texts = Screens.texts(news);
		assertTrue(texts.toString(), texts.contains("Doors open at 08:00") && texts.contains("Lunch in the foyer"));
		// Only the item whose etag changed is fetched; the one gone from the manifest is deleted.
		assertEquals("[GET /dynapp/apps/demo/groups/demo/data/, GET /dynapp/apps/demo/groups/demo/data/background-news.json]",
				dataRequests(before).toString());
		assertFalse(new DataProvider(context()).available("background-programme.txt"));
	}

	@Test
	public void refreshFetchesTheOneItemAndAMissingItemShowsAFailure() throws Exception {
		Activity menu = Screens.open(Screens.launch(), "Sync and background");
		// Clears the services the launch queued, so runServices below runs only what the tap
		// starts.
		shadowOf(context()).clearStartedServices();
		serverItem("background-news.json", "[{\"title\":\"Registration closes at 10:00\"},{\"title\":\"Coffee\"}]");
		int before = server.received().size();
		Screens.tap(menu, "Refresh news");
		runServices();
		// A refresh fetches just the one item, with no manifest request.
		assertEquals("[GET /dynapp/apps/demo/groups/demo/data/background-news.json]", dataRequests(before).toString());
		assertTrue(Screens.texts(Screens.open(menu, "News")).contains("Registration closes at 10:00"));

		// With the file gone the server can no longer serve the item, so the next refresh fails.
		assertTrue(new File(tmp.getRoot(), "items/background-news.json").delete());
		Screens.tap(menu, "Refresh news");
		runServices();
		assertEquals("Failed to refresh", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anItemFailingItsSignatureIsFetchedAgain() throws Exception {
		Screens.launch();
		// With the launch's services cleared, any fetch that restores the item can only have been
		// queued by the failed read below.
		shadowOf(context()).clearStartedServices();
		// Overwrites the local copy with text that does not match its signature.
		Files.write(new File(Bootstrap.getDataDir(context()), "background-news.json").toPath(),
				"[{\"title\":\"Forged\"}]".getBytes(StandardCharsets.UTF_8));
		try {
			new DataProvider(context()).getString("background-news.json");
			fail("a forged item was read");
		} catch (IOException expected) {
		}
		// The failed read queued a fetch; running it replaces the forged copy with the server's
		// copy.
		runServices();
		assertTrue(new DataProvider(context()).getString("background-news.json").contains("Doors open at 08:30"));
	}

	@Test
	public void syncStatusTellsWhetherEveryItemIsCurrent() throws Exception {
		Screens.launch();
		shadowOf(context()).clearStartedServices();
		// Reports -1 because the launch's sync services were cleared and never ran.
		assertEquals(-1, syncStatus());
		SyncStart.checkNow(context());
		runServices();
		assertEquals(1, syncStatus());
		// Changing the server's copy changes its etag, so the local item is no longer current.
		serverItem("background-news.json", "[]");
		assertEquals(-1, syncStatus());
		server.stop();
		// With the server down, the status check still reports -1.
		assertEquals(-1, syncStatus());
	}

	@Test
	public void documentStoreSyncFillsTheArticlesAndTakesChanges() throws Exception {
		Activity root = Screens.launch();
		runServices();
		Activity articles = Screens.open(Screens.open(root, "Sync and background"), "Articles");
		List<String> texts = Screens.texts(articles);
		assertTrue(texts.toString(), texts.indexOf("Keynote") < texts.indexOf("Workshop") && texts.contains("C. Dahl"));

		// The server's store news holds documents of type article, one JSON file per document.
		File store = new File(tmp.getRoot(), "stores/news/article");
		assertTrue(new File(store, "a2.json").delete());
		Files.write(new File(store, "a3.json").toPath(), "{\"title\":\"Closing panel\",\"speaker\":\"E. Falk\"}".getBytes(StandardCharsets.UTF_8));
		// Started directly, without waiting for any schedule.
		context().startService(new Intent(context(), DocumentStoreSyncService.class));
		runServices();
		texts = Screens.texts(articles);
		assertTrue(texts.toString(), texts.contains("Closing panel") && !texts.contains("Workshop"));
		// The feed request carries the last event id that the launch's sync received, 2, along
		// with an installation id.
		assertEquals("2", lastFeed().header("Last-Event-ID"));
		assertNotNull(lastFeed().header("X-Dynapp-Installation-Id"));

		// The next sync asks for the events after the newest one, the removal of a2.
		context().startService(new Intent(context(), DocumentStoreSyncService.class));
		runServices();
		assertEquals("4", lastFeed().header("Last-Event-ID"));
	}

	/**
	 * Overwrites the result with each matching request, so the last store feed request wins; it is
	 * null when the server received none.
	 */
	private DynappServer.Received lastFeed() {
		DynappServer.Received feed = null;
		for (DynappServer.Received r : server.received()) {
			feed = r.path.startsWith("/dynapp/stores/") ? r : feed;
		}
		return feed;
	}

	@Test
	public void storeQueriesListSearchSortPageAndFetchOne() throws Exception {
		Screens.launch();
		runServices();
		DynappContentProviderRouter router = new DynappContentProviderRouter(context());
		assertEquals("[{\"name\":\"article\"}]", query(router, "store://news").get("items").toString());
		// Searches the speaker field with the regular expression; only one document, the Workshop,
		// matches.
		Content found = query(router, "store://news/article?search=speaker&pattern=^c\\.&orderby=title");
		assertEquals(1, found.getInt("count"));
		assertTrue(found.get("items").toString().contains("Workshop"));
		// Descending by title gives Workshop, then Keynote; offset 1 with limit 1 leaves Keynote,
		// while total still counts both documents.
		Content page = query(router, "store://news/article?orderby=title&order=desc&limit=1&offset=1");
		assertTrue(page.get("items").toString().contains("Keynote"));
		assertEquals(2, page.getInt("total"));
		assertEquals("A. Berg", query(router, "store://news/article/a1").getString("speaker"));
		try {
			// An unknown document id is reported as an IOException rather than as empty content.
			query(router, "store://news/article/a9");
			fail("an unknown document was found");
		} catch (IOException expected) {
		}
		assertTrue(((JSONArray) query(router, "store://meta/news").get("stores")).getJSONObject(0).getString("url")
				.endsWith("/dynapp/stores/news"));
	}

	/**
	 * The router returns Content for these URIs; the cast fails for anything else.
	 */
	static Content query(DynappContentProviderRouter router, String uri) throws IOException {
		return (Content) router.getContent(uri);
	}

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Replaces the server's copy of an item, which the next sync sees as changed.
	 */
	void serverItem(String name, String text) throws IOException {
		Files.write(new File(tmp.getRoot(), "items/" + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The data item and manifest requests the server received since request number {@code from}. */
	List<String> dataRequests(int from) {
		List<String> requests = new ArrayList<>();
		// from is a count taken earlier from server.received().size(), so the sublist holds only
		// later requests.
		for (DynappServer.Received r : server.received().subList(from, server.received().size())) {
			if (r.path.contains("/data/")) {
				requests.add(r.toString());
			}
		}
		return requests;
	}

	static int syncStatus() throws Exception {
		// A one-element array lets the callback store the reported op; it stays 0 if no report
		// arrives.
		final int[] status = { 0 };
		SyncStart.reportSyncStatus(context(), (op, name) -> status[0] = op);
		// The status is reported only once the services it started have run.
		runServices();
		return status[0];
	}

	/** Lets what the screen posted run, then runs the services the app started. */
	static void runServices() throws Exception {
		Screens.idle();
		Screens.runServices();
	}
}
