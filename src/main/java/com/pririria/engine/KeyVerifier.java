/*
 * Verifies the app key with a server at most once every seven days. checkStatus builds a JSON of
 * the key and package name, runs a request to query/k and reads the code that onSuccess or onError
 * set. Only a success stamps the time in shared preferences, under that JSON plus the package
 * name.
 */
package com.pririria.engine;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

class KeyVerifier extends ServerRequest2 {

    /**
     * Stays -1000 if neither callback runs during run().
     */
    private int resultCode = -1000;

    public KeyVerifier(Context context, String serviceIp) {
        super(context, serviceIp, "query/k");
        send(buildKeyJson(context));
    }

    public static int checkStatus(Context context, String serviceIp) {
        int resultCode = 0;
        String keyJson = buildKeyJson(context);

        String key = keyJson + context.getPackageName(); 
        SharedPreferences sp = context.getSharedPreferences("pririria_v", 0);
        long lastCheckTime = sp.getLong(key, 0);

        // Seven days is 604,800,000 ms, which fits in an int. Inside that window the method
        // returns 0 without a request.
        if (System.currentTimeMillis() - lastCheckTime >= 7 * 24 * 60 * 60 * 1000) {
            if (AppKeys.getAppKey(context) == null) {
                // No app key gives -105, and nothing is stored, so the next call checks again.
                resultCode = -105;
            }
            else {
                KeyVerifier hx = new KeyVerifier(context, serviceIp);
                hx.run();

                resultCode = hx.getResultCode();

                // Error codes are returned unstamped, so the next call retries.
                if (resultCode == 0) {
                    sp.edit().putLong(key, System.currentTimeMillis()).commit();
                }
            }
        }

        return resultCode;
    }

    static String buildKeyJson(Context context) {
        JSONObject json = new JSONObject();
        String s;

        try {
            json.put("key", AppKeys.getAppKey(context));
            json.put("class", context.getPackageName());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        s = json.toString();
        return s;
    }

    public int getResultCode() {
        return resultCode;
    }

    @Override
    protected void onSuccess(JSONObject json) {
        resultCode = 0;
    }

    @Override
    protected void onError(int responseCode) {
        resultCode = responseCode;
    }
}
