package com.pririria.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Sends a GET or a form POST on the calling thread and reports start, success or failure, and
 * finish to the given handler. A BinaryHttpResponseHandler gets the body as bytes, any other
 * handler as text. A status of 300 or more is a failure carrying an HttpResponseException.
 */
public abstract class HttpTask {
	private static final int MAX_RETRIES = 3;

	private final DefaultHttpClient client = new DefaultHttpClient();

	protected HttpTask() {
		client.setHttpRequestRetryHandler(new RetryHandler(MAX_RETRIES));
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) {
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
			}
		});
		client.addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(HttpResponse response, HttpContext context) {
				HttpEntity entity = response.getEntity();
				Header encoding = (entity != null) ? entity.getContentEncoding() : null;
				if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
					response.setEntity(new GzipHttpEntity(entity));
				}
			}
		});
	}

	protected void get(String url, AsyncHttpResponseHandler handler) {
		send(new HttpGet(url), handler);
	}

	protected void post(String url, List<NameValuePair> params, AsyncHttpResponseHandler handler) {
		HttpPost request = new HttpPost(url);
		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		send(request, handler);
	}

	private void send(HttpUriRequest request, AsyncHttpResponseHandler handler) {
		final boolean binary = handler instanceof BinaryHttpResponseHandler;
		handler.sendMessage(AsyncHttpResponseHandler.START_MESSAGE, null);
		try {
			// RetryHandler reads the method from the context; a failed connect comes before
			// HttpClient puts the request there itself.
			HttpContext context = new BasicHttpContext();
			context.setAttribute(ExecutionContext.HTTP_REQUEST, request);
			HttpResponse response = client.execute(request, context);
			StatusLine status = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			Object body = null;
			if (entity != null) {
				body = binary ? EntityUtils.toByteArray(entity) : EntityUtils.toString(entity, "UTF-8");
			}
			if (status.getStatusCode() >= 300) {
				Throwable error = new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
				handler.sendMessage(AsyncHttpResponseHandler.FAILURE_MESSAGE, new Object[] { error, body });
			} else if (binary) {
				handler.sendMessage(AsyncHttpResponseHandler.SUCCESS_MESSAGE,
						new Object[] { Integer.valueOf(status.getStatusCode()), body });
			} else {
				handler.sendMessage(AsyncHttpResponseHandler.SUCCESS_MESSAGE,
						new Object[] { Integer.valueOf(status.getStatusCode()), response.getAllHeaders(), body });
			}
		} catch (IOException e) {
			// No body: a binary handler must get null here, not text.
			handler.sendMessage(AsyncHttpResponseHandler.FAILURE_MESSAGE, new Object[] { e, null });
		}
		handler.sendMessage(AsyncHttpResponseHandler.FINISH_MESSAGE, null);
	}
}
