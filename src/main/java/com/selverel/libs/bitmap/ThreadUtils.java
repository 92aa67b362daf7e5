/*
 * Static threading helpers built on a lazily created Handler for the main looper and a cached
 * thread pool shared by the whole process. Callers can test or assert that they are on the UI
 * thread, run work there at once or by posting, delay it by seconds, or hand it to the pool.
 */
package com.selverel.libs.bitmap;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main-thread checks and posting, and a shared pool for background work.
 */
public class ThreadUtils {

	/**
	 * A cached pool makes threads as tasks arrive and reuses idle ones, so there is no fixed limit
	 * on threads.
	 */
	static final ExecutorService pool = Executors.newCachedThreadPool();

	static Handler mainHandler;

	public static synchronized Handler getMainHandler() {
		if (mainHandler == null)
			mainHandler = new Handler(Looper.getMainLooper());

		return mainHandler;
	}

	public static boolean isOnUiThread() {
		// A thread without a looper gets null from myLooper, so it never counts as the UI thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void assertOnUiThread() {
		if (!isOnUiThread())
			throw new IllegalStateException("must be called on the UI thread");
	}

	/**
	 * Runs the task on a background thread of the shared pool.
	 */
	public static void executeOnPool(Runnable task) {
		pool.execute(task);
	}

	/**
	 * Runs the task now when already on the UI thread, else posts it there.
	 */
	public static void runOnUiThreadSafely(Runnable task) {
		if (isOnUiThread())
			task.run();
		else
			getMainHandler().post(task);
	}

	public static void postDelayedSeconds(Runnable task, double seconds) {
		// Seconds are converted to milliseconds and truncated: 1.5 gives 1500, and 0.0005 gives 0.
		getMainHandler().postDelayed(task, (long) (seconds * 1000));
	}

	/**
	 * Loads android.os.AsyncTask on the calling (main) thread, so its internal handler is bound
	 * to the main looper whichever thread first uses it.
	 */
	public static void startAsyncFix() {
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
