/*
 * Plays an audio file from local data through a MediaPlayer obtained from SoundUtil. Playback
 * starts only when the action type is "playaudio", the parameter names a file DataProvider reports
 * as available, and SoundUtil allows sound. It then makes the activity's volume keys control the
 * music stream and plays from the file's descriptor, returning true only once playback has
 * started.
 */
package se.lanteno.dynapp.action;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.util.SetUtil;
import se.lanteno.dynapp.util.SoundUtil;

/**
 * Action handler to play an audio file.
 */
public class PlayAudioActionHandler extends BaseActionHandler {

  public static final String PLAY_AUDIO = "playaudio";
  private static final Set<String> supportedActions = SetUtil.with(PLAY_AUDIO);
  private static final String TAG = PlayAudioActionHandler.class.getSimpleName();

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean checkedHandle(Context context, Action action) {
    boolean handled = false;
    // Repeats the type check even though supportedActions already limits this handler; any other
    // type, or an empty parameter, returns false.
    if(PLAY_AUDIO.equals(action.getAction()) && !TextUtils.isEmpty(action.getParameter())) {
      String sound = action.getParameter();
      DataProvider dataProvider = new DataProvider(context);
      // If the file is unavailable or sound should not play, false is returned without touching
      // the player.
      if((sound != null && dataProvider.available(sound)) && SoundUtil.shouldPlaySound(context)) {
        MediaPlayer mediaPlayer = SoundUtil.resetAndGetSharedMediaPlayer(context);
        // A null player means nothing can be played, and the method returns false.
        if(mediaPlayer != null) {
          // While this activity is in front, the volume keys change the music stream, which is the
          // stream this sound plays on.
          if(context instanceof Activity) {
            ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
          }
          try {
            FileInputStream fileInputStream = new FileInputStream(dataProvider.getPath(sound));
            // setDataSource must come before prepare, and prepare before start; prepare runs
            // synchronously on the calling thread.
            mediaPlayer.setDataSource(fileInputStream.getFD());
            mediaPlayer.prepare();
            mediaPlayer.start();
            handled = true;
          } catch(IOException e) {
            // An IOException from opening the file, setting the source or preparing is logged, and
            // false is returned.
            Log.e(TAG, "Could not play sound: "+sound, e);
          }
        }
      }
    }
    return handled;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> supportedActions() {
    return supportedActions;
  }

}
