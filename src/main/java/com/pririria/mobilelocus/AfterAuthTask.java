package com.pririria.mobilelocus;

import android.content.Context;

import com.pririria.engine.PriririaKeys;

/**
 * Posted to the main thread after the licence check passed: starts GPS (when the app may use it)
 * and the cell source, both reporting to the manager's listener. Both need the main Looper.
 */
class AfterAuthTask implements Runnable {
    final MobileLocusManager owner;

    AfterAuthTask(MobileLocusManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Context context = owner.contextRef.get();
        if (context == null) {
            return;
        }
        if (PriririaKeys.enabled) {
            owner.gpsEngine.addListener(owner.hxListener);
        }
        CellLocationManager.getInstance(context).addListener(owner.hxListener);
    }
}
