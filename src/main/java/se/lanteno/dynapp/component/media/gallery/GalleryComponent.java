/*
 * Gallery variant of MediaComponent with no behaviour of its own. Its creator registers it under
 * "gallery" and builds each instance with a new GalleryChoreographer. Unlike the camera component,
 * it asks for no runtime permission before handling a request.
 */
package se.lanteno.dynapp.component.media.gallery;

import android.content.Context;
import android.support.annotation.NonNull;

import se.lanteno.dynapp.component.Component;
import se.lanteno.dynapp.component.Creator;
import se.lanteno.dynapp.component.media.Choreographer;
import se.lanteno.dynapp.component.media.MediaComponent;

public class GalleryComponent extends MediaComponent {
    private static final String NAME = "gallery";

    private GalleryComponent(@NonNull Context context, @NonNull Choreographer choreographer) {
        super(context, choreographer);
    }

    public static class GalleryComponentCreator implements Creator<Component> {
        @Override
        public String name() {
            return NAME;
        }

        @Override
        public Component create(Context context) {
            return new GalleryComponent(context, new GalleryChoreographer());
        }
    }
}
