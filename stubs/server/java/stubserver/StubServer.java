// Stand-in for the app's back end (REST server, chat socket and geocoder), used by the tests and
// the start of the app; not part of the app. HTTP plumbing, photo and geocoder serving, and the
// control methods tests call.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubserver.Store.Member;
import stubserver.Store.Photo;
import stubserver.Store.User;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * A small working back end on 127.0.0.1: HTTP (REST API under /v1, /v2; photos under /photos;
 * the geocoder under /maps/api/geocode/json) and a WebSocket chat server on another port.
 */
public final class StubServer {
    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "stub-server-http");
        t.setDaemon(true);
        return t;
    });
    private final Api api;
    private final ChatSocket socket;
    private final String apiUrl;
    private volatile boolean down;

    private StubServer(Locations locations) throws IOException {
        store = new Store(locations);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = http.getAddress().getPort();
        apiUrl = "http://127.0.0.1:" + port + "/";
        api = new Api(store, apiUrl + "photos/");
        socket = new ChatSocket(store);
        api.socket = socket;
        http.createContext("/", this::serve);
        http.setExecutor(pool);
    }

    /** Starts both servers on free ports and points the swindr.* system properties at them. */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer(Locations.load());
        s.http.start();
        s.socket.startAndWait();
        System.setProperty("swindr.api", s.apiUrl);
        System.setProperty("swindr.ws", "ws://127.0.0.1:" + s.socket.getPort());
        System.setProperty("swindr.geocode", s.apiUrl + "maps/api/geocode/json");
        return s;
    }

    public void stop() {
        http.stop(0);
        try {
            socket.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
        if (apiUrl.equals(System.getProperty("swindr.api"))) {
            System.clearProperty("swindr.api");
            System.clearProperty("swindr.ws");
            System.clearProperty("swindr.geocode");
        }
    }

    /** The last reset code sent to that email, or null. */
    public String resetCode(String email) {
        synchronized (store) {
            return store.sentCodes.get(email.trim().toLowerCase());
        }
    }

    /** Every token issued so far answers 401 from now on; revoke_token still renews them. */
    public void expireTokens() {
        synchronized (store) {
            store.sessions.values().forEach(s -> s.expiresAt = 0);
        }
    }

    /** While down, every REST request answers HTTP 503, as a back end out of service does. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The minimum X-APP-VERSION (e.g. 100 for 1.0.0) for which check_version gives can_use 1. */
    public void setMinVersion(int version) {
        synchronized (store) {
            store.minVersion = version;
        }
    }

    /** The user's last GPS position as "lat,lon" ("," before any). */
    public String gps(int userId) {
        synchronized (store) {
            return user(userId).gpsLat + "," + user(userId).gpsLon;
        }
    }

    /** The feedback received, each as "user_id: text". */
    public java.util.List<String> feedback() {
        synchronized (store) {
            return java.util.List.copyOf(store.feedback);
        }
    }

    public void setVip(int userId, boolean vip) {
        synchronized (store) {
            User u = user(userId);
            if (vip && !u.isVip()) {
                store.grantVip(u, 30);
            } else if (!vip) {
                u.vipStart = u.vipExpire = 0;
            }
        }
    }

    /**
     * Adds a complete profile: members for the gender born on birth (yyyy-MM-dd), a bio, a lookfor
     * for the other genders, one generated photo, and the first city of the named state (long or
     * short name) of the data file. Returns the user_id.
     */
    public int seedUser(String email, String password, int gender, String nickname, String birth, String stateName) {
        synchronized (store) {
            if (gender < 1 || gender > 3) {
                throw new IllegalArgumentException("gender must be 1, 2 or 3");
            }
            if (store.userByEmail(email) != null) {
                throw new IllegalArgumentException("Email already exists: " + email);
            }
            JsonObject state = Locations.byName(store.locations.states, stateName);
            if (state == null) {
                throw new IllegalArgumentException("Unknown state: " + stateName);
            }
            Store.age(birth); // rejects a malformed date
            User u = store.newUser(email, md5(password), gender, nickname);
            u.state = state;
            u.country = store.locations.country(Locations.str(state, "country_id"));
            u.city = store.locations.citiesOf(Locations.str(state, "id")).get(0);
            for (int type = 1; type <= 2; type++) {
                if (gender == 3 || gender == type) {
                    Member m = store.newMember(type);
                    m.birth = birth;
                    m.height = m.weight = m.sexuality = m.drinking = m.smoking = 1;
                    u.members.add(m);
                }
            }
            u.plus = new Store.Plus();
            u.plus.bio = "Hi, I am " + nickname + " from " + Locations.str(u.city, "name") + ".";
            u.plus.tagline = "New in " + Locations.str(u.city, "name");
            u.plus.dateIdea = "Coffee and a walk";
            u.lookfor.datingType = gender == 1 ? "010" : gender == 2 ? "100" : "111";
            u.lookfor.drinking = u.lookfor.smoking = 3;
            store.addPhoto(u, portrait(u.id), apiUrl + "photos/");
            return u.id;
        }
    }

    /** Lowercase hex MD5 of the UTF-8 bytes. */
    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private User user(int id) {
        User u = store.users.get(id);
        if (u == null) {
            throw new IllegalArgumentException("Unknown user " + id);
        }
        return u;
    }

    /** A small JPEG in a colour derived from the user id. */
    private static byte[] portrait(int userId) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((userId * 0.13f) % 1f, 0.5f, 0.9f));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(28, 16, 40, 40);
        g.fillRect(18, 60, 60, 36);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "").replaceFirst("/+$", "");
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            }
            if (path.startsWith("photos/")) {
                servePhoto(ex, path);
            } else if (path.equals("maps/api/geocode/json")) {
                JsonObject result;
                synchronized (store) {
                    result = store.locations.geocode(params.get("latlng"));
                }
                send(ex, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                serveApi(ex, path, new Api.Req(ex.getRequestMethod(), params, ex.getRequestHeaders()));
            }
        } finally {
            ex.close();
        }
    }

    private void serveApi(HttpExchange ex, String path, Api.Req req) throws IOException {
        JsonObject body = new JsonObject();
        int code = 200;
        try {
            if (down) {
                throw new Api.Fail(503, "Service unavailable");
            }
            JsonElement data;
            synchronized (store) {
                data = api.handle(path, req);
            }
            body.addProperty("status", 200);
            body.addProperty("result", "success");
            if (data != null) {
                body.add("data", data);
            }
        } catch (Api.Fail f) {
            code = f.http;
            body.addProperty("status", f.http == 200 ? 400 : f.http);
            body.addProperty("result", "fail");
            body.addProperty("error", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body.addProperty("status", 500);
            body.addProperty("result", "fail");
            body.addProperty("error", "Internal error: " + e);
        }
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void servePhoto(HttpExchange ex, String path) throws IOException {
        Photo p = null;
        String id = path.substring("photos/".length()).replaceFirst("\\.[a-z]+$", "");
        synchronized (store) {
            if (id.matches("[0-9]{1,9}")) {
                p = store.photos.get(Integer.parseInt(id));
            }
        }
        if (p == null) {
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, p.contentType, p.bytes);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (!key.isEmpty()) {
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
