package com.pririria.mobilelocus;

import com.pririria.engine.HxLocation;

/**
 * Receives location changes; the location can be null when the source lost its fix.
 */
public interface HxLocationListener {
    void onLocationChanged(HxLocation location);
}
