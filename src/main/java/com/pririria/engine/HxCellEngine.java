package com.pririria.engine;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Singleton that follows the serving cell through TelephonyManager and tells its listeners about
 * every valid cell it reports, as a copy so that listeners can compare cells.
 */
public class HxCellEngine {
    private static HxCellEngine instance = null;

    Cellinfo gsmCell = new Cellinfo();
    Cellinfo cdmaCell = new Cellinfo();

    private Cellinfo currentCell = null;
    private final HashSet<OnCellinfoChangeListener> listeners = new HashSet<OnCellinfoChangeListener>();
    private final TelephonyManager telephonyManager;

    private HxCellEngine(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // PhoneStateListeners need a Looper, and getInstance may run on a worker thread, so they
        // are built and registered on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        });
    }

    private void listen() {
        PhoneStateListener cellListener;
        if (Build.VERSION.SDK_INT >= 18) {
            cellListener = new CellInfoListenerApi18(this);
        } else if (Build.VERSION.SDK_INT >= 17) {
            cellListener = new CellInfoListenerApi17(this);
        } else {
            cellListener = new CellStateListener(this);
        }
        telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION
                | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_INFO);
        telephonyManager.listen(new SignalStrengthListener(this), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public static synchronized HxCellEngine getInstance(Context context) {
        if (instance == null) {
            instance = new HxCellEngine(context.getApplicationContext());
        }
        return instance;
    }

    void updateCell(Cellinfo ci) {
        handleSignalChange(ci);
        reportSignalChange(ci);
    }

    /**
     * The cell reported last while valid is the serving cell.
     */
    synchronized void handleSignalChange(Cellinfo ci) {
        if (ci.isValid()) {
            currentCell = ci;
        }
    }

    void reportSignalChange(Cellinfo ci) {
        if (ci.isValid()) {
            ArrayList<OnCellinfoChangeListener> copy;
            synchronized (this) {
                copy = new ArrayList<OnCellinfoChangeListener>(listeners);
            }
            for (OnCellinfoChangeListener listener : copy) {
                listener.onCellinfoChange(ci.clone());
            }
        }
    }

    public synchronized void registerRssiListener(OnCellinfoChangeListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(OnCellinfoChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * A copy of the serving cell, or null while no valid cell has been reported.
     */
    public synchronized Cellinfo getVaildCellifo() {
        return currentCell == null ? null : currentCell.clone();
    }
}
