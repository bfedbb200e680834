/*
 * Extends the API 17 cell-info handling to WCDMA entries, writing their LAC, cell ID, MCC, MNC and
 * dBm into the engine's gsmCell and passing it to engine.updateCell. The WCDMA pass covers the
 * whole list first. The parent then walks the same list again for GSM, LTE and CDMA entries.
 */
package com.pririria.engine;

import android.annotation.TargetApi;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthWcdma;

import java.util.Iterator;
import java.util.List;

@TargetApi(18)
class CellInfoListenerApi18
        extends CellInfoListenerApi17 {
    CellInfoListenerApi18(HxCellEngine engine) {
        super(engine);
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cells) {
        // A null list goes to neither this loop nor the parent.
        if (cells != null) {
            Iterator<CellInfo> itr = cells.iterator();
            while (itr.hasNext()) {
                CellInfo cellInfo = itr.next();
                // WCDMA shares engine.gsmCell with GSM and LTE, so whichever cell is processed
                // last sets its fields.
                if ((cellInfo instanceof CellInfoWcdma)) {
                    CellIdentityWcdma cellIdentity = ((CellInfoWcdma) cellInfo).getCellIdentity();
                    if (cellIdentity != null) {
                        // Integer.MAX_VALUE marks an unknown field, so such a value keeps what
                        // gsmCell already holds.
                        if (cellIdentity.getLac() != Integer.MAX_VALUE)
                            this.engine.gsmCell.setLac(cellIdentity.getLac());
                        if (cellIdentity.getCid() != Integer.MAX_VALUE)
                            this.engine.gsmCell.setCellID(cellIdentity.getCid());
                        if (cellIdentity.getMcc() != Integer.MAX_VALUE)
                            this.engine.gsmCell.setMcc(cellIdentity.getMcc());
                        if (cellIdentity.getMnc() != Integer.MAX_VALUE)
                            this.engine.gsmCell.setMnc(cellIdentity.getMnc());
                    }
                    CellSignalStrengthWcdma cellSignalStrength = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                    if (cellSignalStrength != null)
                        this.engine.gsmCell.setRssi(cellSignalStrength.getDbm());
                    this.engine.updateCell(this.engine.gsmCell);
                }
            }
            // This call comes after the WCDMA loop, so a GSM or LTE entry in the same list
            // overwrites the WCDMA values in gsmCell for every field it reports.
            super.onCellInfoChanged(cells);
        }
    }
}
