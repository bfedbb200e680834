/*
 * Receives each valid cell HxCellEngine reports, as its own copy.
 */
package com.pririria.engine;

public interface OnCellinfoChangeListener {
    void onCellinfoChange(Cellinfo ci);
}
