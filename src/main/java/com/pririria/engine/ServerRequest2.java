package com.pririria.engine;

import android.content.Context;

import com.pririria.net.HxRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON request to http://host/path. send only stores the body, because subclasses call it from
 * their constructors; run() posts it as the form field "data" and then calls onSuccess with the
 * reply object, or onError with the HTTP or HxRequest error code.
 */
public abstract class ServerRequest2 extends HxRequest {

    public ServerRequest2(Context context, String host, String path) {
        super("http://" + host + "/" + path);
        setContext(context);
    }

    protected void send(String json) {
        setPostParameter("data", json);
    }

    @Override
    protected void processContent(int errorCode, String responseStr) {
        if (errorCode == 200 && responseStr != null) {
            try {
                onSuccess(new JSONObject(responseStr));
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        onError(errorCode);
    }

    protected abstract void onSuccess(JSONObject json);

    protected abstract void onError(int errorCode);
}
