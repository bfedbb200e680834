/*
 * Checks that HxRemoteLogger buffers logged messages and uploads them in batches of at most 50,
 * once each, through its scheduler. A blocking task holds the scheduler so that two upload calls
 * meet while the first is still queued, showing that the second is dropped rather than queued.
 * After the batches arrive, a later message is uploaded alone, so earlier records are not sent
 * again.
 */
package com.pririria.log;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class HxRemoteLoggerTest {
	static final String PATH = "log.example/log/report";

	@Before
	public void setUp() {
		ReplacementServer.start();
		ReplacementServer.clearReceived();
	}

	@Test
	public void uploadsBatchesOf50OnceEachAndDropsASecondStart() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		HxRemoteLogger logger = HxRemoteLogger.getInstance();
		// 120 messages split into batches of 50, 50 and 20.
		for (int i = 0; i < 120; i++) {
			logger.log(c, "t", "m" + i);
		}
		// hold the scheduler so the first upload is still queued when the second comes
		final CountDownLatch held = new CountDownLatch(1), gate = new CountDownLatch(1);
		logger.scheduler.execute(new Runnable() {
			@Override
			public void run() {
				held.countDown();
				try {
					gate.await();
				} catch (InterruptedException e) {
				}
			}
		});
		// Waits until the blocker is running, so the scheduler is busy and the next upload stays
		// queued.
		held.await();
		logger.upload(c, "k1");
		logger.upload(c, "k2");
		// Only one upload task is queued: the "k2" call was dropped while "k1" was pending.
		assertEquals(1, ((ScheduledThreadPoolExecutor) logger.scheduler).getQueue().size());
		gate.countDown();

		List<String> got = waitFor(3);
		int[] sizes = { 50, 50, 20 };
		for (int i = 0; i < 3; i++) {
			JSONObject post = new JSONObject(got.get(i));
			// All three batches carry the key of the upload that ran, "k1".
			assertEquals("k1", post.getString("apikey"));
			JSONArray records = post.getJSONObject("data").getJSONArray("report");
			assertEquals(sizes[i], records.length());
			// Batch i starts at message 50 × i: m0, m50, m100.
			assertEquals("m" + (50 * i), records.getJSONObject(0).getString("msg"));
		}

		logger.log(c, "t", "late");
		// Only the one record logged after the last upload is sent, under the new key.
		logger.upload(c, "k3");
		got = waitFor(4);
		assertEquals(4, got.size());
		JSONArray records = new JSONObject(got.get(3)).getJSONObject("data").getJSONArray("report");
		assertEquals(1, records.length());
		assertEquals("late", records.getJSONObject(0).getString("msg"));
	}

	/**
	 * Polls real time only, at most 200 × 50 ms, without idling the looper; uploads run on the
	 * logger's own scheduler thread.
	 */
	static List<String> waitFor(int n) throws InterruptedException {
		for (int i = 0; i < 200 && ReplacementServer.received(PATH).size() < n; i++) {
			Thread.sleep(50);
		}
		return ReplacementServer.received(PATH);
	}
}
