package com.pririria.third.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Feeds an AutoGrowingAdapter: while more rows may come, the adapter shows getPendingView as its
 * last row and calls cacheInBackground off the UI thread.
 */
public interface AutoGrowingListener {
	/**
	 * Loads more rows off the UI thread. Returns false when there are no more.
	 */
	boolean cacheInBackground();

	/**
	 * Called on the UI thread after cacheInBackground returned true, to add the loaded rows.
	 */
	void appendCachedData();

	View getPendingView(ViewGroup parent);
}
