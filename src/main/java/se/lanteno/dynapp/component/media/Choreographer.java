/*
 * Steps a media component calls in order: prepare stores the context and request, start launches
 * an activity for a result, and finish handles the returned URI.
 */
package se.lanteno.dynapp.component.media;

import android.content.Context;
import android.net.Uri;

import se.lanteno.dynapp.event.EventBus;
import se.lanteno.dynapp.view.form.helper.IntentHelper;

public interface Choreographer {
    void prepare(Context context, Request request);

    void start(int requestCode, IntentHelper.OnResultListener onResultListener);

    void finish(EventBus eventBus, Uri uri);
}
