/*
 * Callback that receives a whole array of Wifiinfo access points.
 */
package com.pririria.engine;

public interface OnWifiChangeListener {
    void onWifiInfoChange(Wifiinfo[] results);
}
