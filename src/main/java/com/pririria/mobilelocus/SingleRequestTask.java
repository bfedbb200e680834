package com.pririria.mobilelocus;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs on the scheduler: checks the licence like RegisterTask. When a location is already known,
 * the single-request listeners are answered with it on the main thread straight away.
 */
class SingleRequestTask implements Runnable {
    final MobileLocusManager owner;

    SingleRequestTask(MobileLocusManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.verifyAuthorization();
        if (owner.lastLocation != null) {
            new Handler(Looper.getMainLooper()).post(new LocationNotifier(owner));
        }
    }
}
