/*
 * Camera variant of MediaComponent; its creator registers it as "camera" and gives each component
 * a new CameraChoreographer. handle first asks Dexter for the CAMERA permission and runs the
 * shared request handling only once that permission is granted.
 */
package se.lanteno.dynapp.component.media.camera;

import android.Manifest;
import android.content.Context;
import android.support.annotation.NonNull;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;

import se.lanteno.dynapp.Action;
import se.lanteno.dynapp.component.Component;
import se.lanteno.dynapp.component.Creator;
import se.lanteno.dynapp.component.media.Choreographer;
import se.lanteno.dynapp.component.media.MediaComponent;
import se.lanteno.dynapp.permission.AbsPermissionListener;

public class CameraComponent extends MediaComponent {
    private static final String NAME = "camera";

    private CameraComponent(@NonNull Context context, @NonNull Choreographer choreographer) {
        super(context, choreographer);
    }

    @Override
    public boolean handle(@NonNull final Context context, @NonNull final Action action) {
        Dexter.checkPermission(new AbsPermissionListener(context, Manifest.permission.CAMERA) {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                // The qualified super call reaches MediaComponent.handle from the anonymous
                // listener; calling handle here would go back into the permission check.
                CameraComponent.super.handle(context, action);
            }
        }, Manifest.permission.CAMERA);
        // Reports the action as handled at once, before the permission outcome or the inner
        // handling result is known.
        return true;
    }

    public static class CameraComponentCreator implements Creator<Component> {
        @Override
        public String name() {
            return NAME;
        }

        @Override
        public Component create(Context context) {
            return new CameraComponent(context, new CameraChoreographer());
        }
    }
}
