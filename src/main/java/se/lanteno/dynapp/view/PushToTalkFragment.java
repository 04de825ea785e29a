/*
 * Records microphone audio while a button is held and uploads it to a configured backend. A press
 * starts a new MediaRecorder that writes AAC audio in an MPEG-4 container to a cache file. A
 * release schedules stopRecording half a second later on the main-thread handler. stopRecording
 * stops the recorder, resolves the path and user templates against the fragment's content, and
 * hands the file and its length in seconds to MediaRecorderHelper. onCreateView reads the
 * configuration and themes the button.
 */
package se.lanteno.dynapp.view;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.Theme;
import se.lanteno.dynapp.UI;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;
import se.lanteno.dynapp.backend.BackendActionRouter;
import se.lanteno.dynapp.binder.DateFormatHelper;
import se.lanteno.dynapp.binder.ValueResolver;
import se.lanteno.dynapp.helper.MediaRecorderHelper;
import se.lanteno.dynapp.view.backend.Backend;

public class PushToTalkFragment extends DynappBaseFragment implements View.OnTouchListener {
    private static final String TAG = PushToTalkFragment.class.getSimpleName();

    // Resource map key strings
    public static final String PTT_BUTTON_COLOR_PRESSED = "pttButtonColorPressed";
    public static final String PTT_BUTTON_COLOR = "pttButtonColor";
    public static final String PTT_BUTTON_TEXT = "pttButtonText";

    public static final String USER = "user";

	private Button pushtotalkButton;
	private FrameLayout contentFrame;

    private String backendName;
	private String name;
	/**
	 * Raw templates from the configuration; stopRecording resolves path and user through
	 * ValueResolver against the current content object at upload time.
	 */
	private String path;
	private String user;
	private String buttonText;

	/**
	 * Output file of the latest startRecording; it is deleted when a recording is discarded or
	 * when stopping fails.
	 */
	private File tmpRecordingFile;
	private MediaRecorder mediaRecorder = null;
	/**
	 * Checked on release to decide whether a delayed stop is scheduled.
	 */
	private boolean isRecording = false;
	/**
	 * Runs the delayed stop on the main thread, so a new press can cancel a pending stop with
	 * removeCallbacksAndMessages.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Wall-clock time of the last startRecording call, from which stopRecording derives the upload
	 * duration.
	 */
	private long startTime;

