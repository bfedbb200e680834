/*
 * Checks that the Wi-Fi engine hands a scan to its scan listeners and sends the scanned MACs to
 * the locator, whose answer reaches the LAC listener as three group numbers. It also checks that a
 * listener registered again with an interval starts timed scans on an engine that is already
 * running. Robolectric's WifiManager shadow supplies three fixed scan results, and the
 * ReplacementServer stub answers and records the HTTP traffic. The engine singleton is cleared
 * before each test, so every test builds a new engine on the test application.
 */
package com.pririria.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class HxWifiEngineTest {
    /**
     * The engine is expected to report these lower-case MACs in this order, both in the scan
     * callback and in the locator request body.
     */
    static final String[] MACS = { "a4:2b:b0:11:22:31", "c8:3a:35:5e:10:02", "00:1d:aa:7c:90:4e" };

    Application app;
    /**
     * Written from listener callbacks and polled by the test thread, so volatile makes each write
     * visible to the wait loop.
     */
    volatile Wifiinfo[] scanned;
    volatile int[] lac;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        // Clearing the recorded requests makes received(...).get(0) refer to this test's own
        // locator request.
        ReplacementServer.clearReceived();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        // Nulls the private static singleton through reflection, so getInstance builds a new
        // engine instead of reusing the previous test's one.
        Field f = HxWifiEngine.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String mac : MACS) {
            ScanResult r = new ScanResult();
            // The BSSIDs are stored upper-case; the assertions expect them back lower-case.
            r.BSSID = mac.toUpperCase();
            r.SSID = "ap";
            r.level = -60;
            results.add(r);
        }
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
    }

    @Test
    public void scanListenerGetsTheScanAndLacListenerTheLocatorsGroup() throws Exception {
        HxWifiEngine engine = HxWifiEngine.getInstance(app);
        engine.registerListener(new OnWifiChangeListener() {
            @Override
            public void onWifiInfoChange(Wifiinfo[] results) {
                scanned = results;
            }
        }, 10000);
        engine.registerLacListener(new WifiLacListener() {
            @Override
            public void onWifiLacChanged(int groupM, int groupN, int groupL) {
                lac = new int[] { groupM, groupN, groupL };
            }
        });
        // Runs at most 400 rounds. Each round advances main-looper time by 100 ms and sleeps 25 ms
        // of real time, so both posted callbacks and the worker thread's locator request can
        // progress. The loop stops as soon as both listeners have fired.
        for (int i = 0; i < 400 && (scanned == null || lac == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        if (scanned == null || lac == null) {
            fail("timed out");
        }
        assertEquals(3, scanned.length);
        assertEquals(MACS[0], scanned[0].getMac());
        // For these three MACs, the locator answer reaches the listener as groupM 466, groupN 92,
        // groupL 10511.
        assertArrayEquals(new int[] { 466, 92, 10511 }, lac);
        // The request body wraps the MACs, lower-cased and in scan order, as data.m.
        assertEquals("{\"data\":{\"m\":[\"" + String.join("\",\"", MACS) + "\"]}}",
                ReplacementServer.received("l.locator.example/tool/m").get(0));
    }

    @Test
    public void aListenerAskingForAnIntervalStartsTimedScansOnARunningEngine() throws Exception {
        HxWifiEngine engine = HxWifiEngine.getInstance(app);
        final int[] scans = { 0 };
        OnWifiChangeListener counter = new OnWifiChangeListener() {
            @Override
            public void onWifiInfoChange(Wifiinfo[] results) {
                scans[0]++;
            }
        };
        // An interval of -1 still gives one immediate scan callback, which the next idle delivers.
        engine.registerListener(counter, -1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scans[0]);
        // Registering the same listener with a 10 s interval starts timed scans. In 25 s of looper
        // time they fire at 10 s and 20 s, so the count goes from 1 to 3.
        engine.registerListener(counter, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(3, scans[0]);
    }
}
