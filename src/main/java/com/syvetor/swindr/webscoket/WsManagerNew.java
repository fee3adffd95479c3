/*
 * Keeps one WebSocket connection to the chat server per process. init builds and connects a
 * client, onOpen logs in with the stored token, and a server "connected" frame starts a 30-second
 * ping loop. Incoming frames are routed by their "t" field into app-local broadcasts or into the
 * pending-request table. Requests from sendReq wait in callbacks under their reqId until a
 * matching "message_id" reply or the timeout task removes them, and a timeout resends them.
 * Abnormal closes and server error frames go through reconnect, whose linearly growing delays are
 * posted on mHandler alongside the heartbeat.
 */
package com.syvetor.swindr.webscoket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.syvetor.swindr.R;
import com.syvetor.swindr.SwindrApplication;
import com.syvetor.swindr.utils.AndroidUtils;
import com.syvetor.swindr.utils.MarketUtils;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class WsManagerNew {
    private static WsManagerNew mInstance;
    /**
     * CONNECTING doubles as a guard: reconnect will not schedule another attempt while it is set.
     * Only onOpen (success) or an abnormal onClose (failure) moves it away from CONNECTING.
     */
    private WsStatus mStatus;

    private WebSocketClient mSocketClient;
    private static final long HEARTBEAT_INTERVAL = 1000 * 30;
    private static final int REQUEST_TIMEOUT = 10 * 1000; //请求超时时间
    private final int SUCCESS_HANDLE = 1;
    private final int ERROR_HANDLE = 2;
    /**
     * Created with the no-argument constructor, so it binds to the Looper of whichever thread
     * first calls getInstance, and that thread needs a Looper. The heartbeat and reconnect tasks
     * run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Counts consecutive reconnect attempts since the last successful open and drives the back-off
     * in reconnect.
     */
    private int reconnectCount = 0;
    private long minInterval = 3000L;
    private long maxInterval = 60 * 1000L;
    private int heartbeatFailCount = 0;
    /**
     * The swindr.ws system property overrides this default endpoint when set.
     */
    private String url = System.getProperty("swindr.ws", "wss://ws.chatserver.example");
    private Context mContext;
    private String token;

    private WsManagerNew() {
        // The token is read from the "setting" preferences here and read again on each reconnect
        // while the network is up. It defaults to empty when none is stored.
        token = SwindrApplication.getGlobalContext().getSharedPreferences("setting", Activity.MODE_PRIVATE).getString("token", "");
        mContext = SwindrApplication.getGlobalContext();
    }

    public static WsManagerNew getInstance() {
        if (mInstance == null) {
            synchronized (WsManagerNew.class) {
                if (mInstance == null) {
                    mInstance = new WsManagerNew();
                }
            }
        }
        return mInstance;
    }

    public void init() {
        try {
            // Closing any previous client first means that at most one connection from this
            // manager is open before mSocketClient is replaced.
            disconnect();
            URI uri = new URI(url);
            mSocketClient = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    Log.d("websocket", "打开通道" + handshakedata.getHttpStatus());
                    setStatus(WsStatus.CONNECT_SUCCESS);
                    // A successful open resets the back-off count and drops any reconnect still
                    // queued on mHandler.
                    cancelReconnect();
                    // Login is sent as soon as the channel opens, using the token last read by the
                    // constructor or by reconnect.
                    doAuth(token);
                }

                @Override
                public void onMessage(String message) {
                    Log.d("websocket", "接收消息" + message);
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        // Frames with no "t" field or an unrecognised one are ignored. Frames that
                        // fail to parse are dropped by the outer catch.
                        String t = AndroidUtils.getJsonString(jsonObject, "t", "");
                        if (t.equals("")) {

                        } else if (t.equals("error")) {
                            // Qualified: a bare reconnect() here is WebSocketClient's own.
                            WsManagerNew.this.reconnect();
                        } else if (t.equals("message_id")) {
                            // Read as a long, as reqId is, so it boxes to a Long and matches the
                            // keys of callbacks.
                            long _id = AndroidUtils.getJsonLong(jsonObject, "_id", 0);
                            // remove is atomic on the ConcurrentHashMap, so either this reply or
                            // the timeout task claims the wrapper, never both. A reply for an
                            // unknown or already timed-out id is dropped.
                            CallbackWrapper wrapper = callbacks.remove(_id);
                            if (null == wrapper) {

                            } else {
                                // The raw frame text is the success data and reaches the caller on
                                // the main thread through mSendHandler. The timeout future stays
                                // scheduled, but when it fires it finds no entry and returns.
                                wrapper.getTempCallback().onSuccess(message);
                            }
                        } else if (t.equals("chat")) {
                            int from_id = AndroidUtils.getJsonInt(jsonObject, "from_id", 0);
                            int message_id = AndroidUtils.getJsonInt(jsonObject, "message_id", 0);
                            long time = AndroidUtils.getJsonLong(jsonObject, "time", 0);
                            String content = AndroidUtils.getJsonString(jsonObject, "text", "");
                            // Two broadcasts, both limited to this app's package: a bare refresh
                            // signal first, then one carrying the sender, message id, time and
                            // text.
                            Intent intent = new Intent();
                            intent.setAction("com.syvetor.swindr.refreshmessage");
                            intent.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(intent);

                            Intent intent_detail = new Intent();
                            intent_detail.setAction("com.syvetor.swindr.messagedetail");
                            intent_detail.setPackage(mContext.getPackageName());
                            intent_detail.putExtra("from_id", from_id);
                            intent_detail.putExtra("message_id", message_id);
                            intent_detail.putExtra("time", time);
                            intent_detail.putExtra("content", content);
                            mContext.sendBroadcast(intent_detail);

                        } else if (t.equals("connected")) {
                            // Cancelling before starting keeps only one ping loop running after a
                            // reconnect.
                            cancelHeartbeat();
                            startHeartbeat();
                        } else if (t.equals("chat_unread_msg")) {
                            // A missing or unreadable count is broadcast as 0.
                            int cnt = AndroidUtils.getJsonInt(jsonObject, "cnt", 0);
                            Intent intent = new Intent();
                            intent.setAction("com.syvetor.swindr.message_unread_cnt");
                            intent.setPackage(mContext.getPackageName());
                            intent.putExtra("cnt", cnt);
                            mContext.sendBroadcast(intent);
                        } else if (t.equals("like_unviewed_cnt")) {
                            int cnt = AndroidUtils.getJsonInt(jsonObject, "cnt", 0);
                            Intent intent = new Intent();
                            intent.setAction("com.syvetor.swindr.like_unread_cnt");
                            intent.setPackage(mContext.getPackageName());
                            intent.putExtra("cnt", cnt);
                            mContext.sendBroadcast(intent);
                        }
                    } catch (Exception e) {
                    }

                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.d("websocket", "通道关闭");
                    // Any close but disconnect's starts the reconnect back-off.
                    if (code != CloseFrame.NORMAL) {
                        setStatus(WsStatus.CONNECT_FAIL);
                        WsManagerNew.this.reconnect();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    Log.d("websocket", "链接错误");
                }
            };
            // Set before connecting: a refused connect closes on the client's thread at once.
            setStatus(WsStatus.CONNECTING);
            mSocketClient.connect();
        } catch (Exception e) {
        }
    }

    private void setStatus(WsStatus status) {
        mStatus = status;
    }

    private WsStatus getStatus() {
        return mStatus;
    }

    public void disconnect() {
        if (mSocketClient != null) {
            mSocketClient.close();
        }
    }

    private void doAuth(String token) {
        WsSendInfo model = new WsSendInfo();
        model.type = "login";
        model.token = token;
        // Called only from onOpen, right after the channel opens.
        mSocketClient.send(model.createSendInfo());
    }

    private void cancelReconnect() {
        reconnectCount = 0;
        // Removing mReconnectTask drops a delayed init that reconnect may have queued.
        mHandler.removeCallbacks(mReconnectTask);
    }

    private void startHeartbeat() {
        // Only the first ping is posted here; heartbeatTask reposts itself after each send.
        mHandler.postDelayed(heartbeatTask, HEARTBEAT_INTERVAL);
    }

    private void cancelHeartbeat() {
        heartbeatFailCount = 0;
        mHandler.removeCallbacks(heartbeatTask);
    }

    public void reconnect() {
        if (!MarketUtils.isNetConnect()) {
            // With no network the count resets and nothing is scheduled, so no retry happens until
            // reconnect is called again.
            reconnectCount = 0;
        } else {
            token = SwindrApplication.getGlobalContext().getSharedPreferences("setting", Activity.MODE_PRIVATE).getString("token", "");
            // With no client there is nothing to reconnect, and while CONNECTING an attempt is
            // already queued or under way.
            if (mSocketClient == null || getStatus() == WsStatus.CONNECTING) {
                return;
            } else {
                reconnectCount++;
                setStatus(WsStatus.CONNECTING);
                cancelHeartbeat();
                // Attempts 1 to 3 wait minInterval (3 s). Later attempts wait minInterval times
                // (count - 2), so attempt 4 waits 6 s and attempt 5 waits 9 s. From attempt 22
                // onward the wait is the 60 s maxInterval.
                long reconnectTime = minInterval;
                if (reconnectCount > 3) {
                    long temp = minInterval * (reconnectCount - 2);
                    if (temp > maxInterval) {
                        reconnectTime = maxInterval;
                    } else {
                        reconnectTime = temp;
                    }
                }
                // The queued task only calls init, which rebuilds the client and sets CONNECTING
                // again before connecting.
                mHandler.postDelayed(mReconnectTask, reconnectTime);
            }
        }
    }


    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            try {
                WsSendInfo model_ping = new WsSendInfo();
                model_ping.type = "ping";
                // send throws when the socket is not open. The catch then restarts the loop, so
                // pings resume after another 30 s instead of stopping.
                mSocketClient.send(model_ping.createSendInfo());
                mHandler.postDelayed(this, HEARTBEAT_INTERVAL);
            } catch (Exception e) {
                cancelHeartbeat();
                startHeartbeat();
            }
        }
    };

    private Runnable mReconnectTask = new Runnable() {
        @Override
        public void run() {
            init();
        }
    };

    public void sendReq(WsSendInfo model, ICallback callback, long timeout) {
        // Uses a resend limit of 3. With reqCount starting at 0, a request is sent at most five
        // times before onFail.
        sendReq(model, callback, timeout, 3);
    }

    /**
     * Bound to the main Looper, so success and error results reach callers on the UI thread
     * whichever thread produced them.
     */
    private Handler mSendHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS_HANDLE:
                    CallbackDataWrapper successWrapper = (CallbackDataWrapper) msg.obj;
                    successWrapper.getCallback().onSuccess(successWrapper.getData());
                    break;
                case ERROR_HANDLE:
                    CallbackDataWrapper errorWrapper = (CallbackDataWrapper) msg.obj;
                    errorWrapper.getCallback().onFail((WsSendInfo) errorWrapper.getData(), "error");
                    break;
                default:
                    break;
            }
        }
    };

    private <T> void sendReq(WsSendInfo model, ICallback callback, long timeout, int reqCount) {
        if (!MarketUtils.isNetConnect()) {
            // With no network the failure is reported at once on the calling thread, using the
            // localized network_error text, and nothing is registered or sent.
            callback.onFail(model, mContext.getResources().getString(R.string.network_error));
        } else {
            // The timeout runs on the single executor thread after timeout milliseconds and claims
            // the entry by reqId.
            ScheduledFuture timeoutTask = enqueueTimeout(model.reqId, timeout);
            IWsCallback tempCallback = new IWsCallback<T>() {
                @Override
                public void onSuccess(T data) {
                    mSendHandler.obtainMessage(SUCCESS_HANDLE, new CallbackDataWrapper(callback, data)).sendToTarget();
                }

                @Override
                public void onError(String error, WsSendInfo request) {
                    mSendHandler.obtainMessage(ERROR_HANDLE, new CallbackDataWrapper(callback, request)).sendToTarget();
                }

                @Override
                public void onTimeout(WsSendInfo request) {
                    timeoutHandle(request, callback, timeout, reqCount);
                }
            };
            // Keyed by reqId, so a resend with the same reqId replaces the entry. A reply is
            // matched against the "_id" of a "message_id" frame.
            callbacks.put(model.reqId, new CallbackWrapper(tempCallback, timeoutTask, model));
            try {
                // A failed send is swallowed, so the request then ends only through its timeout,
                // which resends it.
                mSocketClient.send(model.createSendInfo());
            } catch (Exception e) {

            }
        }

    }

    /**
     * Runs on the executor thread, so the final failure is reported there and not through
     * mSendHandler. For example, with a limit of 3, a request with reqCount 3 is resent as 4, and
     * the next timeout fails it because 4 > 3.
     */
    private void timeoutHandle(WsSendInfo request, ICallback callback, long timeout, int reqCount) {
        if (request.reqCount > reqCount) {
            callback.onFail(request, "error");
        } else {
            request.reqCount++;
            // The resend rechecks the network, keeps the same reqId and schedules a fresh timeout.
            sendReq(request, callback, timeout, reqCount);
        }
    }


    /**
     * Internal per-request callback. sendReq's implementation forwards success and error to the
     * main thread and turns timeouts into resends.
     */
    public interface IWsCallback<T> {
        void onSuccess(T data);

        void onError(String error, WsSendInfo request);

        void onTimeout(WsSendInfo request);
    }

    public enum WsStatus {
        CONNECT_SUCCESS, CONNECT_FAIL, CONNECTING
    }


    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Pending requests by reqId. Entries leave only through a reply or a timeout, and both use
     * remove.
     */
    private Map<Long, CallbackWrapper> callbacks = new ConcurrentHashMap<>();

    private ScheduledFuture enqueueTimeout(long seqId, long timeout) {

        return executor.schedule(new Runnable() {
            @Override
            public void run() {
                CallbackWrapper wrapper = callbacks.remove(seqId);
                // No entry means the reply already arrived, so the timeout does nothing.
                if (wrapper == null) {
                    return;
                }
                wrapper.getTempCallback().onTimeout(wrapper.getWsSendInfo());
            }
        }, timeout, TimeUnit.MILLISECONDS);

    }

}
