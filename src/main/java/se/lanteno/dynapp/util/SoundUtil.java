/*
 * Decides from the ringer mode whether sound may play and fetches the application's shared
 * MediaPlayer. Only the normal ringer mode allows sound; silent, vibrate and any other mode give
 * false.
 */
package se.lanteno.dynapp.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import se.lanteno.dynapp.DynappApplication;

public class SoundUtil {
	public static boolean shouldPlaySound(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_NORMAL:
			return true;
		case AudioManager.RINGER_MODE_SILENT:
			return false;
		case AudioManager.RINGER_MODE_VIBRATE:
			return false;
		default:
			return false;
		}
	}

	/**
	 * Returns null when the context is null or its application context is not a DynappApplication;
	 * the reset itself is done by the application.
	 */
	public static MediaPlayer resetAndGetSharedMediaPlayer(Context ctx) {
		MediaPlayer ret = null;
		if (ctx != null) {
			Context appContext = ctx.getApplicationContext();
			if (appContext instanceof DynappApplication) {
				DynappApplication dynappApplication = (DynappApplication) appContext;
				ret = dynappApplication.resetAndGetSharedMediaPlayer();
			}
		}

		return ret;
	}
}
