/*
 * Each test starts a local DynappServer in a temporary folder and opens the "Backend requests"
 * screen. It then taps a row and polls the main looper until a dialog or toast appears. Finally it
 * checks both what the screen showed and what the server recorded. The received helper filters the
 * server's log by path suffix, so a test can count or inspect the requests to one endpoint. The
 * server is stopped after every test.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dynappserver.DynappServer;
import se.lanteno.dynapp.event.EventBusHelper;

/**
 * The backend-request action, from the rows of the area's "Backend requests" screen: response
 * actions by status, events, the response cache, the timeout and a multipart upload.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendRequestsTest {

	/**
	 * Gives each test a fresh folder for the server's files, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DynappServer server;
	private Activity requests;

	@Before
	public void setUp() throws Exception {
		// The server serves from the rule's folder and must be running before any row is tapped.
		server = FormsTest.startServer(tmp.getRoot());
		requests = FormsTest.open("Backend requests");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void responseActionsFollowTheStatusOfTheAnswer() throws Exception {
		Screens.tap(requests, "Ask a question");
		// The answer arrives asynchronously, so the test waits for the dialog instead of asserting
		// straight after the tap.
		Screens.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Question 0001 received: Is there wifi in Hall A?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// get(0) takes the first request to that endpoint; if none was sent it throws
		// IndexOutOfBoundsException.
		DynappServer.Received post = received("/forms-questions").get(0);
		assertEquals("POST", post.method);
		assertEquals("application/json", post.header("Content-Type"));
		// The body is parsed as JSON, so field order and whitespace in the request do not matter.
		assertEquals("Is there wifi in Hall A?", new JSONObject(post.body()).getString("question"));
		assertEquals("android", new JSONObject(post.body()).getString("platform"));

		// A 401 from a backend that handles no login only says so.
		Screens.tap(requests, "Staff schedule");
		Screens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unauthorized", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutResponseActionsTheAnswerIsPublishedAsEvents() throws Exception {
		Screens.tap(requests, "Refresh sessions");
		Screens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Sessions updated", ShadowToast.getTextOfLatestToast());
		// Without response actions, the request's status and whole response are published as
		// events, read back here by name.
		assertEquals("finished", EventBusHelper.currentValue(requests, "event:backend/formsnews/status"));
		JSONObject response = new JSONObject(EventBusHelper.currentValue(requests, "event:backend/formsnews/response"));
		// The published response wraps the HTTP status code and the parsed JSON body, whose items
		// array holds three entries.
		assertEquals(200, response.getInt("statuscode"));
		assertEquals(3, response.getJSONObject("body").getJSONArray("items").length());
	}

	@Test
	public void aFreshCachedAnswerIsShownWithoutAskingAgain() throws Exception {
		Screens.tap(requests, "Sessions, cached");
		// Each tap is followed to the screen it opens, and both screens must list the same
		// sessions.
		Activity first = Screens.follow(requests);
		Screens.tap(requests, "Sessions, cached");
		Activity second = Screens.follow(requests);
		for (Activity sessions : new Activity[] {first, second}) {
			assertTrue(Screens.texts(sessions).containsAll(Arrays.asList("Sessions", "Keynote", "Lunch", "Java workshop")));
		}
		// Only one request reached the server, so the second screen was filled from the cached
		// answer.
		assertEquals(1, received("/forms-sessions").size());
	}

	@Test
	public void aSlowServerTimesOutWithTheTimeoutStatus() throws Exception {
		Screens.tap(requests, "Slow request");
		// Advances the main looper's clock by one simulated second rather than idling, so the
		// request's timeout can fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("The server did not answer in time", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPictureFromTheGalleryIsUploadedAsAFile() throws Exception {
		// Registers an activity that answers GET_CONTENT for images, so the upload row has a
		// picker to start.
		FormsTest.resolvable(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		Screens.tap(requests, "Upload a photo");
		FormsTest.pending();
		ShadowActivity.IntentForResult gallery = shadowOf(requests).getNextStartedActivityForResult();
		File picked = new File(FormsTest.app().getCacheDir(), "picked.png");
		// Puts a real image from the app's assets at the path that the picker's result will point
		// to.
		Files.copy(new File("src/main/assets/dynapp/data/forms-banner.png").toPath(), picked.toPath());
		// Delivers the picker's result as the system would, with a file Uri of the copy.
		shadowOf(requests).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Screens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Uploaded Stage photo", ShadowToast.getTextOfLatestToast());
		DynappServer.Received upload = received("/forms-uploads").get(0);
		assertTrue(upload.header("Content-Type").startsWith("multipart/form-data"));
		// ISO-8859-1 maps each byte to one char, so the binary file part survives decoding and the
		// substring checks work on the raw bytes.
		String body = new String(upload.body, "ISO-8859-1");
		// The part is named after the row's field, while the filename is one the app generated
		// with the tmp_media- prefix, not the picked file's name.
		assertTrue(body.contains("name=\"photo\"; filename=\"tmp_media-"));
		assertTrue(body.contains("\u00ff\u00d8\u00ff"));
	}

	/**
	 * Matches on the path's suffix so that any prefix from the server URL is ignored; the order is
	 * that of server.received().
	 */
	private List<DynappServer.Received> received(String path) {
		List<DynappServer.Received> found = new ArrayList<DynappServer.Received>();
		for (DynappServer.Received r : server.received()) {
			if (r.path.endsWith(path)) {
				found.add(r);
			}
		}
		return found;
	}
}