	@Override
	public boolean onTouch(View button, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d(TAG, "Start recording");
			// Drops any stop still pending from the previous release, so a press within 500 ms of
			// letting go does not get stopped by the old runnable; startRecording then discards
			// the unfinished recording.
			handler.removeCallbacksAndMessages(null);
			startRecording();
		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			Log.d(TAG, "Stop recording");
			if (isRecording) {
				// The stop runs 500 ms after release, so the recording and its computed duration
				// extend half a second past the release.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						stopRecording();
					}
				}, 500);
			}
		}

		// Returning false leaves the event unconsumed, so the button's own touch handling still
		// runs and its pressed background follows the finger.
		return false;
	}

	private void stopRecording() {
		long ptTime = System.currentTimeMillis() - startTime;

		// Without a recorder there is nothing to stop; only the flag is reset.
		if (mediaRecorder == null) {
			isRecording = false;
			return;
		}

		try {
			// MediaRecorder.stop throws a RuntimeException when no valid audio was captured, and
			// the catch below then deletes the file.
			mediaRecorder.stop();
			mediaRecorder.reset();
			mediaRecorder.release();

			// Uses the configured backend name, which is "default" when the configuration omits
			// it.
			Backend backend = BackendActionRouter.getInstance(getActivity()).buildBackend(
					backendName, null);

			// Post file to backend
			String pathString = ValueResolver.getValue(getActivity(), path,
					getContentObject());
			String userString = ValueResolver.getValue(getActivity(), user,
					getContentObject());

			// Converts the elapsed time, including the 500 ms delay, from milliseconds to seconds,
			// e.g. 2500 ms becomes 2.5.
			float duration = (ptTime / 1000f);

			isRecording = false;
			MediaRecorderHelper.uploadMediaFile(this.getActivity(), tmpRecordingFile,
					backend, pathString, userString, duration);

        } catch (RuntimeException e) {
            // No audio recorded, delete file
            tmpRecordingFile.delete();
			Log.e(TAG, "No valid audio file recorded", e);
		}
	}

	private void startRecording() {
		// A press that arrives while a recording is still running discards it: the recorder is
		// reset and released without stop, and its file is deleted.
		if (isRecording && (mediaRecorder != null)){
			// Clean current recording
			mediaRecorder.reset();
			mediaRecorder.release();
			tmpRecordingFile.delete();
		}

		// A fresh recorder is created on each press; audio source, output format and encoder must
		// be set in this order, before setOutputFile and prepare.
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		// Create temp file
		tmpRecordingFile = getTempFile();

		try {
			mediaRecorder.setOutputFile(tmpRecordingFile.getCanonicalPath());
			mediaRecorder.prepare();
			mediaRecorder.start();
			isRecording = true;
		} catch (IOException e) {
			Log.e(TAG, "Failed to record to " + tmpRecordingFile, e);
			mediaRecorder.reset();
			mediaRecorder.release();
        }

		startTime = System.currentTimeMillis();
	}

	private File getTempFile() {
		//Make file name
        Date date = new Date();
        // Names the file after the current time to the second, with an .m4a extension, inside the
        // activity's cache directory.
        String filename = DateFormatHelper.getDateFormatter(
                "yyyy-MM-dd'T'HH:mm:ss").format(date);
        filename += ".m4a";

        Log.d(TAG, "File with filename: " + filename);

		File tmpRecordingFile = new File(this.getActivity().getCacheDir(), filename);
		// Don't leak recorded files
		tmpRecordingFile.deleteOnExit();

		return tmpRecordingFile;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		contentFrame = (FrameLayout) view.findViewById(R.id.content);

		FrameLayout v = (FrameLayout) inflater.inflate(R.layout.pushtotalk_layout,
				contentFrame, true);

		pushtotalkButton = (Button) v.findViewById(R.id.pushToTalkButton);
		pushtotalkButton.setOnTouchListener(this);

		// optString turns missing keys into empty strings, except backend, which falls back to
		// "default"; without a configuration every field stays null.
		JSONObject configuration = this.getConfiguration();
		if (configuration != null) {
			this.backendName = configuration.optString("backend", "default");
			this.path = configuration.optString("path");
			this.user = configuration.optString("user");
			this.name = configuration.optString("name");
			this.buttonText = configuration.optString("text");
		}

		theme(v);

		return addHeaderAndFooter(view);
	}

    private void theme(FrameLayout view) {
        Theme theme = this.getTheme();

        Button pushToTalkButton = (Button) view.findViewById(R.id.pushToTalkButton);
		if (buttonText != null) {
			pushToTalkButton.setText(buttonText);
		}
        pushToTalkButton.setTextColor(theme.getColor(PTT_BUTTON_TEXT));

        theme.setFont(pushToTalkButton, PTT_BUTTON_TEXT);

        // Reflect preferences for view
        StateListDrawable drawable = new StateListDrawable();

        // The pressed entry is added before the wildcard because a StateListDrawable uses the
        // first entry whose states match, and the wildcard matches every state.
        Drawable pressed = theme.getBackground(getActivity(), PTT_BUTTON_COLOR_PRESSED);
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);

        Drawable notPressed = theme.getBackground(getActivity(), PTT_BUTTON_COLOR);
        drawable.addState(StateSet.WILD_CARD, notPressed);

        UI.setBackground(pushToTalkButton, drawable);
    }

    public static class Creator implements ViewCreator {
        @Override
        public PushToTalkFragment create(Action action) {
            return DynappBaseFragment.prepareFragment(new PushToTalkFragment(), action);
        }

        @Override
        public ViewAffinity defaultAffinity() {
            // The fragment opens in the detail area unless the action says otherwise.
            return ViewAffinity.DETAIL;
        }
    }
}
