package se.lanteno.dynapp.run;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import dynappserver.DynappServer;
import se.lanteno.dynapp.DynappActivity;
import se.lanteno.dynapp.Screens;

/**
 * "Starts the program" on the host: brings up the server stand-in on the port the built-in config
 * names (8765), launches the manifest's launcher activity with the app's own resources and assets,
 * runs the services it starts, follows every activity it starts, and prints what each screen shows.
 * Not a test (name does not match Surefire's includes); run it with
 *   mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * Options (mvn -D...): app.maxScreens (default 5), app.screens (PNG folder, default target/screens,
 * "none" to skip screenshots), app.log (true prints the log), app.wait (milliseconds to let
 * pass on each screen, default 2000), app.open (texts of rows to tap one after another once no screen
 * starts another, e.g. "Actions,Agenda").
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The port the built-in config names, so the app reaches the server without changes.
        DynappServer server = DynappServer.start(DynappServer.LAUNCHER_PORT, DynappServer.DEFAULT_DATA);
        System.out.println("=== server stand-in at " + server.baseUrl());
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private static void run() throws Exception {
        // Only a system property of "true", ignoring case, turns the log on.
        if (Boolean.getBoolean("app.log")) {
            ShadowLog.stream = System.out;
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity.
        if (intent == null) {
            throw new AssertionError("no launcher activity in the manifest of " + app.getPackageName());
        }
        int max = Integer.getInteger("app.maxScreens", 5);
        String shots = System.getProperty("app.screens", "target/screens");
        long wait = Long.getLong("app.wait", 2000);
        String open = System.getProperty("app.open", "");
        Deque<String> taps = new ArrayDeque<String>();
        // An empty app.open splits to one empty entry. Blank entries are skipped and the others
        // trimmed.
        for (String text : open.split(",")) {
            if (!text.trim().isEmpty()) {
                taps.add(text.trim());
            }
        }
        // Ends when a screen starts nothing, or after max screens even if screens keep starting
        // others.
        for (int screen = 1; intent != null && screen <= max; screen++) {
            ComponentName cn = resolve(app, intent);
            Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
            final Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
            // The launcher boots in the background and then starts the root screen; a screen
            // settles when its content is loaded.
            if (activity instanceof DynappActivity) {
                // time for a splash to slide out (root.json "splash", one second by default);
                // Robolectric ends a view animation without dropping a view that its end listener
                // removed, so such views are cleared as a display would have
                Screens.pass(wait);
                ((ViewGroup) activity.getWindow().getDecorView()).clearDisappearingChildren();
            } else {
                // Other activities have no content to wait for, so they run until they finish or
                // start another activity.
                Screens.idleUntil(() -> activity.isFinishing()
                        || Shadows.shadowOf(activity).peekNextStartedActivity() != null);
            }
            // the services that the screen started run, as the system would run them
            Screens.runServices();
            View decor = activity.getWindow().getDecorView();
            System.out.println("=== screen " + screen + ": " + cn.getShortClassName()
                    + (activity.isFinishing() ? " (finishing)" : "")
                    + " title=\"" + activity.getTitle() + "\"");
            dump(decor, 1);
            // "none" turns screenshots off.
            if (!"none".equals(shots)) {
                File png = new File(shots, screen + "-" + cls.getSimpleName() + ".png");
                System.out.println("    screenshot: " + screenshot(decor, png));
            }
            // getNextStartedActivity consumes the intent, so the check after a tap sees only what
            // the tap started.
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            // Taps are used only when the screen started nothing by itself.
            if (intent == null && !taps.isEmpty()) {
                String text = taps.poll();
                System.out.println("    tap \"" + text + "\"");
                Screens.tap(activity, text);
                Screens.runServices();
                intent = Shadows.shadowOf(activity).getNextStartedActivity();
            }
            if (intent != null) {
                System.out.println("    -> starts " + intent);
                // An implicit intent that nothing in this app handles would make resolve() throw,
                // so the run stops here instead.
                if (intent.getComponent() == null && app.getPackageManager().resolveActivity(intent, 0) == null) {
                    System.out.println("    (handed on to another app)");
                    break;
                }
            }
        }
        System.out.println("=== end");
    }

    private static ComponentName resolve(Application app, Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null) {
            throw new AssertionError("nothing in the manifest handles " + intent);
        }
        return new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
    }

    /** Prints the visible texts of the view tree (views that are shown and on screen). */
    private static void dump(View v, int depth) {
        Rect r = new Rect();
        // A view that is hidden or off screen is skipped together with all its children.
        if (!v.isShown() || !v.getGlobalVisibleRect(r)) {
            return;
        }
        // Text views print their text; other views print only a content description.
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                System.out.println(indent(depth) + v.getClass().getSimpleName() + idName(v) + ": " + t);
            }
        } else if (v.getContentDescription() != null) {
            System.out.println(indent(depth) + v.getClass().getSimpleName() + idName(v) + " [" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1);
            }
        }
    }

    private static String idName(View v) {
        // Views without an id get no name. An id missing from the resources throws, and the view
        // is then left unnamed.
        if (v.getId() == View.NO_ID || v.getId() == 0) {
            return "";
        }
        try {
            return " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String indent(int depth) {
        // Three spaces plus one per level, so depth 1 lines up with the four-space lines printed
        // by run().
        StringBuilder sb = new StringBuilder("   ");
        for (int i = 0; i < depth; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static String screenshot(View decor, File png) {
        try {
            int w = decor.getWidth();
            int h = decor.getHeight();
            // A view that is not laid out has no size, and createBitmap rejects a width or height
            // of zero.
            if (w <= 0 || h <= 0) {
                return "skipped (view not laid out: " + w + "x" + h + ")";
            }
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return png.getPath() + " (" + w + "x" + h + ", " + png.length() + " bytes)";
        } catch (Throwable t) {
            return "failed: " + t;
        }
    }
}
