package com.pririria.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

	@Before
	public void setUp() {
		ReplacementServer.start();
		ReplacementServer.clearReceived();
	}

	@Test
	public void pagesAndClicksAreUploadedOnceInEitherForm() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).get();
		AnalyticsTracker t = AnalyticsTracker.getInstance();
		// the tracker outlives a test; an upload left queued by an earlier test would hold this flag
		t.uploading.set(false);
		t.startTrackPage(a, "map");
		t.trackEvent(a, "tap", "wifi");
		t.stopTrackPage(a, "map");
		t.upload(a);
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject sent = new JSONObject(waitFor("analytics.example/report").get(0));
		assertEquals("YOUR_ANA_APPKEY", sent.getString("appkey"));
		JSONArray events = sent.getJSONObject("data").getJSONArray("report").getJSONArray(0);
		assertEquals(2, events.length());
		JSONObject click = events.getJSONObject(0), page = events.getJSONObject(1);
		assertEquals("tap click map wifi", click.getString("name") + " " + click.getString("type") + " "
				+ click.getString("page") + " " + click.getString("label"));
		assertEquals("map page", page.getString("name") + " " + page.getString("type"));
		assertTrue(page.getLong("start") <= page.getLong("end") && page.getLong("end") <= System.currentTimeMillis() / 1000);

		t.trackEvent(a, "share");
		t.uploadICare(a, "http://analytics.example/icare", "v1");
		shadowOf(Looper.getMainLooper()).idle();
		events = new JSONObject(waitFor("analytics.example/icare/v1").get(0)).getJSONObject("data")
				.getJSONArray("report").getJSONArray(0);
		assertEquals(1, events.length());
		assertEquals("share", events.getJSONObject(0).getString("event_name"));
		assertEquals("YOUR_ANA_APPKEY", events.getJSONObject(0).getString("app_key"));
		assertEquals(1, ReplacementServer.received("analytics.example/report").size());
	}

	static List<String> waitFor(String path) throws InterruptedException {
		for (int i = 0; i < 200 && ReplacementServer.received(path).isEmpty(); i++) {
			Thread.sleep(50);
		}
		return ReplacementServer.received(path);
	}
}
