/*
 * Checks the Apache-HttpClient based AbstractHttpTask and its RetryHandler against the
 * ReplacementServer stub. One test posts and gets through custom, text and binary handlers, then
 * drives 403, 404 and connection-refused failures into the task's error text. The other test calls
 * RetryHandler.retryRequest directly with hand-built contexts to show which exceptions, attempt
 * counts and methods are retried. Callbacks are delivered on the main looper, so each request
 * batch is followed by idle().
 */
package com.pririria.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
	static final String IMAGES = "http://edm-testbed.example/edm/images/";

	/**
	 * Formats a failure as the HTTP status for an HttpResponseException, or else the exception's
	 * simple class name, followed by the response body. For example, a 403 with body {"err":403}
	 * gives "403 {"err":403}", which is what textHandler then stores in responseText.
	 */
	static class Task extends AbstractHttpTask {
		@Override
		public String buildErrorText(Throwable error, String response) {
			String kind = (error instanceof HttpResponseException)
					? String.valueOf(((HttpResponseException) error).getStatusCode()) : error.getClass().getSimpleName();
			return kind + " " + response;
		}
	}

	@Before
	public void setUp() {
		ReplacementServer.start();
		ReplacementServer.clearReceived();
	}

	@Test
	public void textAndBinaryResultsAndFailuresReachTheTask() throws Exception {
		final List<String> calls = new ArrayList<String>();
		Task task = new Task();
		List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("appkey", "k"),
				new BasicNameValuePair("deviceid", "d"), new BasicNameValuePair("data", "{\"report\":[[]]}"));
		// A handler that records its callbacks in order, to show that onStart, onSuccess and
		// onFinish each come once and in that sequence.
		task.post("http://analytics.example/report", form, new AsyncHttpResponseHandler() {
			@Override public void onStart() { calls.add("start"); }
			@Override public void onSuccess(int status, String content) { calls.add(status + " " + content); }
			@Override public void onFinish() { calls.add("finish"); }
		});
		// textHandler stores the body, or the buildErrorText result, in task.responseText;
		// binaryHandler stores the bytes in task.responseBytes.
		task.post("http://analytics.example/report", form, task.textHandler);
		task.get(IMAGES + "xinyi-wifi.png", task.binaryHandler);
		idle();
		assertEquals(Arrays.asList("start", "200 {\"err\":0}", "finish"), calls);
		assertEquals("{\"err\":0}", task.responseText);
		// 0x89 is the first byte of the PNG signature, so the binary handler got the raw image
		// bytes.
		assertEquals((byte) 0x89, task.responseBytes[0]);
		// The form's data field reaches the server as JSON: its report array holds the one empty
		// batch.
		assertEquals(1, new JSONObject(ReplacementServer.received("analytics.example/report").get(0))
				.getJSONObject("data").getJSONArray("report").length());

		// The stub refuses this path with 403, so responseText takes the error form "403 body".
		task.post("http://l.service.example/query/k", form, task.textHandler);
		idle();
		assertEquals("403 {\"err\":403}", task.responseText);
		task.get(IMAGES + "none.png", task.binaryHandler);
		idle();
		assertEquals("404 {\"err\":404}", task.responseText);
		// nothing listens on port 1: the POST fails once, without retries
		task.post("http://poi.example:1/", form, task.textHandler);
		idle();
		assertEquals("ConnectException null", task.responseText);
	}

	@Test
	public void retryHandlerRetriesOnlyRepeatableCasesOfGet() {
		// From the assertions below, attempts up to 3 are retried and a 4th is refused, whatever
		// the exception. InterruptedIOException and non-GET requests are never retried here.
		RetryHandler retry = new RetryHandler(3);
		assertTrue(retry.retryRequest(new NoHttpResponseException("x"), 1, context(new HttpGet(IMAGES))));
		assertTrue(retry.retryRequest(new java.net.ConnectException(), 3, context(new HttpGet(IMAGES))));
		assertTrue(retry.retryRequest(new java.io.IOException(), 1, context(new HttpGet(IMAGES))));
		assertFalse(retry.retryRequest(new SocketException(), 4, context(new HttpGet(IMAGES))));
		assertFalse(retry.retryRequest(new InterruptedIOException(), 1, context(new HttpGet(IMAGES))));
		assertFalse(retry.retryRequest(new NoHttpResponseException("x"), 1, context(new HttpPost(IMAGES))));
	}

	/**
	 * Builds the context that retryRequest reads: the request itself and a flag saying it was
	 * already sent, which is the case where only repeatable requests such as GET may be retried.
	 */
	private static HttpContext context(HttpUriRequest request) {
		HttpContext context = new BasicHttpContext();
		context.setAttribute(ExecutionContext.HTTP_REQUEST, request);
		context.setAttribute(ExecutionContext.HTTP_REQ_SENT, Boolean.TRUE);
		return context;
	}

	/**
	 * Delivers the handler callbacks that the tasks posted to the main looper.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
