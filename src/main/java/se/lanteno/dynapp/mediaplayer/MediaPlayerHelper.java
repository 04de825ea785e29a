package se.lanteno.dynapp.mediaplayer;

import android.content.Context;
import android.content.Intent;

import se.lanteno.dynapp.Action;

/**
 * Media player helper class, hides ugly details from user of media player
 * service.
 */
public class MediaPlayerHelper {

    /**
     * Stop command constant.
     */
    public static final String STOP = "stop";

    /**
     * Play command constant.
     */
    public static final String PLAY = "play";

    /**
     * Queue command constant.
     */
    public static final String QUEUE = "queue";

    /**
     * Seek command constant.
     */
    public static final String SEEK_TO = "seekto";

    /**
     * Pause command constant.
     */
    public static final String PAUSE = "pause";

    /**
     * Set volume command constant.
     */
    public static final String SET_VOLUME = "setvolume";

    /**
     * Empty queue command constant.
     */
    public static final String EMPTY_QUEUE = "emptyqueue";

    /**
     * Queue at position command constant.
     */
    public static final String QUEUE_AT_POSITION = "queueatposition";

    /**
     * Intent action for every command; the command itself travels in the "content" extra.
     */
    public static final String MEDIAPLAYER_COMMAND = "mediaplayerCommand";

    private static final String TAG = MediaPlayerHelper.class.getSimpleName();

    /**
     * Sends a media player command from the view to the media player service.
     *
     * @param context
     *            App context
     * @param action
     *            Action defining the command.
     */
    public static void sendMediaPlayerCommand(Context context, Action action) {
        Intent playIntent = new Intent(context, MediaPlayerService.class);
        playIntent.setAction(MEDIAPLAYER_COMMAND);
        // Sends the action's parameter as is; the STOP, PLAY, and other constants describe the
        // command names.
        playIntent.putExtra("content", action.getParameter());
        // startService delivers the command and starts the service if it is not running.
        context.startService(playIntent);
    }
}
