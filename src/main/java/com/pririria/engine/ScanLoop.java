/*
 * Runs one engine scan and, while scanning stays on, reposts scanTask after scanIntervalMs,
 * removing any pending copy first.
 */
package com.pririria.engine;

class ScanLoop implements Runnable {
    
    final HxWifiEngine engine;

    ScanLoop(HxWifiEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.scan();
        if (engine.scanning) {
            engine.handler.removeCallbacks(engine.scanTask);
            engine.handler.postDelayed(engine.scanTask, engine.scanIntervalMs);
        }
    }
}
