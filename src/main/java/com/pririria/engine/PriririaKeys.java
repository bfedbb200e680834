/*
 * Holds a fixed key as bytes, a configuration key read lazily, and a status lookup that defers to
 * KeyVerifier.
 */
package com.pririria.engine;

import android.content.Context;

import com.pririria.util.PriririaUtil;

import java.io.UnsupportedEncodingException;

public class PriririaKeys {
    public static final byte[] keyBytes;
    public static boolean enabled = false;

    private static String cachedKey = null;

    public static int lookupInt(Context context, String type) {
        return KeyVerifier.checkStatus(context, type);
    }

    public static String getPriririaKey(Context context) {
        // The config value is read once and kept. A null result is looked up again on the next
        // call.
        if (cachedKey == null)
            cachedKey = PriririaUtil.getConfigValue(context, "PRIRIRIA_KEY");
        return cachedKey;
    }

    static {
        byte[] key2;

        try {
            // The fixed string is encoded as UTF-8, with the platform default charset as the
            // fallback if that encoding is refused.
            key2 = "YOUR_16_BYTE_KEY".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // should not happen
            key2 = "YOUR_16_BYTE_KEY".getBytes();
        }

        keyBytes = key2;
    }
}
