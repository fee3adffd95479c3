// Stand-in for the app's back end (in-memory state of the REST server and chat socket), used by
// the tests and the start of the app; not part of the app.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All state of the stub back end. Not thread safe on its own: callers hold the lock of the
 * Store instance (the HTTP handler and the chat socket both synchronize on it).
 */
final class Store {
    static final int TOKEN_SECONDS = 3600;
    static final int MAX_PHOTOS = 6;

    static final class User {
        int id;
        String email, password; // password = md5(plain)
        String nickname;
        int gender; // 1 man, 2 woman, 3 couple
        boolean disabled;
        JsonObject country, state, city;
        String gpsLat = "", gpsLon = "";
        final List<Member> members = new ArrayList<>();
        final List<Photo> photos = new ArrayList<>();
        Plus plus; // null until the profile is completed
        Lookfor lookfor = new Lookfor();
        int pushNotification = 1, emailNotification = 1;
        long vipStart, vipExpire; // epoch seconds; VIP while now < vipExpire
        long createdAt, lastActive; // epoch seconds

        boolean isVip() { return vipExpire > now(); }
        boolean complete() { return plus != null && !plus.bio.isEmpty(); }
        String photoUrl() { return photos.isEmpty() ? "" : photos.get(0).url; }
    }

    static final class Member {
        int id, type, height, weight, sexuality, drinking, smoking;
        String birth;
    }

    static final class Plus {
        String bio = "", tagline = "", dateIdea = "";
    }

    static final class Lookfor {
        String datingType = "000"; // one 0/1 flag per gender (man, woman, couple), or "1,2"
        int minAge = 18, maxAge = 99, drinking, smoking;
    }

    static final class Photo {
        int id, userId;
        byte[] bytes;
        String contentType, url;
    }

    static final class Session {
        String token, secret;
        int userId;
        long expiresAt;
    }

    static final class Like {
        final int from, to;
        long time;
        boolean hiddenByFrom, hiddenByTo, viewed;
        Like(int from, int to) { this.from = from; this.to = to; }
    }

    record Edge(int from, int to) {}

    record Comment(int id, int homepageId, int authorId, String text, long createdAt) {}

    record Moment(int id, int userId, String text, long createdAt) {}

    record Message(int id, int convId, int fromId, int toId, String text, long time) {}

    static final class Conv {
        int id, a, b;
        final List<Message> messages = new ArrayList<>();
        final Map<Integer, Integer> unread = new HashMap<>();
        final Map<Integer, Integer> clearedUpTo = new HashMap<>(); // delete_conv per user
        int other(int userId) { return userId == a ? b : a; }
        List<Message> visibleTo(int userId) {
            int cleared = clearedUpTo.getOrDefault(userId, 0);
            List<Message> out = new ArrayList<>();
            for (Message m : messages) {
                if (m.id() > cleared) {
                    out.add(m);
                }
            }
            return out;
        }
    }

    record Product(String id, String amount, String title, int days) {}

    static final class Order {
        String trxId, productId;
        int userId;
        boolean done;
    }

    final Locations locations;
    final SecureRandom random = new SecureRandom();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, Photo> photos = new HashMap<>();
    final Map<Edge, Like> likes = new LinkedHashMap<>();
    final Map<Edge, Long> bookmarks = new LinkedHashMap<>();
    final Map<Edge, Long> blocks = new LinkedHashMap<>();
    final List<Edge> reports = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Moment> moments = new ArrayList<>();
    final Map<Integer, Conv> convs = new LinkedHashMap<>();
    final List<String> feedback = new ArrayList<>();
    final Map<String, String> pendingCodes = new HashMap<>(); // email (lower case) -> code
    final Map<String, String> sentCodes = new HashMap<>();
    final List<Product> products = new ArrayList<>(List.of(
            new Product("vip_1_month", "9.99", "VIP 1 month", 30),
            new Product("vip_3_months", "24.99", "VIP 3 months", 90),
            new Product("vip_12_months", "79.99", "VIP 12 months", 365)));
    final Map<String, Order> orders = new HashMap<>();
    int minVersion = 0;
    String latestVersion = "1.0.0";
    private int nextUser = 1, nextMember = 1, nextPhoto = 1, nextComment = 1, nextMoment = 1;
    private int nextConv = 1, nextMessage = 1, nextOrder = 1;

    Store(Locations locations) { this.locations = locations; }

    static long now() { return System.currentTimeMillis() / 1000; }

