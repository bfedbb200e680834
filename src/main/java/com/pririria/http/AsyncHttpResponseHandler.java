/*
 * Turns the start, finish, success and failure events of an HTTP call into callbacks. Events
 * arrive as Message objects. sendMessage routes them through a ResponseMessageHandler on the
 * creating thread's Looper, and dispatchMessage unpacks the payload and calls the matching handle
 * method. The onSuccess and onFailure overloads pass calls down from the most detailed form to the
 * simplest, so a subclass overrides only the level it needs.
 */
package com.pririria.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.apache.http.Header;

public class AsyncHttpResponseHandler {
	protected static final int SUCCESS_MESSAGE = 0;
    protected static final int FAILURE_MESSAGE = 1;
    protected static final int FINISH_MESSAGE = 2;
    protected static final int START_MESSAGE = 3;

    private Handler handler;

    /**
     * If the handler is built on a thread without a Looper, handler stays null and callbacks run
     * on whichever thread calls sendMessage.
     */
    public AsyncHttpResponseHandler() {
        // Set up a handler to post events back to the correct thread if possible
        if (Looper.myLooper() != null) {
            handler = new ResponseMessageHandler(this);
        }
    }

    public void onStart() {
    }

    public void onFinish() {
    }

    /**
     * Drops the status code and passes only the body on to onSuccess(String).
     */
    public void onSuccess(final int statusCode, final String content) {
        onSuccess(content);
    }

    public void onSuccess(final int statusCode, final Header[] headers, final String content) {
        onSuccess(statusCode, content);
    }

    public void onSuccess(final String content) {
    }

    @Deprecated
    public void onFailure(final Throwable error) {

    }

    public void onFailure(final Throwable error, final String content) {
        onFailure(error);
    }

    protected void dispatchMessage(final Message message) {
        // A success payload is Object[]{Integer status, Header[] headers, String body}, and a
        // failure payload is Object[]{Throwable error, String body}. Senders must keep this order,
        // or the casts below fail.
        final Object response[];
        // Any message code other than the four constants is ignored.
        switch (message.what) {
	        case START_MESSAGE:
	            onStart();
	            break;
	        case FINISH_MESSAGE:
	            onFinish();
	            break;
	        case SUCCESS_MESSAGE:
	            response = (Object[]) message.obj;
	            handleSuccess((Integer) response[0], (Header[]) response[1],
	            		(String) response[2]);
	            break;
	        case FAILURE_MESSAGE:
	            response = (Object[]) message.obj;
	            handleFailure((Throwable) response[0], (String) response[1]);
	            break;
        }
    }

    /**
     * Hands a message to dispatchMessage on the creating thread's Looper, or at once when that
     * thread had none.
     */
    void sendMessage(final int what, final Object obj) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, obj));
        } else {
            dispatchMessage(Message.obtain(null, what, obj));
        }
    }

    protected void handleSuccess(final int statusCode, final Header[] headers, final String responseText) {
    	onSuccess(statusCode, headers, responseText);
    }

    protected void handleFailure(final Throwable error, final String content) {
        onFailure(error, content);
    }
}
