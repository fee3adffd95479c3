// Stand-in for the app's back end (the REST endpoints of ApiService), used by the tests and the
// start of the app; not part of the app. Every answer is computed from the in-memory Store.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import stubserver.Store.*;

import static stubserver.Store.obj;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** The REST endpoints. Callers hold the Store lock while calling {@link #handle}. */
final class Api {
    /** A refused request: HTTP 200 with the fail envelope, or HTTP 401/403/404. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int http;
        Fail(int http, String message) { super(message); this.http = http; }
    }

    static Fail fail(String message) { return new Fail(200, message); }

    static void failIf(boolean refused, String message) {
        if (refused) {
            throw fail(message);
        }
    }

    /** One request: decoded query and form parameters, headers, and the caller once known. */
    static final class Req {
        final String method;
        final Map<String, String> params;
        final Headers headers;
        Session session;
        User user;

        Req(String method, Map<String, String> params, Headers headers) {
            this.method = method;
            this.params = params;
            this.headers = headers;
        }

        String str(String key) { return params.getOrDefault(key, ""); }
        boolean has(String key) { return !str(key).trim().isEmpty(); }

        int num(String key, int def) {
            String v = str(key).trim();
            if (v.isEmpty()) {
                return def;
            }
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw fail("Invalid " + key);
            }
        }
    }

    private final Store store;
    private final String photoBase;
    private final Map<String, Function<Req, JsonElement>> open = new HashMap<>();
    private final Map<String, Function<Req, JsonElement>> authed = new HashMap<>();
    ChatSocket socket;

    Api(Store store, String photoBase) {
        this.store = store;
        this.photoBase = photoBase;
        open.put("v1/user/login", this::login);
        open.put("v1/user/create", this::create);
        open.put("v1/user/reset_password", this::resetPassword);
        open.put("v1/user/revoke_token", this::revokeToken);
        open.put("v1/country", r -> array(store.locations.countries));
        open.put("v1/state", r -> array(store.locations.statesOf(r.str("country_id"))));
        open.put("v1/city", r -> array(store.locations.citiesOf(r.str("state_id"))));
        open.put("v1/location_lookup", this::locationLookup);
        authed.put("v1/user", r -> user(r.user, r.user, r.num("include_comments", 0) == 1, r.session));
        authed.put("v1/user/info", this::info);
        authed.put("v1/user/logout", r -> { store.sessions.remove(r.session.token); return null; });
        authed.put("v1/user/change_password", this::changePassword);
        authed.put("v1/user/change_email", this::changeEmail);
        authed.put("v1/user/set_disabled", this::setDisabled);
        authed.put("v1/user/feedback", this::feedback);
        authed.put("v1/user/push_switch", this::pushSwitch);
        authed.put("v1/user/update_gps", r -> { setGps(r.user, r); return null; });
        authed.put("v1/user/more_details", this::moreDetails);
        authed.put("v1/user/update/basic", this::updateBasic);
        authed.put("v1/user/update/members", this::updateMembers);
        authed.put("v1/user/update/photos", this::updatePhotos);
        authed.put("v1/user/update/bio", this::updateBio);
        authed.put("v1/user/update/date_idea", r -> { plus(r.user).dateIdea = r.str("date_idea").trim(); return null; });
        authed.put("v1/user/update/lookfor", r -> { r.user.lookfor = lookfor(r); return null; });
        authed.put("v2/user/search", this::search);
        authed.put("v1/user/recommended", this::recommended);
        authed.put("v1/user/like", this::like);
        authed.put("v1/user/like_list", this::likeList);
        authed.put("v2/user/like_me_list", this::likeMeList);
        authed.put("v1/user/hide_like", r -> hideLike(r, true));
        authed.put("v1/user/hide_like_me", r -> hideLike(r, false));
        authed.put("v1/user/bookmark", r -> relate(r, store.bookmarks, true));
        authed.put("v1/user/unbookmark", r -> relate(r, store.bookmarks, false));
        authed.put("v1/user/bookmark_list", r -> relationList(r, store.bookmarks));
        authed.put("v1/user/block", r -> relate(r, store.blocks, true));
        authed.put("v1/user/unblock", r -> relate(r, store.blocks, false));
        authed.put("v1/user/block_list", r -> relationList(r, store.blocks));
        authed.put("v1/user/report", this::report);
        authed.put("v1/user/moment", this::postMoment);
        authed.put("v1/user/buzz", this::buzz);
        authed.put("v1/user/comment", this::comment);
        authed.put("v2/user/convs", this::convs);
        authed.put("v2/user/conv", this::conv);
        authed.put("v1/user/delete_conv", r -> convAction(r, true));
        authed.put("v1/user/mark_read_conv", r -> convAction(r, false));
        authed.put("v1/app/check_version", this::checkVersion);
        authed.put("v1/app/vip_products", this::vipProducts);
        authed.put("v1/app/phurcase", this::purchase);
        authed.put("v1/app/google_in_app_phurcase", this::verifyPurchase);
    }

    /** Runs the endpoint and returns its data (null for calls without data). */
    JsonElement handle(String path, Req r) {
        Function<Req, JsonElement> h = open.get(path);
        if (h == null) {
            h = authed.get(path);
            if (h == null) {
                throw new Fail(404, "Unknown path " + path);
            }
            r.session = store.liveSession(r.str("token"));
            if (r.session == null) {
                throw new Fail(401, "Invalid or expired token");
            }
            r.user = store.users.get(r.session.userId);
            if (r.user.disabled) {
                throw new Fail(403, "This account has been disabled");
            }
            r.user.lastActive = Store.now();
        }
        return h.apply(r);
    }

    // ---- account

    private JsonElement login(Req r) {
        User u = store.userByEmail(r.str("email"));
        failIf(u == null || !StubServer.md5(u.password + r.str("nonce")).equalsIgnoreCase(r.str("pass").trim()), "Incorrect email or password");
        failIf(u.disabled, "This account has been disabled");
        u.lastActive = Store.now();
        return user(u, u, r.num("include_comments", 0) == 1, store.newSession(u.id));
    }

    private JsonElement create(Req r) {
        int gender = r.num("gender", 0);
        String nickname = r.str("nickname").trim(), email = r.str("email").trim();
        failIf(gender < 1 || gender > 3, "Please choose an account type");
        failIf(nickname.isEmpty(), "Nickname is empty");
        checkEmail(email, null);
        failIf(!r.has("password"), "Password is empty");
        JsonObject[] loc = location(r);
        User u = store.newUser(email, r.str("password").trim().toLowerCase(), gender, nickname);
        u.country = loc[0];
        u.state = loc[1];
        u.city = loc[2];
        setGps(u, r);
        return user(u, u, false, store.newSession(u.id));
    }

    private void checkEmail(String email, User self) {
        failIf(!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Invalid email address");
        User other = store.userByEmail(email);
        failIf(other != null && other != self, "Email already exists");
    }

    private void checkPassword(User u, String md5) {
        failIf(!u.password.equalsIgnoreCase(md5.trim()), "Incorrect password");
    }

    private JsonElement resetPassword(Req r) {
        User u = store.userByEmail(r.str("email"));
        failIf(u == null, "No account found with this email");
        String key = u.email.toLowerCase();
        if (!r.has("code") && !r.has("password")) {
            String code = String.format("%06d", store.random.nextInt(1_000_000));
            store.pendingCodes.put(key, code);
            store.sentCodes.put(key, code);
            System.out.println("Reset code for " + u.email + ": " + code);
            return null;
        }
        failIf(!r.str("code").trim().equals(store.pendingCodes.get(key)), "Invalid or expired code");
        failIf(!r.has("password"), "Password is empty");
        store.pendingCodes.remove(key);
        u.password = r.str("password").trim().toLowerCase();
        return null;
    }

    private JsonElement revokeToken(Req r) {
        Session s = store.sessions.get(r.str("token"));
        failIf(s == null || !s.secret.equals(r.str("secret")), "Invalid token or secret");
        failIf(store.users.get(s.userId).disabled, "This account has been disabled");
        return access(store.renew(s));
    }

    private JsonElement changePassword(Req r) {
        failIf(!r.user.password.equalsIgnoreCase(r.str("old_password").trim()), "Old password is incorrect");
        failIf(!r.has("new_password"), "New password is empty");
        r.user.password = r.str("new_password").trim().toLowerCase();
        return null;
    }

    private JsonElement changeEmail(Req r) {
        failIf(!r.user.email.equalsIgnoreCase(r.str("old_email").trim()), "Current email does not match");
        checkPassword(r.user, r.str("password"));
        String email = r.str("new_email").trim();
        checkEmail(email, r.user);
        r.user.email = email;
        return null;
    }

    private JsonElement setDisabled(Req r) {
        checkPassword(r.user, r.str("password"));
        r.user.disabled = true;
        if (socket != null) {
            socket.disconnect(r.user.id);
        }
        return null;
    }

    private JsonElement feedback(Req r) {
        failIf(!r.has("content"), "Feedback is empty");
        store.feedback.add(r.user.id + ": " + r.str("content").trim());
        return null;
    }

    private JsonElement pushSwitch(Req r) {
        int value = r.num("value", -1);
        failIf(value != 0 && value != 1, "Invalid value");
        switch (r.str("type")) {
            case "push_notification" -> r.user.pushNotification = value;
            case "email_notification" -> r.user.emailNotification = value;
            default -> throw fail("Unknown switch type");
        }
        return null;
    }

    private static void setGps(User u, Req r) {
        String lat = r.str("gps_lat").trim(), lon = r.str("gps_lon").trim();
        if (lat.isEmpty() && lon.isEmpty()) {
            return;
        }
        try {
            Double.parseDouble(lat);
            Double.parseDouble(lon);
        } catch (NumberFormatException e) {
            throw fail("Invalid GPS position");
        }
        u.gpsLat = lat;
        u.gpsLon = lon;
    }

    // ---- profile

    private JsonElement moreDetails(Req r) {
        User u = r.user;
        List<Member> members = new ArrayList<>();
        for (int type = 1; type <= 2; type++) {
            if (memberAllowed(u, type)) {
                members.add(member(r, type, store.newMember(type)));
            }
        }
        Lookfor lookfor = lookfor(r);
        failIf(!r.has("bio"), "Please write something about yourself");
        List<byte[]> photos = photos(r);
        failIf(photos.size() > Store.MAX_PHOTOS, "You can have at most " + Store.MAX_PHOTOS + " photos");
        u.members.clear();
        u.members.addAll(members);
        u.lookfor = lookfor;
        u.plus = new Plus();
        u.plus.bio = r.str("bio").trim();
        u.plus.tagline = r.str("tagline").trim();
        u.plus.dateIdea = r.str("date_idea").trim();
        if (!photos.isEmpty()) {
            for (Photo p : new ArrayList<>(u.photos)) {
                store.removePhoto(u, p);
            }
            photos.forEach(b -> store.addPhoto(u, b, photoBase));
        }
        return null;
    }

    private static boolean memberAllowed(User u, int type) {
        return u.gender == 3 || u.gender == type;
    }

    /** Reads the member fields with suffix _type into m, checking the birth date. */
    private static Member member(Req r, int type, Member m) {
        String birth = r.str("birth_" + type).trim();
        int age;
        try {
            age = Store.age(LocalDate.parse(birth).toString());
        } catch (RuntimeException e) {
            throw fail("Please enter a birthday (yyyy-MM-dd)");
        }
        failIf(age < 18 || age > 120, "You must be at least 18 years old");
        m.birth = birth;
        m.height = r.num("height_" + type, 0);
        m.weight = r.num("weight_" + type, 0);
        m.sexuality = r.num("sexuality_" + type, 0);
        m.drinking = r.num("drinking_" + type, 0);
        m.smoking = r.num("smoking_" + type, 0);
        return m;
    }

    private static Lookfor lookfor(Req r) {
        Lookfor l = new Lookfor();
        l.datingType = r.str("dating_type").trim();
        failIf(genders(l.datingType).isEmpty(), "Please choose who you would like to meet");
        l.minAge = r.num("min_age", 18);
        l.maxAge = r.num("max_age", 99);
        failIf(l.minAge < 18 || l.maxAge < l.minAge, "Invalid age range");
        l.drinking = r.num("drinking", 0);
        l.smoking = r.num("smoking", 0);
        return l;
    }

    /** Genders named by "110"-style flags (man, woman, couple) or a list such as "1,2". */
    static Set<Integer> genders(String s) {
        Set<Integer> out = new LinkedHashSet<>();
        String t = s == null ? "" : s.trim();
        if (t.matches("[01]{3}")) {
            for (int i = 0; i < 3; i++) {
                if (t.charAt(i) == '1') {
                    out.add(i + 1);
                }
            }
            return out;
        }
        for (String part : t.split("[^0-9]+")) {
            if (part.matches("[123]")) {
                out.add(Integer.parseInt(part));
            }
        }
        return out;
    }

    /** The non-empty photo_1..photo_6 fields, base64-decoded. */
    private static List<byte[]> photos(Req r) {
        List<byte[]> out = new ArrayList<>();
        for (int i = 1; i <= Store.MAX_PHOTOS; i++) {
            String data = r.str("photo_" + i).trim();
            if (data.isEmpty()) {
                continue;
            }
            int comma = data.indexOf("base64,");
            if (comma >= 0) {
                data = data.substring(comma + 7);
            }
            data = data.replace(' ', '+').replace('-', '+').replace('_', '/');
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(data);
            } catch (IllegalArgumentException e) {
                throw fail("Invalid photo data");
            }
            failIf(bytes.length == 0, "Invalid photo data");
            out.add(bytes);
        }
        return out;
    }

    private JsonElement updateBasic(Req r) {
        String nickname = r.str("nickname").trim();
        failIf(nickname.isEmpty(), "Nickname is empty");
        JsonObject[] loc = location(r);
        r.user.nickname = nickname;
        r.user.country = loc[0];
        r.user.state = loc[1];
        r.user.city = loc[2];
        return null;
    }

    /** country_id, state_id, city_id checked against the data file; "0" or "" means none. */
    private JsonObject[] location(Req r) {
        Locations l = store.locations;
        JsonObject country = l.country(r.str("country_id").trim());
        failIf(country == null, "Please choose your location");
        String stateId = r.str("state_id").trim(), cityId = r.str("city_id").trim();
        JsonObject state = place(l.state(stateId), stateId, "country_id", country, "Unknown state");
        return new JsonObject[] {country, state, place(l.city(cityId), cityId, "state_id", state, "Unknown city")};
    }

    /** The place of the id ("" or "0" for none), which must belong to the parent place. */
    private static JsonObject place(JsonObject found, String id, String parentKey, JsonObject parent, String error) {
        if (id.isEmpty() || id.equals("0")) {
            return null;
        }
        failIf(found == null || parent == null || !Locations.str(found, parentKey).equals(Locations.str(parent, "id")), error);
        return found;
    }

    private JsonElement updateMembers(Req r) {
        int type = r.params.containsKey("birth_1") ? 1 : r.params.containsKey("birth_2") ? 2 : 0;
        failIf(type == 0 || !memberAllowed(r.user, type), "No such member in this account");
        Member m = null;
        for (Member x : r.user.members) {
            if (x.type == type) {
                m = x;
            }
        }
        Member updated = member(r, type, m == null ? store.newMember(type) : m);
        if (m == null) {
            r.user.members.add(updated);
        }
        return null;
    }

    private JsonElement updatePhotos(Req r) {
        User u = r.user;
        List<Photo> deleted = new ArrayList<>();
        for (String id : r.str("delete_photo_ids").split("[^0-9]+")) {
            if (id.isEmpty()) {
                continue;
            }
            Photo p = store.photos.get(Integer.parseInt(id));
            failIf(p == null || p.userId != u.id, "Unknown photo " + id);
            deleted.add(p);
        }
        List<byte[]> added = photos(r);
        failIf(u.photos.size() - deleted.size() + added.size() > Store.MAX_PHOTOS, "You can have at most " + Store.MAX_PHOTOS + " photos");
        deleted.forEach(p -> store.removePhoto(u, p));
        added.forEach(b -> store.addPhoto(u, b, photoBase));
        return null;
    }

    private JsonElement updateBio(Req r) {
        failIf(!r.has("bio"), "Bio is empty");
        plus(r.user).bio = r.str("bio").trim();
        plus(r.user).tagline = r.str("tagline").trim();
        return null;
    }

    private static Plus plus(User u) {
        if (u.plus == null) {
            u.plus = new Plus();
        }
        return u.plus;
    }

    private JsonElement info(Req r) {
        User u = store.users.get(r.num("user_id", 0));
        failIf(u == null, "User not found");
        failIf(u.disabled, "This account has been disabled");
        failIf(store.blocks.containsKey(new Edge(u.id, r.user.id)), "This user is not available");
        return user(u, r.user, r.num("include_comments", 0) == 1, u == r.user ? r.session : null);
    }

    // ---- search

    /**
     * Complete, enabled profiles other than the viewer with no block either way, filtered by
     * gender, location, age (any member of a couple in range) and activity, by user id.
     * activity: 0 any; 1 active in the last 5 minutes (online now); 2 last day; 3 last 7 days; 4+ last 30 days.
     */
    private JsonElement search(Req r) {
        Set<Integer> genders = genders(r.str("gender"));
        String country = r.str("country_id").trim(), state = r.str("state_id").trim(), city = r.str("city_id").trim();
        int minAge = r.num("min_age", 0), maxAge = r.num("max_age", 0), activity = r.num("activity", 0);
        long[] windows = {0, 300, 86400, 7 * 86400, 30 * 86400};
        long since = activity <= 0 ? 0 : Store.now() - windows[Math.min(activity, 4)];
        List<User> found = new ArrayList<>();
        for (User u : candidates(r.user)) {
            if ((genders.isEmpty() || genders.contains(u.gender))
                    && matches(u.country, country) && matches(u.state, state) && matches(u.city, city)
                    && ageMatches(u, minAge, maxAge) && u.lastActive >= since) {
                found.add(u);
            }
        }
        return userPage(r, found, u -> user(u, r.user, false, null));
    }

    /** Up to 20 profiles that fit the viewer's lookfor, leaving out those already liked. */
    private JsonElement recommended(Req r) {
        Lookfor l = r.user.lookfor;
        Set<Integer> genders = genders(l.datingType);
        JsonArray out = new JsonArray();
        for (User u : candidates(r.user)) {
            if (out.size() < 20 && (genders.isEmpty() || genders.contains(u.gender))
                    && ageMatches(u, l.minAge, l.maxAge) && !store.likes(r.user.id, u.id)) {
                out.add(user(u, r.user, false, null));
            }
        }
        return out;
    }

    private List<User> candidates(User viewer) {
        List<User> out = new ArrayList<>();
        for (User u : store.users.values()) {
            if (u != viewer && u.complete() && store.visible(viewer, u)) {
                out.add(u);
            }
        }
        return out;
    }

    private static boolean matches(JsonObject place, String id) {
        return id.isEmpty() || id.equals("0") || place != null && Locations.str(place, "id").equals(id);
    }

    private static boolean ageMatches(User u, int min, int max) {
        if (min <= 0 && max <= 0) {
            return true;
        }
        for (Member m : u.members) {
            int age = Store.age(m.birth);
            if ((min <= 0 || age >= min) && (max <= 0 || age <= max)) {
                return true;
            }
        }
        return false;
    }

    // ---- likes, bookmarks, blocks

    /** The to_id user, who must exist, be enabled and not be the caller. */
    private User target(Req r) {
        User u = store.users.get(r.num("to_id", 0));
        failIf(u == null || u.disabled, "User not found");
        failIf(u == r.user, "You cannot do this to yourself");
        return u;
    }

    private JsonElement like(Req r) {
        User to = target(r);
        failIf(store.blockedEither(r.user.id, to.id), "You cannot like this user");
        Like l = store.likes.get(new Edge(r.user.id, to.id));
        if (l != null) {
            l.hiddenByFrom = false; // liking again shows the user in the like list again
            return null;
        }
        l = new Like(r.user.id, to.id);
        l.time = Store.now();
        store.likes.put(new Edge(r.user.id, to.id), l);
        pushLikeCount(to);
        return null;
    }

    private void pushLikeCount(User u) {
        if (socket != null) {
    socket.push(u.id, obj("t", "like_unviewed_cnt", "cnt", store.unviewedLikes(u)));
        }
    }

    private JsonElement likeList(Req r) {
        List<Like> list = new ArrayList<>();
        for (Like l : store.likes.values()) {
            if (l.from == r.user.id && !l.hiddenByFrom && store.visible(r.user, store.users.get(l.to))) {
                list.add(l);
            }
        }
        list.sort(Comparator.comparingLong((Like l) -> l.time).reversed());
        return userPage(r, list, l -> user(store.users.get(l.to), r.user, false, null));
    }

    /**
     * Who likes the caller; each like shows is_viewed 0 the first time it is listed. No count is
     * pushed here: the app reloads this list on every count, which would unmark the new likes.
     */
    private JsonElement likeMeList(Req r) {
        List<Like> list = new ArrayList<>();
        for (Like l : store.likes.values()) {
            if (l.to == r.user.id && !l.hiddenByTo && store.visible(r.user, store.users.get(l.from))) {
                list.add(l);
            }
        }
        list.sort(Comparator.comparingLong((Like l) -> l.time).reversed());
        return userPage(r, list, l -> {
            JsonObject o = user(store.users.get(l.from), r.user, false, null);
            o.addProperty("is_viewed", l.viewed ? 1 : 0);
            l.viewed = true;
            return o;
        });
    }

    private JsonElement hideLike(Req r, boolean mine) {
        int other = r.num("to_id", 0);
        Like l = mine ? store.likes.get(new Edge(r.user.id, other)) : store.likes.get(new Edge(other, r.user.id));
        failIf(l == null, "Like not found");
        if (mine) {
            l.hiddenByFrom = true;
        } else {
            l.hiddenByTo = true;
            l.viewed = true;
        }
        return null;
    }

    private JsonElement relate(Req r, Map<Edge, Long> relation, boolean add) {
        Edge e = new Edge(r.user.id, add ? target(r).id : r.num("to_id", 0));
        if (add) {
            relation.putIfAbsent(e, Store.now());
        } else {
            relation.remove(e);
        }
        return null;
    }

    private JsonElement relationList(Req r, Map<Edge, Long> relation) {
        List<User> list = new ArrayList<>();
        for (Edge e : relation.keySet()) {
            User u = store.users.get(e.to());
            if (e.from() == r.user.id && !u.disabled && (relation == store.blocks || store.visible(r.user, u))) {
                list.add(0, u);
            }
        }
        return userPage(r, list, u -> user(u, r.user, false, null));
    }

    private JsonElement report(Req r) {
        store.reports.add(new Edge(r.user.id, target(r).id));
        return null;
    }

    // ---- moments and comments

    private JsonElement postMoment(Req r) {
        String text = r.str("moment").trim();
        failIf(text.isEmpty(), "Moment is empty");
        failIf(text.length() > 200, "Moment is too long (at most 200 characters)");
        store.addMoment(r.user.id, text);
        return null;
    }

    private JsonElement buzz(Req r) {
        List<Moment> list = new ArrayList<>();
        for (Moment m : store.moments) {
            if (store.visible(r.user, store.users.get(m.userId()))) {
                list.add(0, m);
            }
        }
        JsonArray buzz = new JsonArray();
        int page = page(r), perPage = perPage(r);
        for (Moment m : slice(list, page, perPage)) {
            User u = store.users.get(m.userId());
            JsonObject from = obj("photo_url", u.photoUrl(), "nickname", u.nickname, "user_id", u.id, "gender", u.gender, "status", u.disabled ? 1 : 0);
            buzz.add(obj("id", m.id(), "type", "moment", "text", m.text(), "created_at", m.createdAt(), "from", from));
        }
        return list(list.size(), page, perPage, "buzz", buzz);
    }

    /** POST adds a comment to a home page; GET lists a home page's comments, newest first. */
    private JsonElement comment(Req r) {
        int homepage = r.num("homepage_id", 0);
        if (!"POST".equalsIgnoreCase(r.method)) {
            return comments(homepage == 0 ? r.user.id : homepage, r.user, page(r), perPage(r), r.num("min_comment_id", 0));
        }
        String text = r.str("comment").trim();
        User owner = store.users.get(homepage);
        failIf(owner == null || owner.disabled, "User not found");
        failIf(store.blockedEither(r.user.id, owner.id), "You cannot comment on this profile");
        failIf(text.isEmpty(), "Comment is empty");
        failIf(text.length() > 500, "Comment is too long (at most 500 characters)");
        store.addComment(owner.id, r.user.id, text);
        return null;
    }

    /** CommentInfoList of a home page: comments with id > minId, newest first, by writers shown. */
    private JsonObject comments(int homepage, User viewer, int page, int perPage, int minId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : store.comments) {
            if (c.homepageId() == homepage && c.id() > minId && store.visible(viewer, store.users.get(c.authorId()))) {
                list.add(0, c);
            }
        }
        JsonArray items = new JsonArray();
        for (Comment c : slice(list, page, perPage)) {
            items.add(obj("id", c.id(), "homepage_id", c.homepageId(), "comment", c.text(), "created_at", c.createdAt(),
                    "user", user(store.users.get(c.authorId()), viewer, false, null)));
        }
        return obj("total", list.size(), "comments", items);
    }

    // ---- conversations

    private JsonElement convs(Req r) {
        List<Conv> list = new ArrayList<>();
        for (Conv c : store.convs.values()) {
            if ((c.a == r.user.id || c.b == r.user.id) && !c.visibleTo(r.user.id).isEmpty()
                    && !store.users.get(c.other(r.user.id)).disabled) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingInt((Conv c) -> last(c.visibleTo(r.user.id)).id()).reversed());
        JsonArray items = new JsonArray();
        for (Conv c : slice(list, page(r), perPage(r))) {
            User other = store.users.get(c.other(r.user.id));
            JsonObject with = obj("nickname", other.nickname, "photo_url", other.photoUrl(), "user_id", other.id,
                    "is_other_side_sent", store.otherSideSent(r.user.id, other.id), "is_vip", other.isVip(), "status", other.disabled ? 1 : 0);
            items.add(obj("conv_id", c.id, "unread_cnt", c.unread.getOrDefault(r.user.id, 0), "with", with,
                    "last_message", message(last(c.visibleTo(r.user.id)), r.user.id)));
        }
        return obj("total", list.size(), "list", items);
    }

    /**
     * Messages with with_id (id > min_id when min_id > 0). Page 1 holds the newest per_page
     * messages; within a page the oldest comes first.
     */
    private JsonElement conv(Req r) {
        User other = store.users.get(r.num("with_id", 0));
        failIf(other == null, "User not found");
        Conv c = store.convBetween(r.user.id, other.id);
        int minId = r.num("min_id", 0);
        List<Message> newestFirst = new ArrayList<>();
        if (c != null) {
            for (Message m : c.visibleTo(r.user.id)) {
                if (m.id() > minId) {
                    newestFirst.add(0, m);
                }
            }
        }
        List<Message> page = new ArrayList<>(slice(newestFirst, page(r), perPage(r)));
        page.sort(Comparator.comparingInt(m -> m.id()));
        JsonArray items = new JsonArray();
        page.forEach(m -> items.add(message(m, r.user.id)));
        return obj("total", newestFirst.size(), "conv_id", c == null ? 0 : c.id, "list", items);
    }

    /** delete_conv hides the messages so far from the caller; mark_read_conv clears unread. */
    private JsonElement convAction(Req r, boolean delete) {
        Conv c = store.convs.get(r.num("conv_id", 0));
        failIf(c == null || (c.a != r.user.id && c.b != r.user.id), "Conversation not found");
        if (delete && !c.messages.isEmpty()) {
            c.clearedUpTo.put(r.user.id, last(c.messages).id());
        }
        c.unread.put(r.user.id, 0);
        if (socket != null) {
            socket.push(r.user.id, ChatSocket.unread(store.unreadMessages(r.user.id)));
        }
        return null;
    }

    /** MessageInfoSub as seen by the viewer: user_id is the other side of the conversation. */
    static JsonObject message(Message m, int viewerId) {
        return obj("id", m.id(), "from_id", m.fromId(), "to_id", m.toId(), "user_id", m.fromId() == viewerId ? m.toId() : m.fromId(),
                "message", m.text(), "time", m.time(), "addtime", addtime(m.time()), "type", 1, "state", 1);
    }

    static String addtime(long epochSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochSeconds * 1000));
    }

    private static <T> T last(List<T> list) { return list.get(list.size() - 1); }

    // ---- app and VIP

    /** can_use is 1 when the X-APP-VERSION header (digits) is at least the minimum version. */
    private JsonElement checkVersion(Req r) {
        String header = r.headers.getFirst("X-APP-VERSION");
        int version;
        try {
            version = header == null ? 0 : Integer.parseInt(header.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            version = 0;
        }
        boolean canUse = version >= store.minVersion;
        return obj("new_version", store.latestVersion, "can_use", canUse,
                "version_message", canUse ? "" : "This version is no longer supported. Please update the app.");
    }

    private JsonElement vipProducts(Req r) {
        JsonArray vips = new JsonArray();
        for (Product p : store.products) {
            vips.add(obj("id", p.id(), "amount", p.amount(), "title", p.title()));
        }
        return obj("vips", vips);
    }

    private JsonElement purchase(Req r) {
        Product p = store.product(r.str("product_id").trim());
        failIf(p == null, "Unknown product");
        Order o = store.newOrder(r.user.id, p);
        return obj("trx_id", o.trxId, "amount", p.amount(), "buy_status", "pending");
    }

    /** Completes an open order of the caller when purchase_data names the order's product. */
    private JsonElement verifyPurchase(Req r) {
        Order o = store.orders.get(r.str("trx_id").trim());
        failIf(o == null || o.userId != r.user.id, "Unknown order");
        failIf(o.done, "This order is already completed");
        String productId;
        try {
            JsonObject data = JsonParser.parseString(r.str("purchase_data")).getAsJsonObject();
            productId = data.get("productId").getAsString();
        } catch (RuntimeException e) {
            throw fail("Invalid purchase data");
        }
        failIf(!o.productId.equals(productId), "The purchase does not match the order");
        o.done = true;
        store.grantVip(r.user, store.product(o.productId).days());
        return null;
    }

    // ---- locations

    private JsonElement locationLookup(Req r) {
        Locations l = store.locations;
        JsonObject country = Locations.byName(l.countries, r.str("country"));
        failIf(country == null, "Unknown country");
        String countryId = Locations.str(country, "id");
        JsonObject state = Locations.byName(l.statesOf(countryId), r.str("state"));
        JsonObject city = Locations.cityByName(
                state != null ? l.citiesOf(Locations.str(state, "id")) : l.citiesOfCountry(countryId), r.str("city"));
        if (state == null && city != null) {
            state = l.state(Locations.str(city, "state_id"));
        }
        return obj("country", country.deepCopy(), "state", copy(state), "city", copy(city));
    }

    // ---- views

    /**
     * UserInfo of u as seen by the viewer. The viewer's own data adds email, push_switch and, when
     * a session is given, access; another user's data carries the viewer-relative flags.
     */
    JsonObject user(User u, User viewer, boolean withComments, Session session) {
        boolean self = u == viewer, vip = u.isVip();
        JsonArray members = new JsonArray();
        for (Member m : u.members) {
            members.add(obj("id", m.id, "user_id", u.id, "type", m.type, "birth", m.birth, "height", m.height,
                    "weight", m.weight, "sexuality", m.sexuality, "drinking", m.drinking, "smoking", m.smoking));
        }
        JsonArray photos = new JsonArray();
        u.photos.forEach(p -> photos.add(obj("id", p.id, "type", 1, "url", p.url, "degree", 0)));
        Lookfor l = u.lookfor;
        Like theirLike = store.likes.get(new Edge(u.id, viewer.id));
        JsonObject o = obj("user_id", u.id, "nickname", u.nickname, "email", self ? u.email : "", "gender", u.gender,
                "status", u.disabled ? 1 : 0, "photo_url", u.photoUrl(),
                "is_vip", vip, "vip_start_time", vip ? u.vipStart : 0, "vip_expire_time", vip ? u.vipExpire : 0,
                "country", copy(u.country), "state", copy(u.state), "city", copy(u.city),
                "members", members, "photos", photos,
                "plus", u.plus == null ? null : obj("user_id", u.id, "bio", u.plus.bio, "tagline", u.plus.tagline, "date_idea", u.plus.dateIdea),
                "lookfor", obj("user_id", u.id, "dating_type", l.datingType, "min_age", l.minAge, "max_age", l.maxAge,
                        "drinking", l.drinking, "smoking", l.smoking),
                "is_liked", !self && store.likes(viewer.id, u.id),
                "is_bookmarked", !self && store.bookmarks.containsKey(new Edge(viewer.id, u.id)),
                "is_blocked", !self && store.blocks.containsKey(new Edge(viewer.id, u.id)),
                "is_other_side_sent", !self && store.otherSideSent(viewer.id, u.id),
                "is_viewed", !self && theirLike != null && theirLike.viewed);
        if (self) {
            o.add("push_switch", obj("push_notification", u.pushNotification, "email_notification", u.emailNotification));
        }
        if (withComments) {
            o.add("comments", comments(u.id, viewer, 1, 5, 0));
        }
        if (session != null) {
            o.add("access", access(session));
        }
        return o;
    }

    static JsonObject access(Session s) {
        return obj("token", s.token, "secret", s.secret, "expires", (int) Math.max(0, s.expiresAt - Store.now()));
    }

    private <T> JsonObject userPage(Req r, List<T> all, Function<T, JsonObject> view) {
        int page = page(r), perPage = perPage(r);
        JsonArray users = new JsonArray();
        for (T t : slice(all, page, perPage)) {
            users.add(view.apply(t));
        }
        return list(all.size(), page, perPage, "users", users);
    }

    private static JsonObject list(int total, int page, int perPage, String key, JsonArray items) {
        return obj("total", total, "page", page, "per_page", perPage, key, items);
    }

    private static int page(Req r) { return Math.max(1, r.num("page", 1)); }

    private static int perPage(Req r) {
        int n = r.num("per_page", 20);
        return n <= 0 ? 20 : n;
    }

    private static <T> List<T> slice(List<T> all, int page, int perPage) {
        long from = (long) (page - 1) * perPage;
        return from >= all.size() ? List.of() : all.subList((int) from, (int) Math.min(all.size(), from + perPage));
    }

    private static JsonElement copy(JsonObject o) { return o == null ? JsonNull.INSTANCE : o.deepCopy(); }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(o -> a.add(o.deepCopy()));
        return a;
    }
}
