/*
 * Drives picking existing media. start launches a GET_CONTENT chooser filtered to image or video
 * MIME types, and finish publishes under "event:gallery/<requestId>". A video is published as the
 * URI returned by the picker. An image is scaled by ScaleImageTask to maxSize and compressed at
 * the request's quality into a new temp JPEG in the external cache, and that file's URI is
 * published. prepare must run first, because start and finish read the stored context and request.
 */
package se.lanteno.dynapp.component.media.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import se.lanteno.dynapp.util.image.ScaleImageTask;
import se.lanteno.dynapp.view.form.helper.IntentHelper;

public class GalleryChoreographer implements Choreographer, ScaleImageTask.ImageScalingListener {
    private static final String TAG = GalleryChoreographer.class.getSimpleName();

    private Context context;
    private Request request;
    /**
     * Created in finish and reused by scalingFinished, which runs later once the scaling task
     * completes.
     */
    private Publisher publisher;

    @Override
    public void prepare(Context context, Request request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public void start(int requestCode, IntentHelper.OnResultListener onResultListener) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(resolveType());

        // Launches only when some activity can handle GET_CONTENT for the MIME type; otherwise it
        // just logs, and no result or event follows.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            IntentHelper.startActivityForResult((FragmentActivity) context, intent, requestCode, onResultListener);
        } else {
            Log.e(TAG, "Failed to launch gallery.");
        }
    }

    @Override
    public void finish(EventBus eventBus, Uri mediaUri) {
        this.publisher = new Publisher(eventBus, "event:gallery/" + request.requestId);
        this.publisher.publishStatus("active");

        if (request.type == Type.VIDEO) {
            this.publisher.publishValue(mediaUri.toString());
            this.publisher.publishStatus("success");
        } else {
            new ScaleImageTask(context, this, request.maxSize).executeOnExecutor(ScaleImageTask.THREAD_POOL_EXECUTOR, mediaUri);
        }
    }

    @Override
    public void scalingFinished(Bitmap bitmap) {
        // A new file is created for every scaled result, so the picked source itself is never
        // written to.
        try {
            File mediaFile = File.createTempFile(
                    "tmp_media-",
                    ".jpg",
                    context.getExternalCacheDir());
            Uri mediaUri = Uri.fromFile(mediaFile);

            if (ImageUtil.compressAndSaveBitmap(bitmap, request.quality, mediaUri)) {
                this.publisher.publishValue(mediaUri.toString());
                this.publisher.publishStatus("success");
                return;
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to create file to store bitmap.", e);
        }

        // Reached when the temp file cannot be created or compression fails; no value is published
        // in either case.
        this.publisher.publishStatus("error");
    }

    private String resolveType() {
        return request.type == Type.VIDEO ? "video/*" : "image/*";
    }

}
