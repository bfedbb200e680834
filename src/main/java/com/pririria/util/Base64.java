package com.pririria.util;

/**
 * Base64 encoding; android.util.Base64 does the work (flags as there, 0 = DEFAULT).
 */
public class Base64 {

	public static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}
}
