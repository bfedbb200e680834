package com.pririria.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Used when no analytics backend library is present; every call does nothing.
 */
public class NoOpAdapter extends AnalyticsAdapter {

	@Override
	public void startTrackPage(final Activity a, String p) {
	}

	@Override
	public void startTrackPage(final Activity a, String p, String prevPage) {
	}

	@Override
	public void stopTrackPage(final Activity a, String p) {
	}

	@Override
	public void trackEvent(final Context c, String p) {
	}

	@Override
	public void trackEvent(final Context c, String p, String label) {
	}
}
