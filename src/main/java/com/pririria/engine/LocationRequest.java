/*
 * Base for location lookups: the constructor posts the MACs as {"m":[...]} to tool/m with a
 * 30-second connect timeout. Subclasses get onLocated with the reply's m, n and l, or onFailure on
 * an HTTP error or an incomplete reply.
 */
package com.pririria.engine;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class LocationRequest extends ServerRequest2 {

    public LocationRequest(Context context, Wifiinfo[] wifis) {
        super(context, "l.locator.example", "tool/m");

        setConnectTimeout(30000);

        JSONObject json = new JSONObject();
        try {
            JSONArray jsonM = new JSONArray();
            for (Wifiinfo wifi : wifis) {
                jsonM.put(wifi.getMac());
            }
            json.put("m", jsonM);

            // Sending sits inside the try, so if building the JSON throws, nothing is sent and no
            // callback runs.
            send(json.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    abstract void onLocated(int groupM, int groupN, int groupL);
    abstract void onFailure();
    
    @Override
    protected void onSuccess(JSONObject json) {
        // A reply missing m, n or l counts as a failure.
        try {
            onLocated(
                    json.getInt("m"),
                    json.getInt("n"),
                    json.getInt("l"));
        }
        catch (JSONException e) {
            onFailure();
        }
    }

    @Override
    protected void onError(int responseCode) {
        onFailure();
    }
}
