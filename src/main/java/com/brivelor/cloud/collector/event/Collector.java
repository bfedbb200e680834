package com.brivelor.cloud.collector.event;

/**
 * A collector keeps its next send time; Agent calls execute on each check and send runs once that
 * time has come. 0 means due now.
 */
public abstract class Collector {

    private long nextSendTime;

    public abstract void initialize();

    /**
     * Receives the actions of the screen broadcasts Agent listens to. Does nothing by default.
     */
    public void onExecuteMessage(String message) {
    }

    protected abstract boolean send(long now);

    protected void setNextSendTime(long epochMillis) {
        nextSendTime = epochMillis;
    }

    /**
     * Sends if the send time has come. A send that sets no new time is tried again on the next
     * check.
     */
    public boolean execute(long now) {
        return now >= nextSendTime && send(now);
    }
}
