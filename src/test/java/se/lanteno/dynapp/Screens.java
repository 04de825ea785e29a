package se.lanteno.dynapp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.karumi.dexter.Dexter;

import dynappserver.DynappServer;
import se.lanteno.dynapp.event.ForegroundDetector;
import se.lanteno.dynapp.helper.TooltipHelper;
import se.lanteno.dynapp.store.StoreHelper;
import se.lanteno.dynapp.view.backend.BackendAuthHandler;

/**
 * Starts the program the way the launcher does and walks its screens as a user would, for the
 * screen tests: the launcher activity, the root screen it opens, and the screens opened from it.
 */
public final class Screens {

	/** The application of the test whose statics were last dropped. */
	private static Application process;

	private Screens() {
	}

	/**
	 * Starts the server stand-in on a free port with a copy of its data and points the current app
	 * config at it (the built-in config names the launcher's fixed port).
	 */
	public static DynappServer startServer(File tmp) throws IOException {
		newProcess();
		// Port 0 lets the system pick a free port.
		DynappServer server = DynappServer.start(0, DynappServer.copyData(tmp));
		Context context = RuntimeEnvironment.getApplication();
		Properties config = new Properties();
		// Only baseurl and crashreporturl change; every other key keeps the shipped value.
		try (InputStream in = context.getAssets().open("dynapp.properties")) {
			config.load(in);
		}
		config.setProperty("baseurl", server.baseUrl());
		config.setProperty("crashreporturl", server.baseUrl() + "/crashreports");
		try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "dynapp.properties"))) {
			config.store(out, null);
		}
		return server;
	}

	/** Launches the launcher activity and returns the root screen that its bootstrap opens. */
	public static Activity launch() {
		return follow(launcher());
	}

	/** Starts the launcher activity from the launch intent, as the system does, and returns it. */
	public static Activity launcher() {
		newProcess();
		// A new process has a new broadcast manager: screens of earlier tests in this JVM stay
		// registered on the old one and must not hear this run's broadcasts.
		try {
			// This runs even when newProcess returned early for this Application, so every launch
			// gets a fresh manager.
			reset(LocalBroadcastManager.class, "mInstance");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(se.lanteno.dynapp.gcm.LauncherActivity.class, launch).setup().get();
	}

	/**
	 * Robolectric runs every test in one process, with a new Application but the statics of the
	 * tests before: the app's singletons (static {@code instance} fields and a few caches) and
	 * those of its libraries keep the contexts and state of earlier tests. They are dropped once a
	 * test, as a new process starts without them, and what the application's onCreate set up is
	 * set up again. Launching and starting the server call it; a test that uses the app before
	 * either calls it first.
	 */
	public static void newProcess() {
		Application app = RuntimeEnvironment.getApplication();
		// The reset runs once per Application; later calls in the same test return at once.
		if (app == process) {
			return;
		}
		process = app;
		try {
			// This works only while the app's classes are loose files on disk; a jar URL would
			// make new File fail.
			File folder = new File(Screens.class.getClassLoader().getResource("se/lanteno/dynapp/DynappActivity.class").toURI()).getParentFile();
			// Three levels up from se/lanteno/dynapp is the classes root, so a relative path turns
			// into a class name.
			File classes = folder.getParentFile().getParentFile().getParentFile();
			List<File> files = new ArrayList<>();
			classFiles(folder, files);
			for (File file : files) {
				String name = classes.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '.');
				// initialize=false keeps the scan from running static initializers. Classes
				// without an "instance" field are skipped by reset.
				reset(Class.forName(name.substring(0, name.length() - ".class".length()), false, Screens.class.getClassLoader()), "instance");
			}
			reset(ThemeBuilder.class, "themeItem");
			reset(TooltipHelper.class, "tooltipsUsed");
			reset(BackendAuthHandler.class, "handler");
			reset(LocalBroadcastManager.class, "mInstance");
			reset(Dexter.class, "instance");
			field(ForegroundDetector.class, "handler").set(ForegroundDetector.getInstance(), null);
			((Map<?, ?>) field(StoreHelper.class, "registry").get(null)).clear();
		} catch (ReflectiveOperationException | URISyntaxException e) {
			throw new AssertionError(e);
		}
		// This runs after the statics are dropped, since what onCreate set up lived in them.
		Localization.init(app);
		Dexter.initialize(app);
	}

	private static void classFiles(File folder, List<File> files) {
		File[] children = folder.listFiles();
		// listFiles gives null for a folder it cannot read; such a folder counts as empty.
		for (File child : children != null ? children : new File[0]) {
			if (child.isDirectory()) {
				classFiles(child, files);
			} else if (child.getName().endsWith(".class")) {
				files.add(child);
			}
		}
	}

	private static void reset(Class<?> type, String name) throws ReflectiveOperationException {
		Field field = field(type, name);
		// A missing, non-static or final field is passed over silently, so a renamed field stops
		// being reset without any error.
		if (field != null && Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
			field.set(null, null);
		}
	}

	private static Field field(Class<?> type, String name) {
		// Only fields declared on the type itself are found, not inherited ones.
		for (Field field : type.getDeclaredFields()) {
			if (field.getName().equals(name)) {
				field.setAccessible(true);
				return field;
			}
		}
		return null;
	}

	/** Builds and shows the activity that {@code from} started next; fails when it started none. */
	public static Activity follow(final Activity from) {
		final Intent[] next = new Intent[1];
		// This waits up to ten seconds, since the start may come from a posted message or a
		// background task.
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
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next[0]);
		// Robolectric takes every activity for the root of its task; one started into the task of
		// another is its root only when that one is finishing (as the launcher does) and was root.
		boolean newTask = (next[0].getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) != 0;
		// && binds tighter than ||, so a new-task intent alone makes the activity root.
		Shadows.shadowOf(controller.get()).setIsTaskRoot(newTask || from.isFinishing() && from.isTaskRoot());
		Activity activity = controller.setup().visible().get();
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
		tap(view);
	}

	/** Taps the view that shows {@code text} in the dialog's window (a list row through its list). */
	public static void tap(Dialog dialog, String text) {
		View view = find(dialog.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" in the dialog");
		}
		tap(view);
	}

	private static void tap(View view) {
		// A view inside a list row is tapped as its row, through performItemClick, so the list's
		// item-click listener fires, not the view's own click.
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

	/**
	 * The shown view whose text is {@code text}, or null. When the text is not in sight, lists and
	 * grids are scrolled through from the top as a user would.
	 */
	public static View find(Activity activity, String text) {
		View root = activity.getWindow().getDecorView();
		View found = find(root, text);
		for (AbsListView list : lists(root, new ArrayList<AbsListView>())) {
			// The step jumps about a screenful: with rows 0-7 visible, the next selection is 7, so
			// no row is skipped. The list is left scrolled where the text was found.
			for (int i = 0; found == null && i < list.getCount(); i = Math.max(i + 1, list.getLastVisiblePosition())) {
				list.setSelection(i);
				// The 40 ms let the scrolled list lay out its new rows before the search.
				pass(40);
				found = find(root, text);
			}
		}
		return found;
	}

	private static List<AbsListView> lists(View view, List<AbsListView> lists) {
		// Hidden views and their subtrees are skipped, and a list's rows are not searched for
		// nested lists.
		if (view.isShown() && view instanceof AbsListView) {
			lists.add((AbsListView) view);
		} else if (view.isShown() && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				lists(((ViewGroup) view).getChildAt(i), lists);
			}
		}
		return lists;
	}

	/** The shown view under {@code view} whose text is {@code text}, or null. */
	public static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		// This is an exact, case-sensitive match of the whole text.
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

	/** The first shown view of that type in the tree, or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static <T extends View> T find(Activity activity, Class<T> type) {
		return find(activity.getWindow().getDecorView(), type);
	}

	/**
	 * Opens a screen as a notification tap does (DynappActivity with plain action extras), after a
	 * start has put the shipped data in place.
	 */
	public static Activity direct(String action, String parameter) {
		Context context = RuntimeEnvironment.getApplication();
		// A missing root.json means no start has put the shipped data in place yet.
		if (!new File(Bootstrap.getDataDir(context), "root.json").exists()) {
			launch();
		}
		Intent intent = new Intent(context, DynappActivity.class)
				.putExtra("action", action).putExtra("parameter", parameter);
		Activity activity = Robolectric.buildActivity(DynappActivity.class, intent).setup().visible().get();
		idle();
		return activity;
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
		// Empty texts are left out.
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

	/**
	 * Runs the services that the app started, as the system would, one after another until none
	 * is left (an IntentService's work runs on this thread).
	 */
	public static void runServices() throws Exception {
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent;
		// The loop also runs services that earlier services started, until none is pending.
		while ((intent = Shadows.shadowOf((Application) context).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = Robolectric.buildService(type, intent).create().get();
			if (service instanceof IntentService) {
				// Calling onHandleIntent directly finishes the work before idle(); onStartCommand
				// would hand it to the service's own worker thread.
				handle.invoke(service, intent);
			} else {
				service.onStartCommand(intent, 0, 1);
			}
			idle();
		}
	}

	/** Runs the main looper and lets background tasks finish, for a short while. */
	public static void idle() {
		idleUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// This is never done, so idle() always runs for the full 300 ms.
				return false;
			}
		}, 300);
	}

	/**
	 * Lets {@code millis} pass on the main looper's clock and on the wall clock together, so
	 * delayed messages, animations and timers run.
	 */
	public static void pass(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			// Both clocks advance in 20 ms steps, so code that reads either one sees time pass.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and waiting stops early.
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until {@code done} holds, for at most ten seconds. */
	public static void idleUntil(BooleanSupplier done) {
		idleUntil(done, 10000);
	}

	/**
	 * The condition is checked after each looper run, at least once even when millis is zero. On
	 * timeout this returns quietly, so callers must check the result themselves, as follow() does.
	 */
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
