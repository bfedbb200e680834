/*
 * Builds and uploads one "dev_profile" event on a timer kept through the Collector base class's
 * next-send time. The event describes the app and, if location info is enabled, the network and
 * SIM operator codes and the cell area code. initialize runs once and sets the first send time
 * from the last successful upload time, stored in shared preferences, plus the upload interval.
 * send builds the event and hands it to the agent. After a nonzero result it records the time and
 * waits a full interval; otherwise it retries after half an interval.
 */
package com.brivelor.cloud.cncollector;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.brivelor.cloud.collector.Agent;
import com.brivelor.cloud.collector.event.Collector;
import com.brivelor.cloud.collector.event.Event;
import com.brivelor.cloud.util.MetadataUtil;
import com.brivelor.cloud.util.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

public class CnDeviceInfoCollector extends Collector {

    private static final String APP_PACKAGE = "app_pkg";

    private static final String APP_VER = "app_ver";

    private static final String APP_VERSION_CODE = "app_version_code";

    private static final String FIELD_NETWORK_OPERATOR = "network";

    private static final String FIELD_SIM_OPERATOR = "sim";

    private static final String FIELD_LOCATION_AREA_CODE = "lac";

    /**
     * Makes initialize act only on its first call, even when several threads call it at once.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Stores the time of the last accepted upload under "dev_profile". commit writes it
     * synchronously, so the value is on disk before send sets the next send time.
     */
    private void saveUpdateTime(long updateTime) {
        SharedPreferences pref = Agent.getInstance()
                .getContext()
                .getSharedPreferences("com.brivelor.collector.setting",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong("dev_profile", updateTime);
        edit.commit();
    }

    /**
     * Returns 0 when no upload has been saved yet, so the first scheduled time is just the
     * interval counted from zero.
     */
    private long readUpdateTime() {
        return Agent.getInstance()
                .getContext()
                .getSharedPreferences("com.brivelor.collector.setting",
                        Context.MODE_PRIVATE)
                .getLong("dev_profile", 0);
    }

    /**
     * 位置情報（ネットワーク情報）送信設定か
     *
     * @return boolean
     */
    private static boolean isLocationEnabled() {
        return Agent.getInstance().getSetting().isEnabled(
                "location_info");
    }

    /**
     * デバイス情報送信設定か
     *
     * @return boolean
     */
    private static boolean isDeviceInfoEnabled() {
        return Agent.getInstance().getSetting().isEnabled(
                "device_info");
    }

    /* (非 Javadoc)
     * @see com.brivelor.cloud.collector.event.Collector#initialize()
     */
    @Override
    public void initialize() {
        // compareAndSet flips the flag only once, so later calls neither read preferences nor
        // reschedule.
        if (initialized.compareAndSet(false, true)) {
            if (isDeviceInfoEnabled() || isLocationEnabled()) {
                // If both settings are off, the base class's next send time stays as it was.
                setNextSendTime(readUpdateTime() + getUploadInterval());
            }
        }
    }

    /**
     * Picks one interval from the two settings, for example device 30, location 60 gives 30;
     * device 0, location 60 gives 60 because a nonpositive device value falls through; device 100,
     * location 60 gives 60; device 60, location -1 gives -1, which send treats as "do not upload".
     */
    private static long getUploadInterval() {
        long deviceInfoInterval = Agent.getInstance().getSetting()
                .getUploadInterval("device_info");
        long locationInfoInterval = Agent.getInstance().getSetting()
                .getUploadInterval("location_info");

        if (deviceInfoInterval < locationInfoInterval) {
            return deviceInfoInterval > 0 ? deviceInfoInterval : locationInfoInterval;
        } else {
            return locationInfoInterval;// <=0 はここで解決
        }
    }

    @Override
    public boolean send(long now) {
        Agent agent = Agent.getInstance();
        Context context = agent.getContext();
        long uploadInterval = getUploadInterval();
        // A negative interval disables sending even when a setting is on, while zero is allowed.
        boolean isUploadable = (isDeviceInfoEnabled() || isLocationEnabled()) &&
                uploadInterval >= 0;
        if (isUploadable) {
            // device info or location info は設定される
            Event event = getDeviceInfoEvent(now, context);
            JSONArray eventToSend = new JSONArray();
            eventToSend.put(event.toJSON());

            int result = agent.sendEvents(eventToSend);

            // A nonzero result from the agent counts as success; only then is the upload time
            // persisted for the next initialize.
            if (result != 0) {
                saveUpdateTime(now);
                setNextSendTime(now + uploadInterval);
            } else {
                // Retry later ...
                setNextSendTime((uploadInterval / 2) + now);
            }
        }
        // Returns true whether or not anything was sent or accepted.
        return true;
    }

    /**
     * Starts from the agent's device event and adds the type, the trigger time and the app
     * package, version name and version code. The location-related fields are added only under the
     * checks below.
     */
    private Event getDeviceInfoEvent(long now, Context context) {
        Event event = Agent.getInstance().getDeviceEvent();

        event.put("_type", "dev_profile");
        event.put("_triggeredAt", now);
        event.put(APP_PACKAGE, context.getPackageName());
        event.put(APP_VER, MetadataUtil.getVersionName(context));
        event.put(APP_VERSION_CODE, MetadataUtil.getVersionCode(context));

        TelephonyManager tel = (TelephonyManager) context.getSystemService
                (Context.TELEPHONY_SERVICE);

        // With location info off, all three fields are still put as empty strings, so the keys are
        // always present in that case.
        if (isLocationEnabled()) {
            if (Utils.isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
                try {
                    String currentNetworkOperator = tel.getNetworkOperator();
                    // An empty operator string is left out rather than sent as "".
                    if (!TextUtils.isEmpty(currentNetworkOperator)) {
                        event.put(FIELD_NETWORK_OPERATOR, currentNetworkOperator);
                    }
                    String simOperator = tel.getSimOperator();
                    if (!TextUtils.isEmpty(simOperator)) {
                        event.put(FIELD_SIM_OPERATOR, simOperator);
                    }
                } catch (Exception e) {
                    // Any failure blanks all three fields, including values already put above.
                    setEmptyValue(event);
                }
            }

            if (Utils.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    Utils.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {

                // The cell location is read only with coarse or fine location permission; a null
                // location leaves the area code field unset.
                CellLocation loc = tel.getCellLocation();
                if (loc != null) {
                    try {
                        // GSM cells give the location area code, and CDMA cells put their network
                        // ID into the same "lac" field. Any other cell type adds nothing.
                        if (loc instanceof GsmCellLocation) {
                            event.put(FIELD_LOCATION_AREA_CODE,
                                    String.valueOf(((GsmCellLocation) loc).getLac()));
                        } else if (loc instanceof CdmaCellLocation && Build.VERSION.SDK_INT >= Build
                                .VERSION_CODES.ECLAIR) {
                            event.put(FIELD_LOCATION_AREA_CODE,
                                    String.valueOf(((CdmaCellLocation) loc).getNetworkId()));
                        }
                    } catch (Exception e) {
                        setEmptyValue(event);
                    }
                }
            }
        } else {
            event.put(FIELD_NETWORK_OPERATOR, "");
            event.put(FIELD_SIM_OPERATOR, "");
            event.put(FIELD_LOCATION_AREA_CODE, "");
        }
        return event;
    }

    private static void setEmptyValue(Event event) {
        event.put(FIELD_NETWORK_OPERATOR, "");
        event.put(FIELD_SIM_OPERATOR, "");
        event.put(FIELD_LOCATION_AREA_CODE, "");
    }
}
