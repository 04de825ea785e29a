/*
 * Creates the threads for preloading, named "PreloadTask #1", "#2" and so on, each at priority 3,
 * below normal, with an atomic counter keeping names unique per factory.
 */
package se.lanteno.dynapp.concurrent;

import android.support.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PreloadTaskThreadFactory implements ThreadFactory {
	/**
	 * Lower than {@link Thread#NORM_PRIORITY}.
	 */
	private static final int PRELOAD_THREAD_PRIORITY = 3;
	private final AtomicInteger mCount = new AtomicInteger(1);

	@Override
	public Thread newThread(@NonNull Runnable r) {
		Thread thread = new Thread(r, "PreloadTask #" + mCount.getAndIncrement());
		thread.setPriority(PRELOAD_THREAD_PRIORITY);
		return thread;
	}
}
