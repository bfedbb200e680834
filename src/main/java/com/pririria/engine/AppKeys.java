package com.pririria.engine;

import android.content.Context;

class AppKeys {

    /**
     * The app key is the PRIRIRIA_KEY meta-data; null when the manifest has none.
     */
    static String getAppKey(Context context) {
        return PriririaKeys.getPriririaKey(context);
    }
}
