/*
 * Wraps a Runnable so its body runs only while the screen it was created on is still showing. The
 * constructor records the identity of the application's current activity. run compares that
 * identity with the one current at execution time and calls runOnScene only when they match.
 */
package se.lanteno.dynapp.component.alarm;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.FragmentActivity;

import se.lanteno.dynapp.DynappApplication;
import se.lanteno.dynapp.Identifieable;

public abstract class SceneRunnable implements Runnable {

    private final String sceneIdentity;
    private final Application applicationContext;

    public SceneRunnable(Context context) {
        // Requires a DynappApplication, because the current activity is read from it; any other
        // application makes construction throw.
        this.applicationContext = (Application) context.getApplicationContext();
        if (!(applicationContext instanceof DynappApplication)) {
            throw new RuntimeException(SceneRunnable.class.getName() + " needs a "
                    + DynappApplication.class.getSimpleName());
        }
        // If the current activity is not Identifieable, the recorded identity is null and run
        // never calls runOnScene.
        sceneIdentity = getCurrentIdentity();
    }

    @Override
    public final void run() {
        if (this.sceneIdentity != null && this.sceneIdentity.equals(getCurrentIdentity())) {
            runOnScene();
        }
    }

    private String getCurrentIdentity() {
        if (!(applicationContext instanceof DynappApplication)) {
            throw new RuntimeException(SceneRunnable.class.getName() + " needs a "
                    + DynappApplication.class.getSimpleName());
        }
        FragmentActivity activity = ((DynappApplication) applicationContext).getCurrentActivity();
        return activity instanceof Identifieable ? ((Identifieable) activity).getIdentity() : null;
    }

    public abstract void runOnScene();
}
