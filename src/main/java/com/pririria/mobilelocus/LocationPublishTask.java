/*
 * Posted to the manager's main-thread handler; delivers the manager's pending fix through
 * updateLocation while holding the manager's monitor.
 */
package com.pririria.mobilelocus;

class LocationPublishTask implements Runnable {
    final CellLocationManager owner;

    LocationPublishTask(CellLocationManager owner) {
        this.owner = owner;
    }

    public void run() {
        synchronized (this.owner) {
            this.owner.updateLocation(this.owner.pendingLocation);
        }

    }
}
