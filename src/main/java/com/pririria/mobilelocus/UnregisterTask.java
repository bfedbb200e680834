package com.pririria.mobilelocus;

/**
 * Runs on the scheduler when the last listener is gone: the sources are stopped on the main
 * thread, and the next registration checks the licence (from its stored success) and starts them
 * again.
 */
class UnregisterTask implements Runnable {
    final MobileLocusManager owner;

    UnregisterTask(MobileLocusManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner.authorized) {
            owner.authorized.set(false);
        }
        owner.scheduleRefresh();
    }
}
