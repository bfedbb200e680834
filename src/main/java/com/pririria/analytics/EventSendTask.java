/*
 * Runnable that writes one EventRecord to the EventStore. Holding tracker.lock keeps this write
 * out of any other open-to-close pass on the store, such as ReportUploadTask's unmark step.
 */
package com.pririria.analytics;

import android.content.Context;

/**
 * Stores one event under tracker.lock; the next upload sends it.
 */
class EventSendTask implements Runnable {

	private final Context context;
	private final EventRecord er;
	final AnalyticsTracker tracker;

	EventSendTask(AnalyticsTracker tracker, final Context context, final EventRecord er) {
		this.tracker = tracker;
		this.context = context;
		this.er = er;
	}

	@Override
	public void run() {
		synchronized (tracker.lock) {
			EventStore store = new EventStore(context);
			store.open();
			// add also sets er.id to the new row id.
			store.add(er);
			store.close();
		}
	}
}
