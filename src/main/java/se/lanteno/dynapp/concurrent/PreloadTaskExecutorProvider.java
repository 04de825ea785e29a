package se.lanteno.dynapp.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class contains an Executor for general preloading in the application. Its threads run
 * at a lowered priority.
 */
public class PreloadTaskExecutorProvider {
	private static final int KEEP_ALIVE = 1;

	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * With an unbounded queue the pool never grows past the core size, so the maximum only matters
	 * if the queue is replaced. On four processors this gives five core threads.
	 */
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final ThreadFactory sThreadFactory = new PreloadTaskThreadFactory();
	private static final BlockingQueue<Runnable> sTaskQueue =
			new LinkedBlockingQueue<>();
	private static final Executor sThreadPoolExecutor;

	static {
		// Built once when the class loads and never shut down, so every caller shares the same
		// threads.
		sThreadPoolExecutor = new ThreadPoolExecutor(
				CORE_POOL_SIZE,
				MAXIMUM_POOL_SIZE,
				KEEP_ALIVE,
				TimeUnit.SECONDS,
				sTaskQueue,
				sThreadFactory);
	}

	private PreloadTaskExecutorProvider() {
		// No public constructor.
	}

	/**
	 * Provides the Executor for tasks to be computed in the preload threads.
	 * @return The preloading task Executor.
	 */
	public static Executor provideExecutor() {
		return sThreadPoolExecutor;
	}
}
