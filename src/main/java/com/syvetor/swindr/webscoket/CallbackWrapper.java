/*
 * Groups what one pending request needs while it waits under its reqId: the callback to fire on a
 * reply or a timeout, the scheduled timeout future, and the request itself, so the timeout can
 * resend that same request.
 */
package com.syvetor.swindr.webscoket;

import java.util.concurrent.ScheduledFuture;

public class CallbackWrapper {


    private final WsManagerNew.IWsCallback tempCallback;
    private final ScheduledFuture timeoutTask;
    private final WsSendInfo wsSendInfo;

    public CallbackWrapper(WsManagerNew.IWsCallback tempCallback, ScheduledFuture timeoutTask, WsSendInfo wsSendInfo) {
        this.tempCallback = tempCallback;
        this.timeoutTask = timeoutTask;
        this.wsSendInfo = wsSendInfo;
    }

    public WsManagerNew.IWsCallback getTempCallback() {
        return tempCallback;
    }

    public ScheduledFuture getTimeoutTask() {
        return timeoutTask;
    }


    public WsSendInfo getWsSendInfo() {
        return wsSendInfo;
    }
}
