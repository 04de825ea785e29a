package se.lanteno.dynapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import dynappserver.DynappServer;

/**
 * Starts the program the way the launcher does and walks its screens as a user would, for the job
 * tests: the launcher activity, the root screen it opens, and the screens opened from it.
 */
public final class Screens {

	private Screens() {
	}

	/**
	 * Starts the server stand-in on a free port with a copy of its data and points the current app
	 * config at it (the built-in config names the launcher's fixed port).
	 */
	public static DynappServer startServer(File tmp) throws IOException {
		DynappServer server = DynappServer.start(0, DynappServer.copyData(tmp));
		Context context = RuntimeEnvironment.getApplication();
		Properties config = new Properties();
		try (InputStream in = context.getAssets().open("dynapp.properties")) {
			config.load(in);
		}
		config.setProperty("baseurl", server.baseUrl());
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "dynapp.properties"))) {
			config.store(out, null);
		}
		return server;
	}

	/** Launches the launcher activity and returns the root screen that its bootstrap opens. */
	public static Activity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity launcher = Robolectric.buildActivity(se.lanteno.dynapp.gcm.LauncherActivity.class, launch).setup().get();
		return follow(launcher);
	}

	/** Builds and shows the activity that {@code from} started next; fails when it started none. */
	public static Activity follow(final Activity from) {
		final Intent[] next = new Intent[1];
		idleUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				next[0] = Shadows.shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		if (next[0] == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		}
		Class<? extends Activity> type;
		try {
			type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		Activity activity = Robolectric.buildActivity(type, next[0]).setup().visible().get();
		idle();
		return activity;
	}

	/** Taps the list or grid item that shows {@code text} and returns the screen it opens. */
	public static Activity open(Activity from, String text) {
		tap(from, text);
		return follow(from);
	}

	/** Taps the list or grid item (or else the view) that shows {@code text}. */
	public static void tap(Activity from, String text) {
		View view = find(from, text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on " + texts(from));
		}
		for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
			if (child.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) child.getParent();
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				idle();
				return;
			}
		}
		view.performClick();
		idle();
	}

	/** The shown view whose text is {@code text}, or null. */
	public static View find(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	private static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts the screen shows, in tree order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Runs the main looper and lets background tasks finish, for a short while. */
	public static void idle() {
		idleUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return false;
			}
		}, 300);
	}

	/** Runs the main looper until {@code done} holds, for at most ten seconds. */
	public static void idleUntil(BooleanSupplier done) {
		idleUntil(done, 10000);
	}

	private static void idleUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
	}
}
