package com.pririria.app.WifiMap.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one private SharedPreferences file. A missing String is null and a missing
 * long is 0.
 */
public class MySharedPreferences {
	private SharedPreferences mPref;

	public MySharedPreferences(Context context, String name) {
		mPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String get(String key) {
		return mPref.getString(key, null);
	}

	public long getLong(String key) {
		return mPref.getLong(key, 0);
	}

	public void put(String key, String value) {
		mPref.edit().putString(key, value).commit();
	}

	public void putLong(String key, long value) {
		mPref.edit().putLong(key, value).commit();
	}
}
