package se.lanteno.dynapp.mediaplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller to interact with the {@link MediaPlayerService}
 */
public class MediaPlayerController implements ServiceConnection {

    private static final String TAG = MediaPlayerController.class.getSimpleName();

    private final Context context;

    /**
     * Null until the service binds and again after it disconnects; callers must handle that.
     */
    private MediaPlayerService mediaPlayerService = null;

    /**
     * Instantiates a new media player controller and establishes a connection with a media player service.
     *
     * @param context
     *            to use when connecting to the players service.
     */
    public MediaPlayerController(Context context) {
        super();
        this.context = context;
        // Binding starts at construction; destroy must be called later to unbind.
        this.startConnection();
    }

    /** {@inheritDoc} */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        MediaPlayerService.MediaPlayerBinder mediaPlayerBinder = (MediaPlayerService.MediaPlayerBinder) service;
        this.mediaPlayerService = mediaPlayerBinder.getService();
    }

    /** {@inheritDoc} */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.mediaPlayerService = null;
    }

    private void startConnection() {
        Intent intent = new Intent(this.context, MediaPlayerService.class);
        this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Get current status of media player
     *
     * @return status as JSONObject
     */
    public JSONObject getStatus() {
        if (this.mediaPlayerService == null) {
            // Rebinds while disconnected, so a later call may get the real status.
            this.startConnection();
            JSONObject status = new JSONObject();
            try {
                // Until the service is connected, status is reported as "unknown".
                status.put("status", "unknown");
            } catch (JSONException e) {
                Log.e(TAG, "Couldn't create status in JSONObject", e);
            }
            return status;
        } else {
            return this.mediaPlayerService.getStatus();
        }
    }

    /**
     * Unbinds this controller from the media player service
     */
    public void destroy() {
        // Unbinding happens even if no connection was established.
        this.context.unbindService(this);
    }
}
