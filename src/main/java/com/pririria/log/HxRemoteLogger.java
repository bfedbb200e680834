package com.pririria.log;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton. log stores a record at once; upload sends every stored record on the
 * one-thread scheduler.
 */
public class HxRemoteLogger {

	private static final HxRemoteLogger INSTANCE = new HxRemoteLogger();
	AtomicBoolean sending = new AtomicBoolean(false);
	ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	public static HxRemoteLogger getInstance() {
		return INSTANCE;
	}

	public void log(final Context c, String tag, String message) {
		synchronized (LogStore.lock) {
			LogStore store = new LogStore(c);
			store.open();
			store.add(new LogRecord(System.currentTimeMillis(), tag, message));
			store.close();
		}
	}

	/**
	 * Only one upload runs at a time. A call made while one is running returns at once and is
	 * dropped, not queued.
	 */
	public void upload(final Context c, String apiKey) {
		synchronized (sending) {
			if (sending.get()) {
				return;
			}
			sending.set(true);
		}
		scheduler.schedule(new LogStarter(this, c, apiKey), 0, TimeUnit.SECONDS);
	}
}
