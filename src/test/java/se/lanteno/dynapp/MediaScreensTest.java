/*
 * Robolectric tests for the "Media and layouts" sub-menu's menus, audio, video and weather
 * screens, reached from the root menu or opened directly. The static helpers screen, mediaMenu,
 * item, assertShows and preparedPlayer are shared with LayoutScreensTest. Each test launches anew
 * through Screens, and the shadow media player is set up before each one so players can be
 * prepared.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lanteno.dynapp.Screens.direct;
import static se.lanteno.dynapp.Screens.find;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import dynappserver.DynappServer;

import se.lanteno.dynapp.signature.SignatureStore;
import se.lanteno.dynapp.view.WeatherSourceFooterView;

/** Screens of the "Media and layouts" sub-menu: menus, audio, video and weather. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

	@Before
	public void knowEveryMediaSource() {
		// Every data source is reported with a 400 ms duration and no preparation delay. Players,
		// including the "clip" source below, then prepare at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
	}

	/** Opens the row {@code row} of the media sub-menu reached from the root menu. */
	static Activity screen(String row) {
		// Each call launches the app again from the launcher before walking to the row.
		return Screens.open(mediaMenu(), row);
	}

	static Activity mediaMenu() {
		return Screens.open(Screens.launch(), "Media and layouts");
	}

	/** Puts a signed data item in place, as a sync would. */
	static void item(String name, String json) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Single quotes become double quotes, as in json(). The signature is computed over these
		// exact UTF-8 bytes, so they must not change after signing.
		byte[] data = json.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
		Files.write(new File(Bootstrap.getDataDir(context), name).toPath(), data);
		// Without a matching signature the item would not count as synced data.
		SignatureStore.getInstance(context).setSignature(name, DynappServer.sign(data));
	}


	/**
	 * Order does not matter. Only texts in view on the screen's own window count, and the failure
	 * message lists what was shown.
	 */
	static void assertShows(Activity screen, String... texts) {
		List<String> shown = Screens.texts(screen);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList(texts)));
	}

	@Test
	public void menuListsTheScreensAndGridMenuOpensItsItems() {
		Activity menu = mediaMenu();
		assertShows(menu, "Jingle", "Welcome clip", "Weather today", "Venue guide");
		Activity grid = Screens.open(menu, "Venue guide");
		assertShows(grid, "Cloakroom", "Ground floor, by the entrance", "Restaurant", "Second floor");
		assertShows(Screens.open(grid, "Restaurant"),
				"Lunch is served in the restaurant on the second floor from 11:30 to 13:30.");
	}

	@Test
	public void menuWithoutItsDataItemStaysEmpty() {
		Activity grid = direct("view-menugrid", "menu-media-nosuch.json");
		// A missing data item leaves the grid with no adapter at all, not an empty one.
		assertNull(find(grid.getWindow().getDecorView(), AbsListView.class).getAdapter());
	}

	/**
	 * Relies on the media info provider set before each test, so "clip" prepares synchronously.
	 */
	static MediaPlayer preparedPlayer() throws IOException {
		MediaPlayer player = new MediaPlayer();
		player.setDataSource("clip");
		player.prepare();
		return player;
	}

	@Test
	public void audioButtonPlaysAndPausesTheJingleAsDoesLeavingIt() {
		List<MediaPlayer> players = new ArrayList<>();
		// Records each player created, so the one the audio screen makes can be reached below.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(created));
		Activity menu = mediaMenu();
		Screens.tap(menu, "Jingle");
		// Built here to be destroyed at the end: a live audio screen would make a player again
		// whenever a later test's start changes the data items.
		ActivityController<DynappActivity> audio = Robolectric.buildActivity(DynappActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().visible();
		try {
			Screens.idle();
			// The audio screen's player is taken to be the last one created.
			MediaPlayer player = players.get(players.size() - 1);
			assertTrue(shadowOf(player).isPrepared());
			View button = audio.get().findViewById(R.id.playStop);
			// The same button toggles: play, pause, then play again.
			button.performClick();
			assertTrue(player.isPlaying());
			button.performClick();
			assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
			button.performClick();
			assertTrue(player.isPlaying());
			// Pausing the activity must pause playback too.
			audio.pause();
			assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		} finally {
			audio.stop().destroy();
		}
	}

	@Test
	public void audioWithoutItsItemHasNoPlayer() {
		// With no item behind it the play button is disabled.
		assertFalse(direct("view-audio", "media-nosuch.wav").findViewById(R.id.playStop).isEnabled());
	}

	@Test
	public void videoPlaysTheShippedClip() throws IOException {
		Activity video = screen("Welcome clip");
		ShadowVideoView view = shadowOf(find(video.getWindow().getDecorView(), VideoView.class));
		// The shipped clip is played from a local file path ending in media-clip.mp4.
		assertTrue(view.getVideoURIString(), view.getVideoURIString().matches("file:///.*/media-clip\\.mp4"));
		// The progress view shows until the video reports that it is prepared.
		assertTrue(video.findViewById(R.id.progress).isShown());
		MediaPlayer player = preparedPlayer();
		// The test fires the prepared callback itself with a player it prepared. The screen must
		// start it and hide the progress view.
		view.getOnPreparedListener().onPrepared(player);
		assertTrue(player.isPlaying());
		assertFalse(video.findViewById(R.id.progress).isShown());
	}

	@Test
	public void videoTakesAUrlAndWithoutContentNothing() throws Exception {
		// A content string that is a URL is passed to the video view unchanged.
		Activity video = direct("view-video", "{\"content\":\"https://media.example.org/clip.mp4\"}");
		ShadowVideoView view = shadowOf(find(video.getWindow().getDecorView(), VideoView.class));
		assertEquals("https://media.example.org/clip.mp4", view.getVideoURIString());
		item("config-media-test.json", "{'autoplay':true}");
		video = direct("view-video", "config-media-test.json");
		// A config without content sets no video URI.
		assertNull(shadowOf(find(video.getWindow().getDecorView(), VideoView.class)).getVideoURIString());
	}

	@Test
	public void weatherSummaryShowsCurrentConditionsAndForecasts() {
		assertShows(screen("Weather today"), "Stockholm", "14\u2103", "Partly cloudy", "4 m/s",
				"High 18\u2103", "Low 9\u2103", "High 13\u2103", "Low 7\u2103");
	}

	@Test
	public void weatherDetailListsForecastsAndOpensTheSource() {
		Activity detail = screen("Weather forecast");
		assertShows(detail, "Stockholm", "14\u2103", "Sunny", "High 18\u2103", "Rain", "Low 7\u2103",
				"Forecast from the venue's weather station");
		find(detail.getWindow().getDecorView(), WeatherSourceFooterView.class).performClick();
		// The footer tap opens a new activity whose "fullAction" extra is a web action for the
		// source link.
		Action web = shadowOf(detail).getNextStartedActivity().getParcelableExtra("fullAction");
		assertEquals("view-web", web.getAction());
		assertEquals("https://weather.example.org/venue", web.getParameter());
	}

	@Test
	public void weatherWithoutCurrentConditionsStillShowsTheForecasts() throws Exception {
		String weather = "{'tempUnits':'celsius','forecast':[{'date':'2027-05-12','condition':1,'high':'18','low':'9'}]}";
		// The weather JSON is wrapped as a string value under a literal content entry. JSONObject
		// escapes the inner quotes.
		String config = new JSONObject().put("content",
				new JSONObject().put("type", "literal").put("value", weather.replace('\'', '"'))).toString();
		Activity summary = direct("view-weathersummary", config);
		assertShows(summary, "High 18\u2103", "Low 9\u2103");
		// With no current conditions the temperature field stays empty while the forecasts still
		// show.
		assertEquals("", ((TextView) summary.findViewById(R.id.temp)).getText().toString());
	}
}
