/*
 * Decides for Apache HttpClient whether a failed request is tried again. Exceptions in the retry
 * set lead to a retry, those in the no-retry set never do, and any other exception is also
 * retried. No retry happens past maxRetries or for a POST request. Before allowing a retry it
 * sleeps 1.5 seconds on the calling thread; when it refuses, it prints the stack trace.
 */
package com.pririria.http;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

class RetryHandler implements HttpRequestRetryHandler {
	private static HashSet<Class<?>> retryExceptions = new HashSet<Class<?>>();
	private static HashSet<Class<?>> noRetryExceptions = new HashSet<Class<?>>();

	static {
		// exceptions after which the request is retried
		retryExceptions.add(NoHttpResponseException.class);
		retryExceptions.add(UnknownHostException.class);
		retryExceptions.add(SocketException.class);

		// exceptions after which the request is never retried
		noRetryExceptions.add(SSLException.class);
		noRetryExceptions.add(InterruptedIOException.class);
	}

	private final int maxRetries;

	public RetryHandler(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	/**
	 * Uses isInstance, so subclasses match as well; for example, a SocketTimeoutException matches
	 * InterruptedIOException.
	 */
	protected boolean matchesAny(HashSet<Class<?>> list, Throwable exception) {
		Class<?> cls;
		for (Iterator<Class<?>> e = list.iterator(); e.hasNext();) {
			cls = e.next();
			if (cls.isInstance(exception))
				return true;
		}
		return false;
	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount,
			HttpContext context) {
		boolean shouldRetry = false;
		boolean requestSentOnce = false;
		Boolean b = (Boolean) context
				.getAttribute(ExecutionContext.HTTP_REQ_SENT);
		requestSentOnce = (b != null && b.booleanValue());
		// executionCount is the number of attempts made so far. With maxRetries 3, failures one to
		// three may be retried and the fourth is not, so there are at most four attempts.
		if(executionCount>maxRetries){
			shouldRetry = false;
		}else if(matchesAny(noRetryExceptions, exception)){
			shouldRetry = false;
		}else if(matchesAny(retryExceptions, exception)){
			shouldRetry = true;
		}else{
			if(!requestSentOnce)shouldRetry = true;
			else shouldRetry = true;
		}
		
		if(shouldRetry){
			String requestType =  ((HttpUriRequest)context.getAttribute(ExecutionContext.HTTP_REQUEST)).getMethod();
			// POST requests are never retried
			boolean isPost = requestType.equals("POST");
			// Applied last, so even a retryable exception on a POST is not retried.
			shouldRetry = !isPost;
		}
		if (shouldRetry) {
			// Blocks the executing thread for 1500 ms before HttpClient makes its next attempt.
			SystemClock.sleep(1500);
		} else {
			exception.printStackTrace();
		}
		return shouldRetry;
	}
}
