/*
 * Tests HxRequest and HxSyncHttpRequest against the ReplacementServer stub and one local
 * HttpServer. run() works synchronously, and it sets an error code equal to the HTTP status or a
 * negative code for a network failure. The result is null when the request fails. Cached byte
 * requests are served again from external-storage files until removeCacheOverTimeout deletes files
 * older than its limit. The last test uses a bare server reply to check that a body without
 * Content-Type is kept and that stored cookies survive a reply without cookies.
 */
package com.pririria.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class HxRequestTest {
	static final String IMAGE = "http://edm-testbed.example/edm/images/xinyi-wifi.png";

	@Before
	public void setUp() {
		ReplacementServer.start();
		ReplacementServer.clearReceived();
	}

	@Test
	public void postAndGetGiveResultsAndErrorCodes() throws Exception {
		HxRequest post = new HxRequest("http://poi.example/poi/nearby/");
		// The setters return the request, so they chain; the next comment gives the key and
		// null-value rules.
		post.setPostParameter("LAT", "25.04").setPostParameter("lon", "121.56").setPostParameter("mac", null);
		final int[] heard = { 0 };
		post.setListener(new RequestListener() {
			@Override
			public void processContent(int errorCode, String result) {
				heard[0] = errorCode;
			}
		});
		// run() finishes the request on this thread before returning, and then calls the listener
		// with the status.
		post.run();
		assertEquals(200, post.getErrorCode());
		assertEquals(200, heard[0]);
		assertEquals(0, new JSONObject(post.getResult()).getInt("err"));
		// keys lower-cased, null values dropped
		JSONObject sent = new JSONObject(ReplacementServer.received("poi.example/poi/nearby/").get(0));
		assertEquals(25.04, sent.getDouble("lat"), 1e-9);
		assertTrue(!sent.has("mac") && !sent.has("LAT"));

		HxRequest get = new HxRequest("http://edm-testbed.example/edm/pages/301.html");
		get.setPostParameter("q", "7");
		get.setMethod(HxRequest.METHOD_GET);
		get.run();
		assertEquals(200, get.getErrorCode());
		assertTrue(get.getResult().contains("<html"));
		// With METHOD_GET, the parameters still reach the server; the stub records them in the
		// same JSON form.
		assertEquals(7, new JSONObject(ReplacementServer.received("edm-testbed.example/edm/pages/301.html").get(0)).getInt("q"));

		HxRequest refused = new HxRequest("http://l.service.example/query/k").setPostParameter("data", "{}");
		refused.run();
		// On an HTTP failure, the error code is the status, hasError() is true and no result is
		// kept.
		assertEquals(403, refused.getErrorCode());
		assertTrue(refused.hasError());
		assertNull(refused.getResult());

		HxRequest unknownHost = new HxRequest("http://nowhere.invalid/x");
		unknownHost.run();
		// A host that cannot be resolved gives error code -2 rather than an HTTP status.
		assertEquals(-2, unknownHost.getErrorCode());
	}

	@Test
	public void cacheAnswersRepeatsUntilRemovedAsExpired() {
		// The cache lives on external storage, so it must be reported as mounted before
		// initCacheSpace.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HxRequest.initCacheSpace(RuntimeEnvironment.getApplication());
		byte[] first = fetchCached();
		assertEquals((byte) 0x89, first[0]);
		assertArrayEquals(first, fetchCached());
		// With a 1 h limit, files just written stay, so all three fetches cost a single server
		// request.
		HxRequest.removeCacheOverTimeout(60 * 60 * 1000L);
		fetchCached();
		assertEquals(1, ReplacementServer.received("edm-testbed.example/edm/images/xinyi-wifi.png").size());

		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.pririria.app.WifiMap/cache");
		for (File f : dir.listFiles()) {
			// Ages every cached file by 2 h, past the 1 h limit, so the next removal deletes them
			// and the fetch goes back to the server.
			f.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
		}
		HxRequest.removeCacheOverTimeout(60 * 60 * 1000L);
		assertArrayEquals(first, fetchCached());
		assertEquals(2, ReplacementServer.received("edm-testbed.example/edm/images/xinyi-wifi.png").size());
	}

	/**
	 * A cached request that returns raw bytes instead of text.
	 */
	private static byte[] fetchCached() {
		HxRequest req = new HxRequest(IMAGE);
		req.setUseCache();
		req.setRetByteArray();
		req.run();
		return req.getResultByteArray();
	}

	@Test
	public void syncPostGivesBodyOrNull() throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("unique_str", "device-1"));
		// hxHttpPost returns the body text on success, and null on the 403 below.
		JSONObject reply = new JSONObject(HxSyncHttpRequest.hxHttpPost("http://signup.example/promemgr/pid", params));
		assertEquals(0, reply.getInt("err"));
		assertTrue(reply.getString("pid").length() > 0);
		assertNull(HxSyncHttpRequest.hxHttpPost("http://l.service.example/query/k", params));
	}

	@Test
	public void aReplyWithoutContentTypeOrCookiesKeepsItsBodyAndTheStoredCookies() throws Exception {
		// Binds to port 0 for a free port; its reply sets no Content-Type and no Set-Cookie
		// header.
		HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
		plain.createContext("/", ex -> {
			byte[] body = "{\"err\":0}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		plain.start();
		try {
			HxRequest req = new HxRequest("http://localhost:" + plain.getAddress().getPort() + "/");
			List<String> cookies = Arrays.asList("session=1; Path=/");
			req.setIsUseCookie(true);
			req.setCookies(cookies);
			req.run();
			assertEquals(200, req.getErrorCode());
			assertEquals("{\"err\":0}", req.getResult());
			// A reply with no cookies leaves the cookies set before run() unchanged.
			assertEquals(cookies, req.getCookies());
		} finally {
			plain.stop(0);
		}
	}
}
