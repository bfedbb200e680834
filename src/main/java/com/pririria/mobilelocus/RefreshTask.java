package com.pririria.mobilelocus;

import android.content.Context;

/**
 * Runs on the main thread: detaches the manager's listener from the GPS and cell sources, which
 * stop when they have no listener left.
 */
class RefreshTask implements Runnable {
    final MobileLocusManager owner;

    RefreshTask(MobileLocusManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.gpsEngine.removeListener(owner.hxListener);
        Context context = owner.contextRef.get();
        if (context != null) {
            CellLocationManager.getInstance(context).removeListener(owner.hxListener);
        }
    }
}
