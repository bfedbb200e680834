/*
 * Android Handler that passes each message it receives on its Looper thread back to the owning
 * response handler's dispatchMessage.
 */
package com.pririria.http;

import android.os.Handler;
import android.os.Message;

class ResponseMessageHandler extends Handler {
    final AsyncHttpResponseHandler responseHandler;

    ResponseMessageHandler(final AsyncHttpResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    @Override
    public void handleMessage(final Message msg) {
        responseHandler.dispatchMessage(msg);
    }
}
