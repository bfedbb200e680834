/*
 * Callback told three group values, groupM, groupN and groupL, together.
 */
package com.pririria.engine;

public interface WifiLacListener {
    void onWifiLacChanged(int groupM, int groupN, int groupL);
}
