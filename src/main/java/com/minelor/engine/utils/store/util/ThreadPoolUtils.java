/*
 * Runs tasks off the calling thread on one shared cached pool, reached through a singleton built
 * on first use. getInstance is synchronized, so two threads can't each build a pool.
 */
package com.minelor.engine.utils.store.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtils {
	private static ThreadPoolUtils sInstance;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	private ThreadPoolUtils() {
	}

	public static synchronized ThreadPoolUtils getInstance() {
		if (sInstance == null) {
			sInstance = new ThreadPoolUtils();
		}
		return sInstance;
	}

	public void execute(Runnable task) {
		mExecutor.execute(task);
	}
}
