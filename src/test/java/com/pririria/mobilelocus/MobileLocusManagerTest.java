/*
 * Tests MobileLocusManager and the pieces it drives: GPS and cell sources, the licence check, cell
 * lookups at the ReplacementServer stub, the location cache, signal filtering and the manifest
 * checks. begin() clears the singletons by reflection, grants location and phone permissions and,
 * by default, stores a recent licence success so that sources start at once. Cells come from
 * Robolectric's TelephonyManager shadow and fixes from the LocationManager shadow. waitFor()
 * interleaves main-looper time with real sleeps, because lookups and deliveries cross worker
 * threads. end() shuts the manager's scheduler down after each test, so that no task runs into the
 * next test.
 */
package com.pririria.mobilelocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.pririria.engine.GpsLocationProvider;
import com.pririria.engine.HxCellEngine;
import com.pririria.engine.HxLocation;
import com.pririria.util.ManifestChecker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLocationManager;

import stubserver.ReplacementServer;

/**
 * Installs the GpsStatus shadow below for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MobileLocusManagerTest.GpsStatusShadow.class)
public class MobileLocusManagerTest {
    static final String QUERY_C = "l.service.example/query/c";

    Application app;
    MobileLocusManager manager;
    /**
     * A synchronized list, because listener callbacks add to it while waitFor conditions read it
     * from the test thread.
     */
    final List<HxLocation> got = Collections.synchronizedList(new ArrayList<HxLocation>());
    final HxLocationListener listener = new HxLocationListener() {
        @Override
        public void onLocationChanged(HxLocation location) {
            got.add(location);
        }
    };

    /**
     * The platform still takes GpsStatus listeners from apps that target API 30 or lower (this one
     * targets 22), which GpsLocationProvider relies on; Robolectric refuses them on every SDK above 30.
     */
    @Implements(LocationManager.class)
    public static class GpsStatusShadow extends ShadowLocationManager {
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    /** Fresh singletons and permissions; the licence check starts passed unless told otherwise. */
    static Application begin(boolean licensed) throws Exception {
        ReplacementServer.start();
        ReplacementServer.clearReceived();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Each test must get a new manager, cell manager and cell engine, built on this test's
        // application and preferences.
        MobileLocusManager.instance = null;
        reset(CellLocationManager.class);
        reset(HxCellEngine.class);
        if (licensed) {
            // the check's own record of a success under 7 days old
            String pkg = app.getPackageName();
            app.getSharedPreferences("pririria_v", 0).edit().putLong(
                    "{\"key\":\"YOUR_PRIRIRIA_KEY\",\"class\":\"" + pkg + "\"}" + pkg,
                    System.currentTimeMillis()).commit();
        }
        return app;
    }

    /**
     * Nulls a class's private static "instance" field; a class without that field makes this throw
     * NoSuchFieldException.
     */
    static void reset(Class<?> singleton) throws Exception {
        Field f = singleton.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Stops the scheduler's queued and running tasks, so that retries and lookups from one test
     * cannot reach the stub server during the next.
     */
    static void end() {
        if (MobileLocusManager.instance != null) {
            MobileLocusManager.instance.scheduler.shutdownNow();
        }
    }

    /** Runs the main looper and waits (bounded) for worker threads until cond holds. */
    static void waitFor(Callable<Boolean> cond) throws Exception {
        // Runs at most 400 rounds of 100 ms looper time plus 25 ms real sleep, which is up to 40 s
        // of looper time and about 10 s of real time.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /**
     * A 10 m accuracy GPS fix whose elapsed-realtime stamp is the current clock, so the provider
     * sees it as new.
     */
    static Location gps(double lat, double lon, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Replaces the visible cells with a single GSM cell on MCC 466 and MNC 92, with the given LAC,
     * cell id and RSSI.
     */
    static void serveCell(Context c, int lac, int cid, int rssi) {
        CellInfo cell = CellInfoGsmBuilder.newBuilder()
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("466").setMnc("92")
                        .setLac(lac).setCid(cid).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())
                .build();
        shadowOf(c.getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.singletonList(cell));
    }

    static int count(List<String> requests, String part) {
        int n = 0;
        for (String r : requests) {
            n += r.contains(part) ? 1 : 0;
        }
        return n;
    }

    @Before
    public void setUp() throws Exception {
        app = begin(true);
    }

    @After
    public void tearDown() {
        end();
    }

    /**
     * GPS counts as running while any listener is registered with the shadow's "gps" provider.
     */
    private boolean gpsRunning() {
        return !shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners("gps").isEmpty();
    }

    @Test
    public void gpsFixReachesListenerAndLastRemovalStopsSources() throws Exception {
        manager = MobileLocusManager.getInstance(app);
        // two that remove themselves on their first fix, so the other listeners still get it
        for (int i = 0; i < 2; i++) {
            manager.registerLocationListener(new HxLocationListener() {
                @Override
                public void onLocationChanged(HxLocation location) {
                    manager.removeLocationListener(this);
                }
            });
        }
        manager.registerLocationListener(listener);
        waitFor(this::gpsRunning);

        long t = System.currentTimeMillis();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(gps(25.0336, 121.5648, t));
        // The two self-removing listeners also get this fix; only the plain listener adds to got.
        waitFor(() -> got.size() == 1);
        assertEquals(25.0336, got.get(0).getLatitude(), 1e-9);
        // A GPS-sourced fix is delivered with type 8.
        assertEquals(8, got.get(0).getType());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the 1 s GPS interval
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(gps(25.0400, 121.5648, t + 5000));
        waitFor(() -> got.size() == 2);
        assertEquals(25.0400, got.get(1).getLatitude(), 1e-9);
        // The fixes differ by 0.0064° of latitude, about 0.0064 × 111 km ≈ 711 m, within the 10 m
        // tolerance.
        assertEquals(710, got.get(0).distanceTo(got.get(1)), 10);

        manager.removeLocationListener(listener);
        // Removing the last remaining listener must unregister GPS.
        waitFor(() -> !gpsRunning());

        // two providers: each stop removes its own registration
        GpsLocationProvider first = new GpsLocationProvider(app), second = new GpsLocationProvider(app);
        first.addListener(listener);
        second.addListener(listener);
        first.removeListener(listener);
        second.removeListener(listener);
        assertFalse(gpsRunning());
    }

    @Test
    public void cellIsLookedUpAndDeliveredAndAFailedLookupIsTriedAgain() throws Exception {
        serveCell(app, 10511, 9999, -75); // unknown to the server
        manager = MobileLocusManager.getInstance(app);
        manager.registerLocationListener(listener);
        // The query body holds LAC and cell id as 8 hex digits each: 10511 is 0x290f and 9999 is
        // 0x270f.
        waitFor(() -> count(ReplacementServer.received(QUERY_C), "0000290f0000270f") == 1);

        serveCell(app, 10511, 3021, -75);
        waitFor(() -> got.size() == 1);
        assertEquals(25.0336, got.get(0).getLatitude(), 1e-9);
        assertEquals(121.5648, got.get(0).getLongitude(), 1e-9);
        assertEquals(800, got.get(0).getAccuracy(), 0);
        // A cell-sourced fix is delivered with type 16 and the server's 800 m accuracy.
        assertEquals(16, got.get(0).getType());

        // back to the unknown cell: its failure was not cached, so it is asked again
        serveCell(app, 10511, 9999, -75);
        waitFor(() -> count(ReplacementServer.received(QUERY_C), "0000290f0000270f") == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The repeated failure delivers no location; got still holds only the earlier cell fix.
        assertEquals(1, got.size());
    }

    @Test
    public void refusedLicenceDeliversNothingAndIsRetried() throws Exception {
        // Removes the stored licence success, so the check has to ask the server, which refuses
        // this path with 403.
        app.getSharedPreferences("pririria_v", 0).edit().clear().commit();
        manager = MobileLocusManager.getInstance(app);
        manager.registerLocationListener(listener);
        // Two or more requests show the refused check is retried.
        waitFor(() -> ReplacementServer.received("l.service.example/query/k").size() >= 2);
        // While unlicensed, no GPS source is started and simulated fixes reach no listener.
        assertFalse(gpsRunning());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(gps(25.0336, 121.5648, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
        // A refusal stores nothing in the licence preferences.
        assertTrue(app.getSharedPreferences("pririria_v", 0).getAll().isEmpty());
    }

    @Test
    public void fakeCgiReturnsTheCellServersAnswer() throws Exception {
        // fakeCGI sends one lookup for the given cell and returns the server's JSON text.
        JSONObject answer = new JSONObject(MobileLocusManager.fakeCGI(app, 466, 92, 10512, 3047, -80));
        assertEquals(25.0380, answer.getDouble("a"), 1e-9);
        assertEquals(121.5590, answer.getDouble("o"), 1e-9);
        assertEquals(2, answer.getInt("m"));
        // Layout of cellInfo: MCC and MNC as 4 hex digits, then LAC and cell id as 8 each. For
        // example, 466 → 01d2, 92 → 005c, 10512 → 00002910 and 3047 → 00000be7.
        assertEquals("{\"data\":{\"cellInfo\":\"01d2005c0000291000000be7\"}}",
                ReplacementServer.received(QUERY_C).get(0));
    }

    @Test
    public void singleRequestIsAnsweredOnceAndCacheReportsTheFix() throws Exception {
        serveCell(app, 10511, 3021, -75);
        manager = MobileLocusManager.getInstance(app);
        manager.requestSingleLocation(listener);
        waitFor(() -> got.size() == 1);
        // The single listener is dropped after its first answer, and the sources then stop.
        assertTrue(manager.singleListeners.isEmpty());
        waitFor(() -> !gpsRunning());

        // A later cell change gives no more callbacks and no second lookup, because nothing is
        // listening.
        serveCell(app, 10512, 3047, -80);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(1, count(ReplacementServer.received(QUERY_C), "cellInfo"));

        ArrayList locations = manager.getLocations();
        assertEquals(1, locations.size());
        assertEquals(25.0336, ((HxLocation) locations.get(0)).getLatitude(), 1e-9);
        assertEquals(1f, ((HxLocation) locations.get(0)).getSpeed(), 0);
        // With one cached fix, the mean equals that fix.
        assertEquals(121.5648, manager.getMeanLocation().getLongitude(), 1e-9);
    }

    @Test
    public void checkManifestPassesAndAMissingPartThrows() {
        // Passes for the test app's manifest; the two checks below throw IllegalStateException for
        // a permission the app lacks and for a receiver it does not declare.
        MobileLocusManager.checkManifest(app);
        try {
            ManifestChecker.checkPermission(app.getPackageManager(), app.getPackageName(), Manifest.permission.CAMERA);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            ManifestChecker.checkReceiver(app, "com.pririria.mobilelocus.NoSuchReceiver");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void staleCacheEntriesAreInvalidAndLeaveTheMean() {
        LocationCache cache = new LocationCache(app);
        cache.add(new LocationFix(25.0, 121.0, 800, 0, 16));
        cache.add(new LocationFix(25.2, 121.2, 400, 0, 32));
        // The mean latitude is (25.0 + 25.2) / 2 = 25.1, and the mean's type combines 16 and 32
        // into 48.
        assertEquals(25.1, cache.meanLocation().getLatitude(), 1e-9);
        assertEquals(48, ((HxLocation) cache.meanLocation()).getType());

        // the newest entry goes stale: latest() gives nothing, the mean is the older one alone
        ((LocationEntry) cache.entries().get("25.2,121.2")).timestamp -= LocationCache.VALID_MS;
        assertNull(cache.latest());
        assertFalse(((LocationEntry) cache.entries().get("25.2,121.2")).valid);
        assertEquals(25.0, cache.meanLocation().getLatitude(), 1e-9);

        // the same position reported again is fresh and newest
        cache.add(new LocationFix(25.2, 121.2, 400, 0, 32));
        assertEquals(25.2, cache.latest().getLatitude(), 1e-9);
    }

    @Test
    public void cellAnswerRules() {
        SignalFilter filter = new SignalFilter();
        filter.low = -105;
        filter.high = -63;
        // Both bounds are inclusive: -105 and -63 pass, while one step outside either bound fails.
        assertTrue(filter.accept(-105) && filter.accept(-63));
        assertFalse(filter.accept(-106) || filter.accept(-62));

        CellResult result = new CellResult();
        // A NaN latitude makes the result invalid even when the longitude is set.
        result.latitude = Double.NaN;
        result.longitude = 121.5;
        assertFalse(result.isValid());
        result.latitude = 25.0;
        assertTrue(result.isValid());
    }
}