    /** A JSON object from key, value pairs (numbers, strings, booleans, JSON elements, null). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof Number n) {
                o.addProperty(k, n);
            } else if (v instanceof String str) {
                o.addProperty(k, str);
            } else if (v instanceof Boolean b) {
                o.addProperty(k, b ? 1 : 0);
            } else {
                o.add(k, v == null ? JsonNull.INSTANCE : (JsonElement) v);
            }
        }
        return o;
    }

    static int age(String birth) {
        return Period.between(LocalDate.parse(birth), LocalDate.now()).getYears();
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    // ---- users and sessions

    User newUser(String email, String passwordMd5, int gender, String nickname) {
        User u = new User();
        u.id = nextUser++;
        u.email = email;
        u.password = passwordMd5;
        u.gender = gender;
        u.nickname = nickname;
        u.createdAt = u.lastActive = now();
        users.put(u.id, u);
        return u;
    }

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    Session newSession(int userId) {
        Session s = new Session();
        s.userId = userId;
        s.token = randomHex(16);
        s.secret = randomHex(16);
        s.expiresAt = now() + TOKEN_SECONDS;
        sessions.put(s.token, s);
        return s;
    }

    /** Gives the session a new token, secret and lifetime (the old token stops working). */
    Session renew(Session s) {
        sessions.remove(s.token);
        s.token = randomHex(16);
        s.secret = randomHex(16);
        s.expiresAt = now() + TOKEN_SECONDS;
        sessions.put(s.token, s);
        return s;
    }

    /** The live session of a token, or null when unknown or expired. */
    Session liveSession(String token) {
        Session s = token == null ? null : sessions.get(token);
        return s != null && s.expiresAt > now() ? s : null;
    }

    Member newMember(int type) {
        Member m = new Member();
        m.id = nextMember++;
        m.type = type;
        return m;
    }

    Photo addPhoto(User u, byte[] bytes, String baseUrl) {
        Photo p = new Photo();
        p.id = nextPhoto++;
        p.userId = u.id;
        p.bytes = bytes;
        boolean png = bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N';
        p.contentType = png ? "image/png" : "image/jpeg";
        p.url = baseUrl + p.id + ".jpg";
        u.photos.add(p);
        photos.put(p.id, p);
        return p;
    }

    void removePhoto(User u, Photo p) {
        u.photos.remove(p);
        photos.remove(p.id);
    }

    // ---- relations

    boolean blockedEither(int a, int b) {
        return blocks.containsKey(new Edge(a, b)) || blocks.containsKey(new Edge(b, a));
    }

    /** Whether the user may appear to the viewer at all: exists, enabled, no block either way. */
    boolean visible(User viewer, User u) {
        return u != null && !u.disabled && !blockedEither(viewer.id, u.id);
    }

    boolean likes(int from, int to) { return likes.containsKey(new Edge(from, to)); }

    /** Likes received and neither viewed nor hidden, from users still visible to the receiver. */
    int unviewedLikes(User u) {
        int n = 0;
        for (Like l : likes.values()) {
            if (l.to == u.id && !l.viewed && !l.hiddenByTo && visible(u, users.get(l.from))) {
                n++;
            }
        }
        return n;
    }

    // ---- conversations

    Conv convBetween(int a, int b) {
        for (Conv c : convs.values()) {
            if ((c.a == a && c.b == b) || (c.a == b && c.b == a)) {
                return c;
            }
        }
        return null;
    }

    Message addMessage(User from, User to, String text) {
        Conv c = convBetween(from.id, to.id);
        if (c == null) {
            c = new Conv();
            c.id = nextConv++;
            c.a = from.id;
            c.b = to.id;
            convs.put(c.id, c);
        }
        Message m = new Message(nextMessage++, c.id, from.id, to.id, text, now());
        c.messages.add(m);
        c.unread.merge(to.id, 1, Integer::sum);
        return m;
    }

    int unreadMessages(int userId) {
        int n = 0;
        for (Conv c : convs.values()) {
            if (c.a == userId || c.b == userId) {
                n += c.unread.getOrDefault(userId, 0);
            }
        }
        return n;
    }

    /** Whether the other user has ever sent a message to the viewer. */
    boolean otherSideSent(int viewerId, int otherId) {
        Conv c = convBetween(viewerId, otherId);
        if (c != null) {
            for (Message m : c.messages) {
                if (m.fromId() == otherId) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- comments, moments, orders

    void addComment(int homepageId, int authorId, String text) {
        comments.add(new Comment(nextComment++, homepageId, authorId, text, now()));
    }

    void addMoment(int userId, String text) {
        moments.add(new Moment(nextMoment++, userId, text, now()));
    }

    Product product(String id) {
        for (Product p : products) {
            if (p.id().equals(id)) {
                return p;
            }
        }
        return null;
    }

    Order newOrder(int userId, Product p) {
        Order o = new Order();
        o.trxId = "TRX" + now() + "-" + (nextOrder++) + "-" + randomHex(3);
        o.userId = userId;
        o.productId = p.id();
        orders.put(o.trxId, o);
        return o;
    }

    /** Starts VIP now, or extends a running VIP period, by the given number of days. */
    void grantVip(User u, int days) {
        long now = now();
        if (!u.isVip()) {
            u.vipStart = now;
            u.vipExpire = now;
        }
        u.vipExpire += days * 86400L;
    }
}
