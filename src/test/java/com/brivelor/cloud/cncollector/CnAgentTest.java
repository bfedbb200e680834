package com.brivelor.cloud.cncollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.brivelor.cloud.collector.Agent;
import com.brivelor.cloud.collector.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class CnAgentTest {

	@Before
	public void setUp() {
		ReplacementServer.start();
		ReplacementServer.clearReceived();
	}

	/** The uploaded events of the type, once count of them have arrived. */
	static List<JSONObject> events(String type, int count) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < 200 && found.size() < count; i++) {
			Thread.sleep(50);
			found.clear();
			for (String body : ReplacementServer.received("collector.example/events")) {
				JSONArray batch = new JSONArray(body);
				for (int j = 0; j < batch.length(); j++) {
					if (type.equals(batch.getJSONObject(j).getString("_type"))) found.add(batch.getJSONObject(j));
				}
			}
		}
		return found;
	}

	static void broadcast(Application app, String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sendsDeviceProfileOnceAndEachScreenSessionOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the usage log was last written two hours ago, so its upload is due
		File usage = Storage.getUsageLog(app);
		usage.createNewFile();
		usage.setLastModified(System.currentTimeMillis() - 2 * 3600000L);

		CnAgent.register(app); // as WifiMapActivity.onCreate does
		JSONObject device = events("dev_profile", 1).get(0);
		assertEquals("com.pririria.app.WifiMap 1.0 1", device.getString("app_pkg") + " " + device.getString("app_ver")
				+ " " + device.getInt("app_version_code"));

		long before = System.currentTimeMillis();
		broadcast(app, Intent.ACTION_USER_PRESENT);
		broadcast(app, Intent.ACTION_SCREEN_OFF);
		List<JSONObject> sessions = events("user_profile", 1);
		assertEquals(1, sessions.size());
		JSONObject session = sessions.get(0);
		assertTrue(before <= session.getLong("start") && session.getLong("start") <= session.getLong("end"));
		assertEquals(1, events("dev_profile", 1).size());
		assertEquals(0, Storage.readLines(usage).size());
	}

	@Test
	public void usageLinesStayUntilTheServerAcceptsThem() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File usage = Storage.getUsageLog(app);
		for (int i = 0; i < 60; i++) {
			Storage.writeLine(usage, "[" + i + "000," + i + "500]");
		}
		usage.setLastModified(System.currentTimeMillis() - 2 * 3600000L);

		// the upload fails: every line stays
		Context other = new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				return this;
			}
		};
		Agent.getInstance().start(other, new Agent.Setting().put("usage_info", 3600000L), "id", "key",
				"http://collector.example/missing", new CnUserProfileCollector());
		for (int i = 0; i < 200 && usage.lastModified() < System.currentTimeMillis() - 3600000L; i++) {
			Thread.sleep(50);
		}
		assertEquals(60, Storage.readLines(usage).size());

		// a batch takes 50 events: the other 10 lines wait for the next upload
		usage.setLastModified(System.currentTimeMillis() - 2 * 3600000L);
		CnAgent.register(app);
		assertEquals(50, events("user_profile", 50).size());
		for (int i = 0; i < 200 && Storage.readLines(usage).size() == 60; i++) {
			Thread.sleep(50);
		}
		assertEquals("[50000,50500]", Storage.readLines(usage).get(0));
		assertEquals(10, Storage.readLines(usage).size());
	}
}
