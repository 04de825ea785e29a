/*
 * Plays one audio data item behind a single play/stop button. onCreate prepares a MediaPlayer from
 * the item's file when the data provider has it, and onCreateView wires the button only if that
 * player exists, otherwise disabling it. Pressing while playing pauses; pressing otherwise
 * restarts from the beginning. Pausing the fragment pauses playback and resets the icon,
 * destroying it stops and releases the player, and reaching the end also resets the icon.
 */
package se.lanteno.dynapp.view;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.R;
import se.lanteno.dynapp.ViewAffinity;
import se.lanteno.dynapp.ViewCreator;

public class AudioFragment extends DynappBaseFragment implements MediaPlayer.OnCompletionListener {
    private static final String TAG = AudioFragment.class.getSimpleName();

    /**
     * Null when the item is unavailable or loading failed; each use outside the click listener
     * checks for null, and the listener is only installed when it is set.
     */
    private MediaPlayer mediaPlayer;
    private ImageView playStop;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Lets the hardware volume keys adjust the music stream while this activity is shown.
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            String item = getContentDataItem();
            if (getDataProvider().available(item)) {
                FileInputStream fis = new FileInputStream(getDataProvider().getPath(item));
                getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(fis.getFD());
                // Prepares synchronously, so the player is ready to start once the view is built.
                mediaPlayer.prepare();
                mediaPlayer.setOnCompletionListener(this);
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to load audio.", e);
            // Cleared so a partly set-up player counts as absent everywhere else.
            mediaPlayer = null;
        }
    }

    public void onPause() {
        super.onPause();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // Icon goes back to play so the button matches the paused state.
            playStop.setImageResource(R.drawable.ic_media_play);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            // After release the player must not be used again.
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    public static class Creator implements ViewCreator {

        public AudioFragment create(Action action) {
            return prepareFragment(new AudioFragment(), action);
        }

        /**
         * Opens in the detail position unless told otherwise.
         */
        public ViewAffinity defaultAffinity() {
            return ViewAffinity.DETAIL;
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.audio, (ViewGroup) root.findViewById(R.id.content), true);

        getTheme().setBackgroundColor(getActivity(), layout, "tint");

        playStop = (ImageView) layout.findViewById(R.id.playStop);
        // Might be NULL
        if (mediaPlayer != null) {
            playStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop acts as a pause, but the next press seeks to 0, so playback always
                    // restarts from the beginning rather than resuming.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playStop.setImageResource(R.drawable.ic_media_play);
                    } else {
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                        playStop.setImageResource(R.drawable.ic_media_stop);
                    }
                }
            });
        } else {
            // With no audio loaded the button stays visible but cannot be pressed.
            playStop.setEnabled(false);
        }
        return addHeaderAndFooter(root);
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback reached the end; showing play means the next press restarts from 0.
        playStop.setImageResource(R.drawable.ic_media_play);
    }

}
