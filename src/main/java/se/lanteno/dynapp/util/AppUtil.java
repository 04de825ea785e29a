/*
 * Static helpers for an Android app. They read the debuggable flag, take a method name from the
 * current stack, and install and flush a 10 MiB HTTP response cache in an "http" folder under the
 * app cache dir. The cache is reached by reflection on the platform class from API 14 and through
 * the bundled backport below that. Other helpers pick a global menu handler, check for a connected
 * network and hand out view ids. The only mutable shared state is the atomic id counter, and
 * flushing does nothing until a cache has been installed.
 */
package se.lanteno.dynapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.integralblue.httpresponsecache.HttpResponseCache;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import se.lanteno.dynapp.GlobalMenuHandler;
import se.lanteno.dynapp.StubGlobalMenuHandler;

public class AppUtil {
	private static final String TAG = AppUtil.class.getSimpleName();
	/**
	 * Integer division gives 16777215 (0xFFFFFF), the ceiling the generated ids count down from.
	 */
	private static final int VIEW_ID_MAX = Integer.MAX_VALUE / 128;
	private static AtomicInteger nextViewId = new AtomicInteger(VIEW_ID_MAX);

	public static boolean isDebuggable(Context context) {
		boolean debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		return debuggable;
	}

	public static String getMethodName() {
		// Index 3 counts from the top of the stack, which includes frames for getStackTrace itself
		// and for this method, so calling through an extra wrapper shifts which method name comes
		// back.
		final int level = 3;
		String ret = Thread.currentThread().getStackTrace()[level].getMethodName();
		return ret;
	}

	public static void installHttpResponseCache(Context context) {
		final long cacheSize = 10 * 1024 * 1024; // 10 MiB;
		File cacheDir = new File(context.getCacheDir(), "http");

		// On API 14 and later the platform class is looked up by name. An existing installed cache
		// is left in place, and any failure is only logged, so the app simply runs without a
		// cache.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			try {
				Class cache = Class.forName("android.net.http.HttpResponseCache");
				// Passing null to invoke calls the static method.
				Object cacheObj = cache.getMethod("getInstalled").invoke(null);

				if (cacheObj == null) {
					// Long.TYPE matches the primitive long parameter of install(File, long).
					cache.getMethod("install", File.class, Long.TYPE).invoke(null, cacheDir, cacheSize);
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not setup cache.");
			}

		} else {

			try {
				if (HttpResponseCache.getInstalled() == null) {
					HttpResponseCache.install(cacheDir, cacheSize);
				}
			} catch (IOException e) {
				Log.e(TAG, "Could not setup cache.");
			}

		}
	}

	public static void flushHttpResponseCacheToDisc() {

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			try {

				Class cache = Class.forName("android.net.http.HttpResponseCache");
				Object cacheObj = cache.getMethod("getInstalled").invoke(null);

				if (cacheObj != null) {
					// flush is an instance method, so it is invoked on the installed cache object.
					cache.getMethod("flush").invoke(cacheObj);

					Log.d(TAG, "Cache flushed");
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not flush cache", e);
			}

		} else {

			HttpResponseCache cache = HttpResponseCache.getInstalled();
			if (cache != null) {
				cache.flush();
			}

		}

	}

	/**
	 * Falls back to a new stub on each call, so callers never get null even when the application
	 * does not implement the interface.
	 */
	public static GlobalMenuHandler getGlobalMenuHandler(Activity activity) {
		if (activity.getApplication() instanceof GlobalMenuHandler) {
			return (GlobalMenuHandler) activity.getApplication();
		} else {
			return new StubGlobalMenuHandler();
		}
	}

	/**
	 * False when there is no active network; true only when the active network reports that it is
	 * connected.
	 */
	public static boolean isConnectedToInternet(Context context) {
		final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Generate a value suitable for use in View.setId
	 * This value will not collide with ID values generated at build time by aapt for R.id.
	 *
	 * @return a generated id value
	 */
	public static int generateViewId() {
		// The counter starts at VIEW_ID_MAX and is decremented before it is returned, so ids run
		// 16777214, 16777213, … down to 1. When the counter sits at 1 it is reset first, so the
		// next id is 16777214 again and 0 or negatives never come out.
		if (nextViewId.get() == 1) {
			nextViewId.set(VIEW_ID_MAX);
		}

		int nextId = nextViewId.decrementAndGet();
		return nextId;
	}
}
