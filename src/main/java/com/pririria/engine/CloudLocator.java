/*
 * Asks the location server about a set of access points. On a reply, it stores one shared estimate
 * under each access point's MAC in the engine's cache and passes that estimate to the engine's LAC
 * update.
 */
package com.pririria.engine;

import android.content.Context;

class CloudLocator extends LocationRequest {

    final LocationResolver owner;
    private final Wifiinfo[] wifis;

    CloudLocator(LocationResolver owner, Context context, Wifiinfo[] macs, Wifiinfo[] wifis) {
        super(context, macs);
        this.owner = owner;
        this.wifis = wifis;
    }

    @Override
    void onFailure() {
    }

    @Override
    void onLocated(int groupM, int groupN, int groupL) {
        LocationEstimate estimate = new LocationEstimate(owner.engine);
        estimate.groupM = groupM;
        estimate.groupN = groupN;
        estimate.groupL = groupL;
        estimate.timestamp = System.currentTimeMillis();

        // Every MAC gets the same estimate object, so LocationResolver's identity-keyed counts add
        // these entries together.
        for (Wifiinfo wifi : wifis) {
            owner.engine.listenerCache.put(wifi.getMac(), estimate);
        }

        owner.engine.updateLac(estimate);
    }
}
