/*
 * Passes the whole mediaplayer action to MediaPlayerHelper, which turns it into a media player
 * command.
 */
package se.lanteno.dynapp.action;

import android.content.Context;

import java.util.Set;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.mediaplayer.MediaPlayerHelper;
import se.lanteno.dynapp.util.SetUtil;

public class MediaPlayerActionHandler extends BaseActionHandler {

    public static final String MEDIAPLAYER = "mediaplayer";

    private static final Set<String> supportedActions = SetUtil.with(MEDIAPLAYER);

    @Override
    protected boolean checkedHandle(Context context, Action action) {
        MediaPlayerHelper.sendMediaPlayerCommand(context, action);
		// Reports true without checking whether the command took effect.
		return true;
    }

    @Override
    public Set<String> supportedActions() {
        return supportedActions;
    }
}
