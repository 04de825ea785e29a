/*
 * Drives a camera capture. start creates a temp file in the external cache, passes its URI as the
 * capture output and launches the image or video capture activity. finish publishes under
 * "event:camera/<requestId>" and reads that stored file, not the URI it is given. A video file is
 * published directly. An image goes through PrepareImageTask and then ScaleImageTask with maxSize,
 * and is recompressed at the request's quality back into the same file before its value and
 * "success" are published. prepare, start and finish share fields, so they must run in that order
 * on one instance.
 */
package se.lanteno.dynapp.component.media.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import se.lanteno.dynapp.component.media.Choreographer;
import se.lanteno.dynapp.component.media.Publisher;
import se.lanteno.dynapp.component.media.Request;
import se.lanteno.dynapp.component.media.Type;
import se.lanteno.dynapp.event.EventBus;
import se.lanteno.dynapp.util.image.ImageUtil;
import se.lanteno.dynapp.util.image.PrepareImageTask;
import se.lanteno.dynapp.util.image.ScaleImageTask;
import se.lanteno.dynapp.view.form.helper.IntentHelper;

public class CameraChoreographer implements Choreographer, PrepareImageTask.ImagePreparationListener, ScaleImageTask.ImageScalingListener {
    private static final String TAG = CameraChoreographer.class.getSimpleName();

    private Context context;
    private Request request;
    /**
     * Set in addOutputExtra during start; finish and scalingFinished both read it as the media
     * location.
     */
    private Uri fileUri;
    /**
     * Kept in a field because scalingFinished publishes on it after the background tasks complete.
     */
    private Publisher publisher;

    @Override
    public void prepare(Context context, Request request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public void start(int requestCode, IntentHelper.OnResultListener onResultListener) {
        Intent intent = createIntent(request);
        // Launching needs both an intent and a FragmentActivity context. createIntent yields null
        // when no camera app resolves or the temp file cannot be created.
        if (intent != null && context instanceof FragmentActivity) {
            IntentHelper.startActivityForResult((FragmentActivity) context, intent, requestCode, onResultListener, true);
        } else {
            Log.e(TAG, "Failed to launch camera.");
        }
    }

    @Override
    public void finish(EventBus eventBus, Uri mediaUri) {
        publisher = new Publisher(eventBus, "event:camera/" + request.requestId);
        publisher.publishStatus("active");

        if (request.type == Type.VIDEO) {
            publisher.publishValue(fileUri.toString());
            publisher.publishStatus("success");
        } else {
            // Images are not published here; the chain continues asynchronously through imageReady
            // and then scalingFinished.
            new PrepareImageTask(this).executeOnExecutor(PrepareImageTask.THREAD_POOL_EXECUTOR, fileUri);
        }
    }

    @Override
    public void imageReady(Uri fileUri) {
        new ScaleImageTask(context, this, request.maxSize).executeOnExecutor(ScaleImageTask.THREAD_POOL_EXECUTOR, fileUri);
    }

    @Override
    public void scalingFinished(Bitmap bitmap) {
        // Overwrites the captured file with the scaled bitmap at request.quality; on a false
        // return only "error" is published, with no value.
        if (ImageUtil.compressAndSaveBitmap(bitmap, request.quality, fileUri)) {
            publisher.publishValue(this.fileUri.toString());
            publisher.publishStatus("success");
        } else {
            publisher.publishStatus("error");
        }
    }

    private Intent createIntent(@NonNull Request request) {
        Intent intent = new Intent(resolveAction(request.type));
        // This check runs before the temp file is created, so no file is made when no activity can
        // handle the action.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }

        try {
            addOutputExtra(intent, request);
        } catch (IOException e) {
            Log.d(TAG, "Could not create file", e);
            return null;
        }

        return intent;
    }

    private void addOutputExtra(Intent intent, @NonNull Request parameters) throws IOException {
        File mediaFile = File.createTempFile(
                "tmp_media-",
                resolveSuffix(parameters.type),
                context.getExternalCacheDir());
        this.fileUri = Uri.fromFile(mediaFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
    }

    private String resolveAction(Type type) {
        return type == Type.VIDEO
                ? MediaStore.ACTION_VIDEO_CAPTURE
                : MediaStore.ACTION_IMAGE_CAPTURE;
    }

    private String resolveSuffix(Type type) {
        return type == Type.VIDEO ? ".3gp" : ".jpg";
    }

}
