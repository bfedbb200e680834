package com.pririria.analytics;

/**
 * A page being tracked between startTrackPage and stopTrackPage. startTime is in seconds, like
 * the end time the tracker writes.
 */
class PageSession {

	final AnalyticsTracker tracker;
	final String pageName;
	final String previousPage;
	final String label;
	final long startTime = System.currentTimeMillis() / 1000;

	PageSession(AnalyticsTracker tracker, String pageName, String previousPage) {
		this(tracker, pageName, previousPage, null);
	}

	PageSession(AnalyticsTracker tracker, String pageName, String previousPage, String label) {
		this.tracker = tracker;
		this.pageName = pageName;
		this.previousPage = previousPage;
		this.label = label;
	}
}
