/*
 * Response handler for byte bodies. Success and failure payloads carry a byte[] where the parent
 * expects a String, and start and finish messages still go through the parent's dispatch.
 */
package com.pririria.http;

import android.os.Message;

public class BinaryHttpResponseHandler extends AsyncHttpResponseHandler {

	private static String[] imageContentTypes = new String[] {
        "image/jpeg",
        "image/png"
    };
	
    public BinaryHttpResponseHandler() {
        super();
    }

    @SuppressWarnings("unused")
	public void onSuccess(final int statusCode, final byte[] binaryData) {
        onSuccess(binaryData);
    }

    @Override
    protected void dispatchMessage(final Message message) {
        final Object response[];
        switch (message.what) {
        // A success payload is Object[]{Integer status, byte[] body}, and a failure payload is
        // Object[]{Throwable error, byte[] body}.
        case SUCCESS_MESSAGE:
            response = (Object[]) message.obj;
            handleSuccess((Integer) response[0], (byte[]) response[1]);
            break;
        case FAILURE_MESSAGE:
            response = (Object[]) message.obj;
            handleFailure((Throwable) response[0], (byte[]) response[1]);
            break;
        default:
            super.dispatchMessage(message);
            break;
        }
    }

    public void onSuccess(final byte[] binaryData) { }

    @Deprecated
    @SuppressWarnings("unused")
	public void onFailure(final Throwable error, final byte[] binaryData) {
        // Skips the parent's onFailure(Throwable, String) and goes straight to
        // onFailure(Throwable).
        onFailure(error);
    }

    protected void handleSuccess(final int statusCode, final byte[] responseBody) {
    	onSuccess(statusCode, responseBody);
    }

    protected void handleFailure(final Throwable error, final byte[] binaryData) {
        onFailure(error, binaryData);
    }

}
