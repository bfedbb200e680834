package com.pririria.mobilelocus;

/**
 * Runs on the scheduler: checks the licence, which starts the sources once it passes.
 */
class RegisterTask implements Runnable {
    final MobileLocusManager owner;

    RegisterTask(MobileLocusManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.verifyAuthorization();
    }
}
