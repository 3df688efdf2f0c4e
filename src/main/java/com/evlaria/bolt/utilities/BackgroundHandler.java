/*
 * Runs posted tasks on a single named HandlerThread. The first postDelayed starts the thread
 * lazily and stop tears it down. A post after stop starts a fresh thread.
 */
package com.evlaria.bolt.utilities;

import android.os.Handler;
import android.os.HandlerThread;

public final class BackgroundHandler {
	private String threadName = null;
	private volatile Handler handler = null;
	private HandlerThread handlerThread = null;

	public BackgroundHandler(String threadName) {
		this.threadName = threadName;
	}

	/**
	 * Double-checked locking: the volatile read avoids locking once the handler exists. The second
	 * check inside the lock keeps two racing callers from starting two threads.
	 */
	private Handler getHandler() {
		Handler current = handler;
		if (current == null) {
			synchronized (this) {
				current = handler;
				if (current == null) {
					handlerThread = new HandlerThread(threadName);
					handlerThread.start();
					current = new Handler(handlerThread.getLooper());
					handler = current;
				}
			}
		}

		return current;
	}

	public final void stop() {

		if (handlerThread != null) {
			synchronized (this) {
				if (handlerThread != null && handlerThread.isAlive()) {
					handlerThread.quit();
					handlerThread = null;
					handler = null;
				}
			}
		}
	}

	public final void postDelayed(Runnable runnable, long delayMillis) {
		if (runnable != null) {
			long now = Math.max(0, delayMillis);
			getHandler().postDelayed(runnable, now);
		}
	}
}
