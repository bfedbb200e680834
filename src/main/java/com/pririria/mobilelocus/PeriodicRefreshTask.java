package com.pririria.mobilelocus;

import android.content.Context;

import com.pririria.mobilelocus.collect.CloudStore;

/**
 * Runs every 5 minutes while collecting: uploads what CloudStore has collected so far.
 */
class PeriodicRefreshTask implements Runnable {
    final MobileLocusManager owner;

    PeriodicRefreshTask(MobileLocusManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Context context = owner.contextRef.get();
        if (context != null) {
            CloudStore.flush(context);
        }
    }
}
