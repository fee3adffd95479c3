/*
 * Tests chat end to end under Robolectric, together with the socket manager and message store
 * beneath it. Users seeded on the stub server sign in, exchange texts and a picture over the app's
 * websocket, and the test checks badges and conversation rows. A local Recorder server checks the
 * socket's login frame, pings, request settlement and reconnect delays. DbMessage is tested
 * directly for paging, state changes and deletion. Helpers read private fields by reflection and
 * walk the main looper's queue to measure task delays. takeSocket clears the singleton so the next
 * signed-in user gets a new manager while the old one stays connected until the test disconnects
 * it.
 */
package com.syvetor.swindr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvetor.swindr.activity.ActivityMain;
import com.syvetor.swindr.activity.ActivityMessage;
import com.syvetor.swindr.activity.ActivityShowPicture;
import com.syvetor.swindr.common.Fragment_Main_3;
import com.syvetor.swindr.dbutils.DbMessage;
import com.syvetor.swindr.imagepicker.MultiImageSelectorActivity;
import com.syvetor.swindr.model.MessageInfoSub;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.webscoket.ICallback;
import com.syvetor.swindr.webscoket.WsManagerNew;
import com.syvetor.swindr.webscoket.WsSendInfo;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {

    /**
     * Looks only at fields declared on the object's own class, since getDeclaredField skips
     * superclasses; any failure is rethrown unchecked so the helper can be called inside lambdas.
     */
    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the app's socket is open; then hands it over, so the next user gets a new one. */
    static WsManagerNew takeSocket() throws Exception {
        WsManagerNew m = WsManagerNew.getInstance();
        waitOpen(m);
        // Clearing mInstance makes the next getInstance build a new manager, while the returned
        // one keeps its open connection until the caller disconnects it.
        Field f = WsManagerNew.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        return m;
    }

    /** A new socket manager for the given address. */
    static WsManagerNew managerAt(String url) {
        // The property is swapped only around getInstance, so the manager built there gets the
        // given URL and later managers get the stub server's address again.
        String stub = System.getProperty("swindr.ws");
        System.setProperty("swindr.ws", url);
        WsManagerNew m = WsManagerNew.getInstance();
        System.setProperty("swindr.ws", stub);
        // No activity starts this manager, so init is called here to open its connection.
        m.init();
        return m;
    }

    static void waitOpen(WsManagerNew m) {
        // The condition is polled while waitFor runs the main looper, so callbacks posted by the
        // socket are delivered meanwhile.
        waitFor(() -> ((WebSocketClient) get(m, "mSocketClient")).isOpen());
    }

    /** The chat rows as seen: "> " sent, "< " received, then the text or "picture", then any state. */
    static List<String> rows(Activity chat) {
        // Only rows laid out as children are read, so the list must be showing the rows a test
        // expects.
        RecyclerView rv = chat.findViewById(R.id.listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            TextView state = v.findViewById(R.id.tv_state);
            // A visible avatar marks a received row. A visible picture replaces the text, and a
            // visible state is appended, as in "> Hi Not sent".
            out.add((v.findViewById(R.id.img_head).getVisibility() == View.VISIBLE ? "< " : "> ")
                    + (v.findViewById(R.id.img_picture).getVisibility() == View.VISIBLE ? "picture"
                    : ((TextView) v.findViewById(R.id.tv_message)).getText())
                    + (state.getVisibility() == View.VISIBLE ? " " + state.getText() : ""));
        }
        return out;
    }

    static View messagesTab(ActivityMain main) {
        return tab(main, Fragment_Main_3.class).getView();
    }

    static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_message)).setText(text);
        chat.findViewById(R.id.tv_send).performClick();
    }

    static Intent chatWith(int userId, String nickname) {
        return new Intent().putExtra("user_id", userId).putExtra("nickname", nickname).putExtra("photo_url", "")
                .putExtra("is_vip", 0).putExtra("is_other_side_sent", 0);
    }

    /** Waits for the clock's next second, so that the next message is stored later than the last. */
    static void nextSecond() throws InterruptedException {
        // For example, at a clock reading ending in 250 ms it sleeps 750 ms, landing on the next
        // whole second.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void twoUsersChatWithTextsAndAPictureAndARefusal() throws Exception {
        // seedUser returns the new user's id; Ben's id is the chat target for Amy.
        server.seedUser("amy@x.com", "pw", 2, "Amy", "1992-02-02", "California");
        int ben = server.seedUser("ben@x.com", "pw", 1, "Ben", "1990-01-01", "California");
        signIn("amy@x.com", "pw");
        start(ActivityMain.class, null);
        // The socket must be open before sending, or the first message would not go out while the
        // test waits.
        waitOpen(WsManagerNew.getInstance());
        ActivityMessage amyChat = start(ActivityMessage.class, chatWith(ben, "Ben"));
        send(amyChat, "Hello");
        waitFor(() -> rows(amyChat).equals(List.of("> Hello")));
        nextSecond();
        send(amyChat, "How are you?");
        waitFor(() -> rows(amyChat).equals(List.of("> Hello", "> How are you?")));
        nextSecond();
        // The picture button opens the picker limited to one image; the test answers it with a
        // real 40 by 30 PNG written to the cache directory.
        amyChat.findViewById(R.id.img_pic).performClick();
        Intent pick = shadowOf(amyChat).getNextStartedActivityForResult().intent;
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(1, pick.getIntExtra("max_select_count", 0));
        File photo = new File(amyChat.getCacheDir(), "photo.png");
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        shadowOf(amyChat).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(List.of(photo.getPath()))));
        waitFor(() -> rows(amyChat).equals(List.of("> Hello", "> How are you?", "> picture")));
        // User 9999 is never seeded, so the server refuses the message; the row is marked "Not
        // sent" and the error text appears as a toast.
        ActivityMessage refused = start(ActivityMessage.class, chatWith(9999, "Nobody"));
        send(refused, "Hi");
        waitFor(() -> rows(refused).equals(List.of("> Hi Not sent")));
        assertEquals("User not found", ShadowToast.getTextOfLatestToast());
        // Amy's manager stays connected after the handover, so her open chat screen can still
        // receive Ben's reply at the end.
        WsManagerNew amySocket = takeSocket();

        signIn("ben@x.com", "pw");
        ActivityMain main = start(ActivityMain.class, null);
        TextView badge = (TextView) get(main, "tv_unread_cnt");
        // The badge counts Amy's two texts and the picture; the refused "Hi" went to another user
        // and is not counted.
        waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("3"));
        RecyclerView list = messagesTab(main).findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 2);
        View row = list.getChildAt(0);
        // The conversation row shows the sender's name, its unread count and "[Picture]" as the
        // preview of the last message.
        assertEquals("Amy", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.tv_unread_cnt)).getText().toString());
        assertEquals("[Picture]", ((TextView) row.findViewById(R.id.tv_message)).getText().toString());
        row.performClick();
        // follow launches the chat screen that the row click asked for.
        Activity benChat = follow(main);
        waitFor(() -> rows(benChat).equals(List.of("< Hello", "< How are you?", "< picture")));
        // Opening the conversation marks its messages read, which hides the main screen's badge.
        waitFor(() -> badge.getVisibility() == View.GONE);
        RecyclerView rv = benChat.findViewById(R.id.listview);
        rv.getChildAt(2).findViewById(R.id.img_picture).performClick();
        Intent show = shadowOf(benChat).getNextStartedActivity();
        assertEquals(ActivityShowPicture.class.getName(), show.getComponent().getClassName());
        // The picture screen receives the image data as a string beginning with "[pic]".
        assertTrue(show.getStringExtra("base64Pic").startsWith("[pic]"));
        start(ActivityShowPicture.class, show);

        nextSecond();
        send(benChat, "Fine, thanks");
        waitFor(() -> rows(benChat).contains("> Fine, thanks"));
        // Amy's chat, opened before Ben signed in, shows the reply live through the socket kept
        // earlier.
        waitFor(() -> rows(amyChat).equals(List.of("> Hello", "> How are you?", "> picture", "< Fine, thanks")));
        amySocket.disconnect();
    }

    /** A chat server that keeps what arrives and answers only when told. */
    static class Recorder extends WebSocketServer {
        final List<String> got = new CopyOnWriteArrayList<>();
        volatile WebSocket conn;
        volatile boolean started;

        Recorder() { super(new InetSocketAddress("127.0.0.1", 0)); }

        public void onOpen(WebSocket c, ClientHandshake h) { conn = c; }
        public void onClose(WebSocket c, int code, String reason, boolean remote) { }
        public void onMessage(WebSocket c, String m) { got.add(m); }
        public void onError(WebSocket c, Exception e) { }
        public void onStart() { started = true; }
    }

    /** How long until the manager's task (a field) runs on the main looper, or -1 when it isn't queued. */
    static long delayOf(WsManagerNew m, String task) {
        // Walks the queue's linked list of pending messages under the queue's own lock, matching
        // the message whose callback is the very Runnable held in the named field, and returns its
        // remaining time on the looper's clock.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            for (Message msg = (Message) get(queue, "mMessages"); msg != null; msg = (Message) get(msg, "next")) {
                if (msg.getCallback() == get(m, task)) {
                    return msg.getWhen() - SystemClock.uptimeMillis();
                }
            }
        }
        return -1;
    }

    static WsSendInfo chat(long reqId, String to, String text) {
        WsSendInfo info = new WsSendInfo();
        info.type = "chat"; info.to_id = to; info.text = text; info.reqId = reqId;
        return info;
    }

    @Test
    public void socketLogsInPingsAfterConnectedAndSettlesEachRequestOnce() throws Exception {
        Recorder r = new Recorder();
        r.start();
        waitFor(() -> r.started);
        // The token is saved before the manager is built, so the login frame carries it.
        prefs().edit().putString("token", "tk").commit();
        WsManagerNew m = managerAt("ws://127.0.0.1:" + r.getPort());
        waitFor(() -> r.got.size() == 1);
        assertEquals("{\"r\":\"login\",\"api_version\":3,\"token\":\"tk\"}", r.got.get(0));
        // No heartbeat is queued until the server's "connected" frame arrives.
        assertEquals(-1, delayOf(m, "heartbeatTask"));
        r.conn.send("{\"t\":\"connected\"}");
        waitFor(() -> delayOf(m, "heartbeatTask") > 0);
        assertEquals(30000, delayOf(m, "heartbeatTask"));
        // Each 30 s period fires one ping and queues the next, so after the two periods the third
        // frame received is a ping.
        idleFor(30000);
        idleFor(30000);
        waitFor(() -> r.got.size() == 3);
        assertEquals("{\"r\":\"ping\"}", r.got.get(2));

        List<String> results = new CopyOnWriteArrayList<>();
        ICallback<String> callback = new ICallback<String>() {
            public void onSuccess(String data) { results.add("ok"); }
            public void onFail(WsSendInfo request, String error) { results.add("fail after " + request.reqCount); }
        };
        long reqId = System.currentTimeMillis();
        // The first request has 300 ms to settle and is answered by a message_id frame whose _id
        // equals its reqId.
        m.sendReq(chat(reqId, "2", "x"), callback, 300);
        waitFor(() -> r.got.size() == 4);
        r.conn.send("{\"t\":\"message_id\",\"_id\":" + reqId + ",\"id\":5}");
        waitFor(() -> results.size() == 1);
        // This request is never answered, so after its 100 ms timeout and resends it fails.
        m.sendReq(chat(reqId + 1, "2", "x"), callback, 100);
        waitFor(() -> results.size() == 2);
        // The wait leaves room for any late second callback, which would break the exact list
        // checked next.
        Thread.sleep(500);
        assertEquals(List.of("ok", "fail after 4"), results);
        // One chat frame for the answered request and five for the unanswered one, whose reqCount
        // reads 4 when it fails.
        assertEquals(1 + 5, r.got.stream().filter(s -> s.contains("\"r\":\"chat\"")).count());
        // An error frame from the server queues a reconnect 3000 ms later.
        r.conn.send("{\"t\":\"error\"}");
        waitFor(() -> delayOf(m, "mReconnectTask") == 3000);
        int before = r.got.size();
        WebSocketClient old = (WebSocketClient) get(m, "mSocketClient");
        idleFor(3000);
        // The previous client is closed by the app (the server may hold its half a while longer).
        waitFor(() -> r.got.size() > before && !old.isOpen() && ((WebSocketClient) get(m, "mSocketClient")).isOpen());
        // The new connection logs in again with the same frame as the first.
        assertEquals(r.got.get(0), r.got.get(r.got.size() - 1));
        r.stop();
    }

    @Test
    public void reconnectBacksOffAndWaitsForTheNetwork() throws Exception {
        // Nothing listens on port 1, so every connect fails and queues another attempt.
        WsManagerNew m = managerAt("ws://127.0.0.1:1");
        // The first three retries wait 3000 ms, after which each wait grows by 3000 ms.
        long[] delays = {3000, 3000, 3000, 6000, 9000, 12000};
        for (int i = 0; i < delays.length; i++) {
            int count = i + 1;
            waitFor(() -> (int) get(m, "reconnectCount") == count && delayOf(m, "mReconnectTask") > 0);
            assertEquals(delays[i], delayOf(m, "mReconnectTask"));
            // The last delay is only checked, not run, so the network can be removed before that
            // attempt fires.
            if (count < delays.length) {
                idleFor(delays[i]);
            }
        }
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo up = cm.getActiveNetworkInfo();
        // With no active network, the next due attempt resets the count to 0 and queues no further
        // retry.
        shadowOf(cm).setActiveNetworkInfo(null);
        idleFor(12000);
        waitFor(() -> (int) get(m, "reconnectCount") == 0);
        assertEquals(-1, delayOf(m, "mReconnectTask"));
        shadowOf(cm).setActiveNetworkInfo(up);
        // Once the network is back, a manual reconnect starts the backoff again at 3000 ms.
        m.reconnect();
        assertEquals(3000, delayOf(m, "mReconnectTask"));
    }

    /**
     * Each stored() call raises this, so messages made later have a later time; the value carries
     * over between tests.
     */
    static long clock = 100;

    static MessageInfoSub stored(int userId, int msgId, long reqId, String text, int state) {
        MessageInfoSub m = new MessageInfoSub();
        m.user_id = userId; m.id = msgId; m.reqId = reqId; m.message = text; m.time = ++clock; m.addtime = ""; m.state = state;
        return m;
    }

    static List<String> texts(List<MessageInfoSub> list) {
        List<String> out = new ArrayList<>();
        list.forEach(m -> out.add(m.message + m.id + "/" + m.state));
        return out;
    }

    @Test
    public void storedMessagesPageNewestFirstAndSettleByRequest() {
        DbMessage db = new DbMessage(RuntimeEnvironment.getApplication());
        // Three sent messages with server ids, two for user 7 and one for user 8.
        assertTrue(db.insertMessageListBySql(List.of(stored(7, 1, 0, "a", 1), stored(7, 2, 0, "b", 1), stored(8, 3, 0, "z", 1))));
        // Pending messages have id 0 and state 0 and are identified by their reqId.
        db.insertMessageInfoBySql(stored(7, 0, 55, "c", 0));
        db.insertMessageInfoBySql(stored(7, 0, 56, "d", 0));
        // Page 1 with size 2 returns the newest two, d then c; page 2 returns b then a.
        assertEquals(List.of("d0/0", "c0/0"), texts(db.selectMessageInfoByUserId(7, 1, 2)));
        assertEquals(List.of("b2/1", "a1/1"), texts(db.selectMessageInfoByUserId(7, 2, 2)));
        // With ids 1, 2, 0 and 0 stored for user 7, this returns 2; it returns 4 once c takes id
        // 4, and 0 for a user with no messages.
        assertEquals(2, db.selectMinIdByUserId(7));
        // Gives the message with reqId 55 the id 4 and state 1.
        db.updateMessageInfo(4, 55);
        // Moves the messages still pending to state 2, so d reads d0/2.
        db.updateMessageState();
        assertEquals(List.of("d0/2", "c4/1"), texts(db.selectMessageInfoByUserId(7, 1, 2)));
        assertEquals(4, db.selectMinIdByUserId(7));
        assertEquals(0, db.selectMinIdByUserId(9));
        // A message with null text makes the list insert return false, and none of that list is
        // stored, not even "e".
        assertFalse(db.insertMessageListBySql(List.of(stored(9, 5, 0, "e", 1), stored(9, 6, 0, null, 1))));
        assertEquals(List.of(), db.selectMessageInfoByUserId(9, 1, 20));
        // Deletion removes only user 7's messages; user 8's stay.
        db.delMessageInfo(7);
        assertEquals(List.of(), db.selectMessageInfoByUserId(7, 1, 20));
        assertEquals(List.of("z3/1"), texts(db.selectMessageInfoByUserId(8, 1, 20)));
        db.closeDb();
    }

    @Test
    public void newConversationArrivesLiveAndLongPressDeletesIt() throws Exception {
        int dot = server.seedUser("dot@x.com", "pw", 2, "Dot", "1993-03-03", "Texas");
        int eli = server.seedUser("eli@x.com", "pw", 1, "Eli", "1990-01-01", "Texas");
        signIn("dot@x.com", "pw");
        // Dot has no screen open, so her socket is started by hand and then handed over.
        WsManagerNew.getInstance().init();
        WsManagerNew dotSocket = takeSocket();

        signIn("eli@x.com", "pw");
        ActivityMain main = start(ActivityMain.class, null);
        RecyclerView list = messagesTab(main).findViewById(R.id.listview);
        View empty = messagesTab(main).findViewById(R.id.tv_noinfo);
        // Before any conversation exists the tab shows its empty view.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        waitOpen(WsManagerNew.getInstance());

        ((WebSocketClient) get(dotSocket, "mSocketClient")).send(chat(1, "" + eli, "Hi Eli").createSendInfo());
        TextView badge = (TextView) get(main, "tv_unread_cnt");
        waitFor(() -> list.getChildCount() == 2 && badge.getText().toString().equals("1"));
        assertEquals(View.GONE, empty.getVisibility());
        View row = list.getChildAt(0);
        assertEquals("Hi Eli", ((TextView) row.findViewById(R.id.tv_message)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_unread_cnt)).getText().toString());

        DbMessage db = new DbMessage(RuntimeEnvironment.getApplication());
        // A local copy of Dot's message lets the test check that deletion also clears the stored
        // messages.
        db.insertMessageInfoBySql(stored(dot, 1, 0, "Hi Eli", 1));
        row.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.message_delete_tip), ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        // The negative button cancels, so a second long press is needed to delete.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        row.performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // After deletion the server reports no conversations for Eli.
        assertEquals(0, ApiClient.getApiService().queryMessageList(prefs().getString("token", ""), 1, 20)
                .execute().body().data.total);
        assertEquals(List.of(), db.selectMessageInfoByUserId(dot, 1, 20));
        db.closeDb();
        dotSocket.disconnect();
    }

    @Test
    public void aMessageSentJustBeforeLeavingIsSettledOnce() throws Exception {
        server.seedUser("gus@x.com", "pw", 1, "Gus", "1990-01-01", "Texas");
        int hal = server.seedUser("hal@x.com", "pw", 2, "Hal", "1991-01-01", "Texas");
        signIn("gus@x.com", "pw");
        WsManagerNew.getInstance().init();
        waitOpen(WsManagerNew.getInstance());
        ActivityController<ActivityMessage> chat = Robolectric.buildActivity(ActivityMessage.class, chatWith(hal, "Hal")).setup();
        send(chat.get(), "One more thing");
        // The chat screen is torn down right after sending, before any answer arrives.
        chat.pause().stop().destroy();
        DbMessage db = new DbMessage(RuntimeEnvironment.getApplication());
        // The stored message still reaches state 1 after its screen is gone.
        waitFor(() -> texts(db.selectMessageInfoByUserId(hal, 1, 20)).get(0).endsWith("/1"));
        db.closeDb();
        ActivityMessage again = start(ActivityMessage.class, chatWith(hal, "Hal"));
        // Reopening the chat shows the message once and without a failure state.
        waitFor(() -> rows(again).equals(List.of("> One more thing")));
    }
}
