package com.brivelor.cloud.collector.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event: a JSON object of its fields.
 */
public class Event {

    private final JSONObject json = new JSONObject();

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // only a null key or a NaN number; the field is left out
        }
    }

    public JSONObject toJSON() {
        return json;
    }
}
