/*
 * Checks that a PoiNearbyRequest cancelled before its reply is processed reports nothing, and that
 * a later run still delivers exactly one onSucceed with the server's list.
 */
package com.pririria.app.WifiMap.api;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PoiNearbyRequestTest {

	@Test
	public void aCancelledRunIsSilentAndRunningAgainReports() {
		ReplacementServer.start();
		final List<Object> reports = new ArrayList<Object>();
		PoiNearbyRequest request = new PoiNearbyRequest(null, null, "500", "25.0340", "121.5640");
		// One list collects both success lists and error codes, so any report of either kind shows
		// up.
		request.setListener(new PoiNearbyRequest.PoiNearbyRequestListener() {
			@Override
			public void onSucceed(List<PoiNearbyRequest.Ret> ret) {
				reports.add(ret);
			}

			@Override
			public void onError(int errorCode) {
				reports.add(errorCode);
			}
		});
		request.cancel();
		// the reply reaching a run that was cancelled meanwhile
		request.processContent(200, "{\"err\":0,\"poi_json\":[]}");
		assertTrue(reports.isEmpty());

		// The size check follows at once, so run must report before it returns.
		request.run();
		assertEquals(1, reports.size());
		assertEquals("CafeNova", ((List<PoiNearbyRequest.Ret>) reports.get(0)).get(0).ssid);
	}
}
