package com.pririria.mobilelocus.collect;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pririria.net.HxRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the collected data in the app's own preferences: one JSON object with the CC values and
 * the recorded locations, plus two counters (locations recorded, locations uploaded). While
 * started it records every location fix any app component receives (passive provider); flush
 * uploads the object and drops the locations the server took.
 */
public class CloudStore implements LocationListener {
    private static final String PREFS = "cloud_store";
    private static final String UPLOAD_URL = "http://l.service.example/collect";

    /**
     * One thread, so uploads never overlap and never send the same locations twice.
     */
    private static final ExecutorService uploader = Executors.newSingleThreadExecutor();

    private final WeakReference<Context> contextRef;

    public CloudStore(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Never null: an empty object when nothing is stored.
     */
    public static synchronized JSONObject load(Context context) {
        try {
            return new JSONObject(prefs(context).getString("data", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public static synchronized void save(Context context, JSONObject data) {
        prefs(context).edit().putString("data", data.toString()).commit();
    }

    public static long[] collectInfo(Context context) {
        SharedPreferences sp = prefs(context);
        return new long[] { sp.getLong("collected", 0), sp.getLong("uploaded", 0) };
    }

    /**
     * Uploads in the background; does nothing while no location waits.
     */
    public static void flush(final Context context) {
        uploader.execute(new Runnable() {
            @Override
            public void run() {
                upload(context);
            }
        });
    }

    private static void upload(Context context) {
        JSONObject data = load(context);
        JSONArray locations = data.optJSONArray("locations");
        if (locations == null || locations.length() == 0) {
            return;
        }
        HxRequest request = new HxRequest(UPLOAD_URL);
        request.setPostParameter("data", data.toString());
        request.run();
        if (request.getErrorCode() == 200) {
            synchronized (CloudStore.class) {
                // Locations recorded during the upload stay for the next one.
                JSONObject now = load(context);
                JSONArray all = now.optJSONArray("locations");
                JSONArray rest = new JSONArray();
                for (int i = locations.length(); all != null && i < all.length(); i++) {
                    rest.put(all.opt(i));
                }
                try {
                    now.put("locations", rest);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                save(context, now);
                SharedPreferences sp = prefs(context);
                sp.edit().putLong("uploaded", sp.getLong("uploaded", 0) + locations.length()).commit();
            }
        }
    }

    public void start() {
        Context context = contextRef.get();
        if (context != null) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this, Looper.getMainLooper());
        }
    }

    public void stop() {
        Context context = contextRef.get();
        if (context != null) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        synchronized (CloudStore.class) {
            try {
                JSONObject record = new JSONObject();
                record.put("time", location.getTime());
                record.put("lat", location.getLatitude());
                record.put("lon", location.getLongitude());
                record.put("accuracy", location.getAccuracy());
                JSONObject data = load(context);
                JSONArray locations = data.optJSONArray("locations");
                if (locations == null) {
                    locations = new JSONArray();
                }
                locations.put(record);
                data.put("locations", locations);
                save(context, data);
                SharedPreferences sp = prefs(context);
                sp.edit().putLong("collected", sp.getLong("collected", 0) + 1).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
