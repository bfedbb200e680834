package com.pririria.mobilelocus;

import android.os.Handler;
import android.os.Looper;

import com.pririria.engine.HxLocation;

/**
 * Takes the fixes of the GPS and cell sources into the manager. The cell source calls from its
 * own thread, so every fix is handed over on the main thread, where the app's listeners live.
 */
class ManagerLocationListener implements HxLocationListener {
    final MobileLocusManager owner;
    private final Handler handler = new Handler(Looper.getMainLooper());

    ManagerLocationListener(MobileLocusManager owner) {
        this.owner = owner;
    }

    @Override
    public void onLocationChanged(final HxLocation location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (location instanceof LocationFix) {
                    // A cell fix goes into the cache, which resolveLocation prefers.
                    owner.cellCache.add((LocationFix) location);
                    owner.dispatchLocation(owner.resolveLocation());
                } else {
                    // A GPS fix takes the manager's own LocationListener path (type 8); null is
                    // ignored there.
                    owner.onLocationChanged(location);
                }
            }
        });
    }
}
