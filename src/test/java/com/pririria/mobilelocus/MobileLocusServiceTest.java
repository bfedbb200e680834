/*
 * Tests MobileLocusService as a foreground recording service driven by start-command actions.
 * ACTION_START begins recording in the foreground and schedules a repeating 10 s alarm for
 * ACTION_CHECK. GPS fixes recorded meanwhile are collected into CloudStore and sent by upload.
 * ACTION_STOP ends recording, leaves the foreground and cancels the alarm. If the service is
 * destroyed while recording, the alarm restarts it, and a start with a null intent resumes the
 * foreground state. Setup and GPS fixes come from MobileLocusManagerTest.
 */
package com.pririria.mobilelocus;

import static com.pririria.mobilelocus.MobileLocusManagerTest.gps;
import static com.pririria.mobilelocus.MobileLocusManagerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.pririria.mobilelocus.collect.CloudStore;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class MobileLocusServiceTest {
    /**
     * The service's action strings are this prefix plus ACTION_START, ACTION_CHECK or ACTION_STOP.
     */
    static final String PKG = "com.pririria.mobilelocus.";

    Application app;

    @Before
    public void setUp() throws Exception {
        app = MobileLocusManagerTest.begin(true);
    }

    @After
    public void tearDown() {
        // Stops collection before end() shuts down the scheduler, so that the next test does not
        // start with collection still on.
        if (MobileLocusManager.instance != null) {
            MobileLocusManager.instance.stopCollect();
        }
        MobileLocusManagerTest.end();
    }

    ServiceController<MobileLocusService> start() {
        // Creates the service and delivers ACTION_START as start id 1.
        return Robolectric.buildService(MobileLocusService.class, new Intent(PKG + "ACTION_START"))
                .create().startCommand(0, 1);
    }

    @Test
    public void startCollectsUploadsChecksAndStop() throws Exception {
        ServiceController<MobileLocusService> service = start();
        assertTrue(MobileLocusService.isRecording(app));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // a GPS fix while recording is collected into CloudStore, and upload sends it
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(gps(25.0336, 121.5648, 1000));
        // CloudStore.collectInfo index 0 rises once the fix is collected, and index 1 once it is
        // uploaded.
        waitFor(() -> CloudStore.collectInfo(app)[0] == 1);
        MobileLocusManager.upload(app);
        waitFor(() -> CloudStore.collectInfo(app)[1] == 1);
        List<String> sent = ReplacementServer.received("l.service.example/collect");
        assertEquals(1, sent.size());
        JSONObject fix = new JSONObject(sent.get(0)).getJSONObject("data").getJSONArray("locations").getJSONObject(0);
        assertEquals(25.0336, fix.getDouble("lat"), 1e-9);

        // the repeating alarm fires ACTION_CHECK every 10 s
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // After start, the next scheduled alarm is the check alarm.
        ShadowAlarmManager.ScheduledAlarm check = alarms.peekNextScheduledAlarm();
        assertEquals(10000, check.getIntervalMs());
        Intent checkIntent = shadowOf(check.operation).getSavedIntent();
        assertEquals(PKG + "ACTION_CHECK", checkIntent.getAction());
        // Delivers the check as a second start command on the same service instance.
        service.withIntent(checkIntent).startCommand(0, 2);

        service.withIntent(new Intent(PKG + "ACTION_STOP")).startCommand(0, 3);
        assertFalse(MobileLocusService.isRecording(app));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // Stopping cancels the check alarm, and the fix below is no longer collected, so the count
        // stays at 1.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(gps(25.0400, 121.5648, 9000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, CloudStore.collectInfo(app)[0]);
    }

    @Test
    public void killedWhileRecordingIsRestartedByTheAlarm() throws Exception {
        start().destroy();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Destroying the service while still recording leaves exactly one alarm scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Clears earlier starts, so the next started service seen is the alarm's restart.
        shadowOf(app).clearStartedServices();
        alarms.getScheduledAlarms().get(0).operation.send();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(MobileLocusService.class.getName(), restart.getComponent().getClassName());
        // The restart intent names the service class but carries no action.
        assertEquals(null, restart.getAction());

        // recreated by the system as a sticky service, with no intent: recording resumes
        MobileLocusService again = Robolectric.buildService(MobileLocusService.class).create().get();
        // A null intent with recording on must bring the service back to the foreground.
        again.onStartCommand(null, 0, 1);
        assertNotNull(shadowOf(again).getLastForegroundNotification());
    }
}
