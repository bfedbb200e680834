/*
 * Posts event JSON to one configured endpoint, with the app ID and app key as headers. sendEvents
 * either posts events one at a time or posts up to 50 as one list, and returns how many were
 * accepted. That count lets callers drop exactly that many records from the front of their queue.
 * sendMessage wraps postData and turns any thrown error, including a non-2xx response, into false.
 */
package com.brivelor.cloud.collector;

import android.text.TextUtils;

import com.brivelor.cloud.util.Utils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Cloud {

    /**
     * Content types for a single event body and a list body.
     */
    interface ContentType {
        String EVENT = "application/vnd.kii.Event+json";
        String EVENT_LIST = "application/vnd.kii.EventRecordList+json";
    }

    private final String mAppID;
    private final String mAppKey;
    private final String mEndPoint;


    private static final String X_KII_APPID = "x-kii-appid";
    private static final String X_KII_APPKEY = "x-kii-appkey";
    private static final String UNVERIFIED_PREFIX = "_unverified";

    /**
     * The constructor always overwrites this default.
     */
    private boolean mSendByBatch = true;

    Cloud(String appID, String appKey, String serverURL, boolean sendByBatch) {
        mAppID = appID;
        mAppKey = appKey;
        mSendByBatch = sendByBatch;
        mEndPoint = serverURL;
    }

    /**
     * イベントデータ(JSON)の配列をサーバに送信する。
     *
     * @param events イベントデータの配列
     * @return 送信成功件数
     */
    int sendEvents(JSONArray events) {
        // JSONArray の配下の JSONObject は全て同じeventTypeが入っている想定
        String eventType = null;
        try {
            // Only the first event's type is checked, and a type starting with "_unverified"
            // routes the whole array to the unverified endpoint. An empty array or missing "_type"
            // throws here; the exception is logged and the normal endpoint is used.
            String type = events.getJSONObject(0).getString("_type");
            if (type.startsWith(UNVERIFIED_PREFIX)) {
                eventType = UNVERIFIED_PREFIX;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int ct = 0;
        // One-by-one mode sends indexes 0 to 50 and then returns 51, so 60 events give 51. If
        // event 3 fails, the result is 3, the count of earlier successes.
        if (!mSendByBatch) {
            // 1件づつ送信
            for (; ct < events.length(); ) {
                if (ct > 50L) {
                    return ct;
                }
                try {
                    JSONObject event = events.getJSONObject(ct);
                    event.put("_uploadedAt", System.currentTimeMillis());
                    boolean result = sendMessage(ContentType.EVENT, event.toString(), eventType);
                    if (!result) {
                        return ct;
                    }
                } catch (JSONException e) {
                    // An event that cannot be read or stamped is logged and still counted, so the
                    // caller's count moves past it.
                    Utils.logError("sendByBatch JSONException:" + e.getMessage(), e);
                }
                ct++;
            }
            ct = events.length();
        } else {
            // バッチ送信
            JSONArray sendingArray = new JSONArray();
            // Batch mode takes at most the first 50 events; unreadable ones are skipped without a
            // count.
            for (int i = 0; i < 50L && i < events.length(); i++) {
                try {
                    JSONObject event = events.getJSONObject(i);
                    event.put("_uploadedAt", System.currentTimeMillis());
                    sendingArray.put(event);
                } catch (JSONException e) { // ignore
                }
            }
            if (sendingArray.length() != 0) {
                // The list is accepted or rejected as a whole: the result is either the list
                // length or 0.
                boolean result = sendMessage(ContentType.EVENT_LIST, sendingArray.toString(), eventType);
                if (result) {
                    ct = sendingArray.length();
                }
            }
        }
        return ct;
    }

    /**
     * メッセージを送信する。
     *
     * @param contentType Content-Type
     * @param message     内容
     * @param eventType   イベントタイプ。_unverified 始まり通常と異なるURL宛に送信
     * @return 成功:true 失敗:false
     */
    private boolean sendMessage(String contentType, String message, String eventType) {
        // Catches Throwable, so network errors, runtime errors and non-2xx responses all come back
        // as false with an error log.
        long timeStamp = System.currentTimeMillis();
        try {
            postData(message, contentType, eventType);
            Utils.logDebug("sendMessage(size:" + message.length() + ") in " + (System
                    .currentTimeMillis() - timeStamp) + "ms");
            return true;

        } catch (Throwable e) {
            Utils.logError("sendMessage exception:" + e.getClass().toString() + "; " + e
                    .getMessage(), e);
            return false;
        }
    }

    private void postData(String message, String contentType, String eventType) throws
            IOException {
        // A new client is built for every post.
        HttpClient client = new DefaultHttpClient();

        String endPoint = mEndPoint;
        if (!TextUtils.isEmpty(eventType) && eventType.equals(UNVERIFIED_PREFIX)) {
            // The regex matches "/events" only at the end of the URL, so ".../apps/x/events"
            // becomes ".../apps/x/unverified-events"; other URLs stay unchanged.
            endPoint = endPoint.replaceAll("/events$", "/unverified-events");
        }

        Utils.logDebug(endPoint);
        final HttpPost post = new HttpPost(endPoint);

        post.setHeader(X_KII_APPKEY, mAppKey);
        post.setHeader(X_KII_APPID, mAppID);

        StringEntity se = new StringEntity(message, HTTP.UTF_8);
        se.setContentType(contentType);
        post.setEntity(se);

        for (Header header : post.getAllHeaders()) {
            // the app key is not written to the log
            String value = X_KII_APPKEY.equalsIgnoreCase(header.getName()) ? "***" : header.getValue();
            Utils.logDebug("header: [" + header.getName() + "]: [" + value + "]");
        }

        final HttpResponse response = client.execute(post);
        final StatusLine status = response.getStatusLine();
        // Only 2xx codes count as success. Any other code logs the request and response body and
        // then throws, which sendMessage reports as false.
        if (status.getStatusCode() >= 200 && status.getStatusCode() < 300) {
            Utils.logDebug("HTTP POST OK with Status Code: " + status.getStatusCode());
            Utils.logDebug("URL: " + post.getURI().toString());
            Utils.logDebug("Body: " + message);
        } else {
            Utils.logDebug("HTTP POST has failed with Status Code:" + status.getStatusCode());
            Utils.logDebug("Method: " + post.getMethod());
            Utils.logDebug("URL: " + post.getURI().toString());
            Utils.logDebug("Body: " + message);
            Utils.logDebug("Status Code: " + status.getStatusCode());
            Utils.logDebug("Status Line: " + status.getReasonPhrase());
            Utils.logDebug("Content: " + EntityUtils.toString(response.getEntity()));
            throw new ClientProtocolException("Invalid HttpResponse(" + status.getStatusCode()
                    + "):" + status.getReasonPhrase());
        }
    }
}
