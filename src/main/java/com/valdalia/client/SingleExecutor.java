/*
 * Wraps one lazily created single-thread scheduled executor, so all submitted and scheduled tasks
 * run one after another on a single daemon thread. get builds the executor on first use and again
 * after dispose. Tasks still queued at dispose are dropped by shutdownNow.
 */
package com.valdalia.client;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * One worker thread for the client's queues, so triggers and the resend check run one after another.
 * After dispose() the next task starts a new thread.
 */
public class SingleExecutor {
	private ScheduledExecutorService executor;

	private synchronized ScheduledExecutorService get() {
		// isShutdown turns true after dispose's shutdownNow; that is what lets the next submit or
		// schedule get a fresh executor instead of a rejected task.
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "SingleExecutor");
					// As a daemon thread the worker never keeps the process alive on its own.
					t.setDaemon(true);
					return t;
				}
			});
		}
		return executor;
	}

	public <T> Future<T> submit(Callable<T> task) {
		return get().submit(task);
	}

	public <T> ScheduledFuture<T> schedule(Callable<T> task, long delay, TimeUnit unit) {
		return get().schedule(task, delay, unit);
	}

	public synchronized void dispose() {
		if (executor != null)
			executor.shutdownNow();
	}
}
