/*
 * Checks GCM registration from start to finish under Robolectric. initGCM sends a registration
 * broadcast, the manifest's receiver starts HxGCMIntentService, and that service records the
 * registration id and uploads a "rw_gcm_reg_id" analytics event. A second initGCM registers
 * nothing new but stores the token, and sendToken then uploads it again. The ReplacementServer
 * stub receives the analytics uploads at the REPORT path.
 */
package com.pririria.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilitiesTest {
	/**
	 * The stub-server key under which analytics uploads are recorded.
	 */
	static final String REPORT = "analytics.example/report";

	@Before
	public void setUp() {
		ReplacementServer.start();
		ReplacementServer.clearReceived();
	}

	/** The event of the n-th report upload, once it has arrived. */
	static JSONObject reportedEvent(int n) throws Exception {
		// Waits at most 200 rounds of 50 ms, idling the main looper each time, until more than n
		// uploads have arrived. The next line then requires exactly n + 1, so an extra upload
		// fails the test.
		for (int i = 0; i < 200 && ReplacementServer.received(REPORT).size() <= n; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> reports = ReplacementServer.received(REPORT);
		assertEquals(n + 1, reports.size());
		// Each upload nests its events as data.report[0][0]; only that first event is returned.
		return new JSONObject(reports.get(n)).getJSONObject("data").getJSONArray("report").getJSONArray(0).getJSONObject(0);
	}

	@Test
	public void registrationReachesOnRegisteredAndIsReported() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServerUtilities.initGCM(app, "YOUR_SENDER_ID");
		shadowOf(Looper.getMainLooper()).idle();
		// the registration broadcast went through the manifest's receiver to the app's GCM service
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(HxGCMIntentService.class.getName(), registration.getComponent().getClassName());
		// Runs the service's handler on the captured intent synchronously, since Robolectric does
		// not run started services by itself.
		Robolectric.buildIntentService(HxGCMIntentService.class, registration).create().handleIntent();

		String regId = GCMRegistrar.getRegistrationId(app);
		// Handling the registration must leave a non-empty id that is also marked as registered on
		// the server.
		assertTrue(regId.length() > 0 && GCMRegistrar.isRegisteredOnServer(app));
		JSONObject event = reportedEvent(0);
		assertEquals("rw_gcm_reg_id " + regId, event.getString("name") + " " + event.getString("label"));
		// as written, the token is saved by the next initGCM, which registers nothing new
		assertEquals("", ServerUtilities.getToken(app));
		// Because the app is already registered, this call starts no service (asserted next) and
		// only saves the id as the token.
		ServerUtilities.initGCM(app, "YOUR_SENDER_ID");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(regId, ServerUtilities.getToken(app));
		// sendToken uploads a second event whose label is the saved token.
		ServerUtilities.sendToken(app);
		assertEquals(regId, reportedEvent(1).getString("label"));
	}
}
