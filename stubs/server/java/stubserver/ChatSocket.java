// Stand-in for the app's back end (the chat WebSocket), used by the tests and the start of the
// app; not part of the app. Speaks the protocol of WsManagerNew / WsSendInfo.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import stubserver.Store.Message;
import stubserver.Store.Session;
import stubserver.Store.User;

import static stubserver.Store.obj;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Requests (field r): login {token} answers t=connected and the unread counts, or closes the
 * socket on a bad token; ping answers t=pong; chat {to_id, text, _id} stores the message, answers
 * t=message_id to the sender and pushes t=chat and t=chat_unread_msg to the receiver.
 */
final class ChatSocket extends WebSocketServer {
    static final int MAX_TEXT = 1 << 22; // a picture travels as pic_before + base64 in the text

    private final Store store;
    private final CountDownLatch started = new CountDownLatch(1);
    private final Map<Integer, Set<WebSocket>> online = new HashMap<>(); // guarded by store

    ChatSocket(Store store) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.store = store;
        setReuseAddr(true);
        setDaemon(true);
    }

    void startAndWait() throws IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("The chat socket did not start");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    static JsonObject unread(int cnt) {
        return obj("t", "chat_unread_msg", "cnt", cnt);
    }

    /** Sends to every open connection of the user; the caller holds the store lock. */
    void push(int userId, JsonObject message) {
        for (WebSocket c : online.getOrDefault(userId, Set.of())) {
            if (c.isOpen()) {
                c.send(message.toString());
            }
        }
    }

    /** Closes the connections of the user; the caller holds the store lock. */
    void disconnect(int userId) {
        for (WebSocket c : List.copyOf(online.getOrDefault(userId, Set.of()))) {
            c.close(4003, "Account disabled");
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (store) {
            Integer userId = conn.getAttachment();
            if (userId != null && online.containsKey(userId)) {
                online.get(userId).remove(conn);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("Chat socket error: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject req;
        try {
            req = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        synchronized (store) {
            switch (req.has("r") ? req.get("r").getAsString() : "") {
                case "login" -> login(conn, req);
                case "ping" -> conn.send(obj("t", "pong").toString());
                case "chat" -> chat(conn, req);
                default -> { }
            }
        }
    }

    private void login(WebSocket conn, JsonObject req) {
        Session s = store.liveSession(req.has("token") ? req.get("token").getAsString() : null);
        User u = s == null ? null : store.users.get(s.userId);
        if (u == null || u.disabled) {
            conn.close(4001, "Invalid token");
            return;
        }
        conn.setAttachment(u.id);
        online.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(conn);
        conn.send(obj("t", "connected").toString());
        conn.send(unread(store.unreadMessages(u.id)).toString());
        conn.send(obj("t", "like_unviewed_cnt", "cnt", store.unviewedLikes(u)).toString());
    }

    private void chat(WebSocket conn, JsonObject req) {
        Integer fromId = conn.getAttachment();
        User from = fromId == null ? null : store.users.get(fromId);
        if (from == null || from.disabled) {
            conn.close(4001, "Not logged in");
            return;
        }
        JsonObject reply = obj("t", "message_id", "_id", req.get("_id"));
        User to = null;
        try {
            to = store.users.get(Integer.parseInt(req.get("to_id").getAsString().trim()));
        } catch (RuntimeException e) {
            // no such receiver
        }
        String text = req.has("text") ? req.get("text").getAsString() : "";
        String error = to == null || to.disabled || to == from ? "User not found"
                : store.blockedEither(from.id, to.id) ? "You cannot message this user"
                : text.trim().isEmpty() ? "Message is empty"
                : text.length() > MAX_TEXT ? "Message is too long" : null;
        if (error != null) {
            reply.addProperty("id", 0);
            reply.addProperty("error", error);
            conn.send(reply.toString());
            return;
        }
        Message m = store.addMessage(from, to, text);
        reply.addProperty("id", m.id());
        reply.addProperty("time", m.time());
        reply.addProperty("addtime", Api.addtime(m.time()));
        conn.send(reply.toString());

        push(to.id, obj("t", "chat", "from_id", from.id, "to_id", to.id, "message_id", m.id(), "text", m.text(),
                "time", m.time(), "addtime", Api.addtime(m.time())));
        push(to.id, unread(store.unreadMessages(to.id)));
    }
}
