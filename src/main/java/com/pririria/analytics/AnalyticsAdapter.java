package com.pririria.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Facade over an analytics backend. Callers get one through getAdapter and do not need to check
 * whether the backend library is present.
 */
public abstract class AnalyticsAdapter {

	public abstract void startTrackPage(final Activity a, String p);
	public abstract void startTrackPage(final Activity a, String p, String prevPage);
	public abstract void stopTrackPage(final Activity a, String p);
	public abstract void trackEvent(final Context c, String p);
	public abstract void trackEvent(final Context c, String p, String label);
	
	/**
	 * Probes for the EasyTracker class first. When it is absent, forName throws, and the caller
	 * gets a NoOpAdapter and a logged warning instead of a failure.
	 */
	public static AnalyticsAdapter getAdapter(final Context context) {
		AnalyticsAdapter ret = null;
		try {
			if (Class.forName("com.google.analytics.tracking.android.EasyTracker") != null) {
				ret = getAdapter(context, "com.pririria.analytics.GoogleAdapter");
			}
			else 
				ret = unsupportedAdapter(context, "com.pririria.analytics.GoogleAdapter");
		}
		catch (ClassNotFoundException e) {
			ret = unsupportedAdapter(context, "com.pririria.analytics.GoogleAdapter");
		}
		
		return ret;
	}
	

	/**
	 * Any reflection failure keeps the default NoOpAdapter. The named class needs a public
	 * no-argument constructor.
	 */
	private static AnalyticsAdapter getAdapter(final Context c, final String className) {
		AnalyticsAdapter ret = new NoOpAdapter();

		// instantiate the adapter class by name via reflection
		try {
			Class<?> cls = Class.forName(className);
			Constructor<?> constructor = cls.getConstructor();
			ret = (AnalyticsAdapter)constructor.newInstance();
		} catch (ClassNotFoundException e) {
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}

		return ret;
	}
	
	private static AnalyticsAdapter unsupportedAdapter(Context context, final String type) {
		Log.w("Analytics", "Unsupported type: " + type);
		return new NoOpAdapter();
	}
}
