package com.pririria.mobilelocus;

/**
 * Runs on the scheduler 5 s after a failed licence check and checks again.
 */
class AuthRetryTask implements Runnable {
    final MobileLocusManager owner;

    AuthRetryTask(MobileLocusManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.verifyAuthorization();
    }
}
