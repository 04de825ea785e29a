package se.lanteno.dynapp;

import android.app.Application;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.karumi.dexter.Dexter;

import java.io.IOException;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import se.lanteno.dynapp.event.ApplicationEventBus;
import se.lanteno.dynapp.event.EventBus;
import se.lanteno.dynapp.event.EventBusProvider;

/**
 * Crash reports are sent silently as JSON with PUT, and not in dev mode, to the app config's
 * crash report address when it names one.
 */
@ReportsCrashes(formKey = "",
		formUri = "https://crashreports.example/report/",
		httpMethod = HttpSender.Method.PUT,
		reportType = HttpSender.Type.JSON,
		sendReportsInDevMode = false,
		mode = ReportingInteractionMode.SILENT)
public class DynappApplication extends Application implements EventBusProvider {

	private static final String TAG = DynappApplication.class.getSimpleName();

	private ApplicationEventBus eventBus;

	private MediaPlayer mediaPlayer = null;
	private FragmentActivity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		eventBus = new ApplicationEventBus();

		ACRA.init(this);
		// ACRA reads the address when it sends a report.
		try {
			String crashReportUrl = AppConfig.readAppConfig(this).getCrashReportUrl();
			if (crashReportUrl != null) {
				ACRA.getConfig().setFormUri(crashReportUrl);
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not read the crash report address", e);
		}
		Localization.init(this);
		Dexter.initialize(this);
	}


	/**
	 * Returns the application's global MediaPlayer
	 * <p/>
	 * The method also takes care of reseting and/or creating a new if there is a MediaPlayer that has already been in use.
	 *
	 * @return the shared MediaPlayer
	 */
	public MediaPlayer resetAndGetSharedMediaPlayer() {
		// The completion listener releases the player and clears the field. The next call then
		// builds a new one instead of reusing a released player.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
			});
		} else {
			// stop playing sound if we have had previous sounds playing
			mediaPlayer.stop();
			mediaPlayer.reset();
		}
		return mediaPlayer;
	}

	public synchronized FragmentActivity getCurrentActivity() {
		return currentActivity;
	}

	public synchronized void setCurrentActivity(FragmentActivity fragmentActivity) {
		currentActivity = fragmentActivity;
	}

	/**
	 * The reference is cleared only if it still points to this activity. A later activity that
	 * already replaced it keeps its place.
	 */
	public synchronized void removeCurrentActivity(FragmentActivity fragmentActivity) {
		if (fragmentActivity.equals(currentActivity)) {
			currentActivity = null;
		}
	}

	@Override
	public EventBus getEventBus() {
		return eventBus;
	}
}
