/*
 * Records screen-on sessions and uploads them later as "user_profile" events. A user-present
 * message marks the start time. A screen-off message appends a [start, now] JSON array as one line
 * of the usage log file. On send, every line of that file becomes one event, and the accepted
 * count of lines is then cut from the top of the file. The next send is scheduled one usage
 * interval later, whatever the result.
 */
package com.brivelor.cloud.cncollector;

import android.content.Context;
import android.content.Intent;

import com.brivelor.cloud.collector.Agent;
import com.brivelor.cloud.collector.Storage;
import com.brivelor.cloud.collector.event.Collector;
import com.brivelor.cloud.collector.event.Event;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * ユーザプロファイル(利用頻度)取得
 */
public class CnUserProfileCollector extends Collector {

    /**
     * Start of the current session in epoch milliseconds. It is set at initialize and reset on
     * each user-present message, and read when a screen-off line is written.
     */
    private long start;

    private AtomicBoolean initialized = new AtomicBoolean(false);

    /* (非 Javadoc)
     * @see com.brivelor.cloud.collector.event.Collector#initialize()
     */
    @Override
    public void initialize() {
        if (initialized.compareAndSet(false, true)) {
            // Creates the log if missing, so its last-modified time can anchor the first send; a
            // creation failure is ignored.
            File usageLog = Storage.getUsageLog(Agent.getInstance().getContext());
            if (!usageLog.exists()) {
                try {
                    usageLog.createNewFile();
                } catch (IOException e) {
                    // ignore
                }
            }

            long time = usageLog.lastModified();
            // A zero last-modified time, which happens when the file still does not exist,
            // schedules the send at time 0 without adding the interval.
            if (time != 0) {
                time += Agent.getInstance().getSetting().getUploadInterval(
                        "usage_info");
            }

            // Gives a screen-off that arrives before any user-present message a start time to
            // write.
            start = System.currentTimeMillis();
            setNextSendTime(time);
        }
    }

    @Override
    public void onExecuteMessage(String message) {
        // contentEquals on a null message would throw; other messages are ignored.
        if (message.contentEquals(Intent.ACTION_USER_PRESENT)) {
            start = System.currentTimeMillis();
        } else if (message.contentEquals(Intent.ACTION_SCREEN_OFF)) {
            // write profile log
            Context context = Agent.getInstance().getContext();
            Storage.writeLine(Storage.getUsageLog(context), buildUserProfileLine()
            );
        }
    }
    private String buildUserProfileLine() {
        JSONArray array = new JSONArray();
        // Produces a line such as "[1000,5000]" for a session from 1000 to 5000 ms.
        array.put(start).put(System.currentTimeMillis());
        return array.toString();
    }

    @Override
    protected boolean send(long now) {
        Agent agent = Agent.getInstance();
        // Uploads only when usage info is enabled and its interval is not negative; otherwise
        // returns true without touching the log.
        boolean isUploadable = agent.getSetting().isEnabled(
                "usage_info")
                && agent.getSetting().getUploadInterval("usage_info") >= 0;
        if (isUploadable) {
            return sendUsageTime();
        }
        return true;
    }

    private boolean sendUsageTime() {
        Context context = Agent.getInstance().getContext();
        List<String> usages = Storage.readLines(Storage.getUsageLog(context));

        // An empty or unreadable log returns false and leaves the next send time unchanged.
        if (usages != null && usages.size() > 0) {
            JSONArray events = new JSONArray();

            for (String usage : usages) {
                Event event = Agent.getInstance().getDeviceEvent();
                event.put("_type", "user_profile");
                // The trigger time is the upload moment; the session times go in "start" and
                // "end".
                event.put("_triggeredAt", System.currentTimeMillis());

                try {
                    // A line that is not a two-number JSON array is logged and skipped, so it
                    // yields no event.
                    JSONArray usageArray = new JSONArray(usage);
                    long start = usageArray.getLong(0);
                    long end = usageArray.getLong(1);
                    event.put("start", start);
                    event.put("end", end);
                    events.put(event.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            int successCount = Agent.getInstance().sendEvents(events);
            // Removes only the lines the server accepted, from the top: a failed upload keeps them
            // all, a capped batch keeps the rest, and lines appended during the upload stay too.
            Storage.removeLineFromFile(Storage.getUsageLog(context), successCount);
            // 成功しても失敗しても一定時間経過後に送信
            setNextSendTime(System.currentTimeMillis()
                    + Agent.getInstance().getSetting().getUploadInterval("usage_info"));
            // True only when the server accepted at least one event.
            return successCount > 0;
        }
        return false;
    }
}
