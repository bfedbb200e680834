package com.pririria.mobilelocus;

import com.pririria.engine.HxLocation;

import java.util.ArrayList;

/**
 * Runs on the main thread: answers each single-request listener once with the last location,
 * then drops them all.
 */
class LocationNotifier implements Runnable {
    final MobileLocusManager owner;

    LocationNotifier(MobileLocusManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner) {
            HxLocation location = owner.lastLocation;
            if (location == null || owner.singleListeners.isEmpty()) {
                return;
            }
            for (HxLocationListener listener : new ArrayList<HxLocationListener>(owner.singleListeners)) {
                listener.onLocationChanged(location);
            }
            owner.removeAllSingleLocationListener();
        }
    }
}
