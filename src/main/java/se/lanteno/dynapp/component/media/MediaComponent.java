/*
 * Shared base for the camera and gallery components. handle parses the action parameter into a
 * Request, gives it to the Choreographer, and for START has the choreographer launch an activity
 * with this component as the result listener. A result with the matching request code and OK
 * status is forwarded to the choreographer's finish step, along with this component's event bus
 * and the returned URI, which may be null.
 */
package se.lanteno.dynapp.component.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.BaseComponent;
import se.lanteno.dynapp.component.InvalidRequestException;
import se.lanteno.dynapp.view.form.helper.IntentHelper;

public abstract class MediaComponent extends BaseComponent implements IntentHelper.OnResultListener {
    private static final String TAG = MediaComponent.class.getSimpleName();

    /**
     * Tags the launched activity so that onActivityResult drops results carrying any other request
     * code.
     */
    private static final int REQUEST_CODE = 3745;

    private final Choreographer choreographer;

    public MediaComponent(@NonNull Context context, @NonNull Choreographer choreographer) {
        super(context);
        this.choreographer = choreographer;
    }

    @Override
    public boolean handle(@NonNull Context context, @NonNull Action action) {
        try {
            Request request = Request.parse(action.getParameter());
            // prepare runs before the command is checked, so the choreographer holds the request
            // even when the command is not START.
            choreographer.prepare(context, request);
            switch (request.command) {
                case START:
                    choreographer.start(REQUEST_CODE, this);
                    return true;
                default:
                    Log.w(TAG, "Unexpected request " + request);
            }
        } catch (InvalidRequestException e) {
            Log.e(TAG, "Could not resolve request: " + action.getParameter(), e);
        }
        // False is returned for an unparseable request and for any command other than START.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK) {
            return;
        }

        Uri mediaUri = data != null ? data.getData() : null;

        choreographer.finish(getEventBus(), mediaUri);
    }

}
