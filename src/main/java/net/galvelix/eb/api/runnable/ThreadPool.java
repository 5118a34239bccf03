package net.galvelix.eb.api.runnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared background pools. Their threads are daemons, so they never keep the process alive.
 */
public class ThreadPool {

	/** Replenish watchers: one long-lived task per incoming transfer, so the pool grows as needed. */
	private static final ExecutorService ackThreadPool = Executors.newCachedThreadPool(factory("eb-ack"));

	/** File chunk writes: one thread, so the chunks of a file are written in arrival order. */
	private static final ExecutorService downLoadFilePool = Executors.newSingleThreadExecutor(factory("eb-download"));

	/**
	 * Only static pools, so no instances are made.
	 */
	private ThreadPool() {
	}

	public static ExecutorService getAckThreadPool() {
		return ackThreadPool;
	}

	public static ExecutorService getDownLoadFilePool() {
		return downLoadFilePool;
	}

	private static ThreadFactory factory(final String name) {
		// Each factory has its own counter, so threads are named eb-ack-1, eb-ack-2, … and
		// eb-download-1.
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name + "-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		};
	}
}
