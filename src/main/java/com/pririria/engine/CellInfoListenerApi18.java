package com.pririria.engine;

import android.annotation.TargetApi;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthWcdma;

import java.util.Iterator;
import java.util.List;

/**
 * Adds WCDMA handling for API 18. The superclass then walks the same list again for GSM, LTE and
 * CDMA, so values it writes land after the WCDMA ones.
 */
@TargetApi(18)
class CellInfoListenerApi18
        extends CellInfoListenerApi17 {
    final HxCellEngine engine3;

    CellInfoListenerApi18(HxCellEngine engine) {
        super(engine);
        this.engine3 = engine;
    }

    @Override
    public void onCellInfoChanged(List cells) {
        if (cells != null) {
            Iterator itr = cells.iterator();
            while (itr.hasNext()) {
                CellInfo cellInfo = (CellInfo) itr.next();
                // WCDMA shares engine3.gsmCell with GSM and LTE, so whichever cell is processed
                // last sets its fields.
                if ((cellInfo instanceof android.telephony.CellInfoWcdma)) {
                    android.telephony.CellIdentityWcdma cellIdentity = ((CellInfoWcdma) cellInfo).getCellIdentity();
                    if (cellIdentity != null) {
                        if (cellIdentity.getLac() != Integer.MAX_VALUE)
                            this.engine3.gsmCell.setLac(cellIdentity.getLac());
                        if (cellIdentity.getCid() != Integer.MAX_VALUE)
                            this.engine3.gsmCell.setCellID(cellIdentity.getCid());
                        if (cellIdentity.getMcc() != Integer.MAX_VALUE)
                            this.engine3.gsmCell.setMcc(cellIdentity.getMcc());
                        if (cellIdentity.getMnc() != Integer.MAX_VALUE)
                            this.engine3.gsmCell.setMnc(cellIdentity.getMnc());
                    }
                    android.telephony.CellSignalStrengthWcdma cellSignalStrength = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                    if (cellSignalStrength != null)
                        this.engine3.gsmCell.setRssi(cellSignalStrength.getDbm());
                    this.engine3.updateCell(this.engine3.gsmCell);
                }
            }
            super.onCellInfoChanged(cells);
        }
    }
}
