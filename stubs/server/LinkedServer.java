// Stand-in for the app's server (the real one can't be had here): in-memory, for runs and tests.
// It serves every call of the app's LinkedAPI on 127.0.0.1, keeps all state as Gson JsonObjects and
// answers with the JSON names of the app's entities (dates UTC "yyyy-MM-dd'T'HH:mm:ss").
// A location upload within 100 m of an ONGOING event's place counts as an accepted member reaching it.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Supplier;

public final class LinkedServer {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** The User fields the server keeps; client-only fields (selected, phoneList...) are dropped. */
    private static final String[] USER_KEYS = {"name", "phone", "android_id", "status", "battery_level",
            "image", "token", "agreement_timestamp", "location"};
    private static final String[] EVENT_KEYS = {"name", "duration", "durationDefault", "location", "start_date", "image"};
    // Push types, as the app's Constants names them.
    private static final String GROUP_CREATED = "group_created", MEMBER_ADDED = "member_added",
            MEMBER_REMOVED = "member_removed", MEMBER_EXITED = "member_exited", EVENT_INVITE = "event_invite",
            EVENT_UPDATED = "event_updated", EVENT_DELETED = "event_deleted", EVENT_ACCEPTED = "event_accepted",
            EVENT_REJECTED = "event_rejected", EVENT_MEMBER_EXITED = "event_member_exited",
            EVENT_MEMBER_ADDED = "event_member_added", IMAGE_UPLOADED = "image_uploaded", USER_LINKED = "user_linked",
            REACHED_DESTINATION = "user_reached_destination", REACHED_ALL_DESTINATIONS = "user_reached_all_destinations";
    private static final String ACCEPTED = "ACCEPTED", REJECTED = "REJECTED", WAITLISTED = "WAITLISTED";
    private static final double REACH_METRES = 100;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    private final Map<String, JsonObject> events = new LinkedHashMap<>();
    private final Map<String, JsonObject> images = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> history = new HashMap<>();
    private final Map<String, List<JsonObject>> messages = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Request.Part> files = new HashMap<>();
    private final List<String[]> received = new ArrayList<>();
    private HttpServer http;
    private ExecutorService pool;

    /** An answer: status, body bytes, content type and an optional Set-Cookie value. */
    private static final class Reply {
        final int code;
        final byte[] body;
        final String type;
        String cookie;

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    private LinkedServer() {
    }

    // ---------------------------------------------------------------- public API

    public static LinkedServer start() {
        try {
            LinkedServer s = new LinkedServer();
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            s.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "linked-server");
                t.setDaemon(true);
                return t;
            });
            s.http.setExecutor(s.pool);
            s.http.createContext("/", s::exchange);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    public synchronized void expireSessions() {
        sessions.clear();
    }

    public synchronized JsonObject user(String phoneOrId) {
        return findUser(phoneOrId);
    }

    /** Stored groups: members are user ids here (answers carry whole users). */
    public synchronized List<JsonObject> groups() {
        return new ArrayList<>(groups.values());
    }

    /** Stored events: owner and group are ids here, and there is no computed status. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events.values());
    }

    public synchronized List<JsonObject> messages(String userId) {
        return new ArrayList<>(messages.getOrDefault(userId, new ArrayList<>()));
    }

    public synchronized List<String> received(String path) {
        List<String> out = new ArrayList<>();
        for (String[] r : received)
            if (r[0].startsWith(path)) out.add(r[1]);
        return out;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = new Request(ex);
            synchronized (this) {
                received.add(new String[]{r.path, r.describe()});
                reply = route(r);
            }
        } catch (JsonParseException | IllegalStateException | ClassCastException | NumberFormatException e) {
            reply = status(400);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = status(500);
        }
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.cookie != null) ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        ex.close();
    }

    private Reply json(JsonElement e) {
        return new Reply(200, gson.toJson(e).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private Reply string(String s) {
        return json(new JsonPrimitive(s));
    }

    private static Reply status(int code) {
        return new Reply(code, new byte[0], null);
    }

    private Reply found(JsonElement e) {
        return e == null ? status(404) : json(e);
    }

    /** Runs the handler only for a caller with a live session. */
    private static Reply as(String me, Supplier<Reply> handler) {
        return me == null ? status(401) : handler.get();
    }

    private Reply route(Request r) {
        if (r.is("GET", "/files/{name}")) {
            Request.Part f = files.get(r.param(0));
            return f == null ? status(404) : new Reply(200, f.data, f.type == null ? "application/octet-stream" : f.type);
        }
        // Open without a session.
        if (r.is("POST", "/api/user/validate/check")) return check(r.form.get("phone"), r.form.get("android_id"));
        if (r.is("POST", "/api/user/verify")) return plausiblePhone(r.form.get("phone")) ? string("ok") : status(400);
        if (r.is("POST", "/api/user/validate")) return newCode(r.form.get("phone"));
        if (r.is("POST", "/api/user/validate/resend")) return newCode(r.form.get("phone"));
        if (r.is("POST", "/api/user/validate/schedule")) return schedule(r.form.get("phone"));
        if (r.is("POST", "/api/user/validate/confirm")) return confirm(r.form.get("phone"), r.form.get("code"));
        if (r.is("GET", "/api/user/{phone}")) return found(findUser(r.param(0)));
        if (r.is("PUT", "/api/user")) return upsert(obj(r.json(gson, "user")), null);
        if (r.is("POST", "/api/user/update")) {
            Request.Part f = r.file();
            return upsert(obj(r.json(gson, "user")), f == null ? null : store(f));
        }
        if (r.is("POST", "/api/user/auth")) return auth(r.form.get("phone"));

        String me = r.session == null ? null : sessions.get(r.session);
        if (me != null && !users.containsKey(me)) me = null;
        final String caller = me;
        // Users
        if (r.is("POST", "/api/user/logout")) return as(caller, () -> logout(r.session, caller));
        if (r.is("DELETE", "/api/user/{id}")) return as(caller, () -> deleteUser(r.param(0), caller));
        if (r.is("POST", "/api/user/check")) return as(caller, () -> checkUsers(r.json(gson, null)));
        if (r.is("POST", "/api/user/notify")) return as(caller, () -> notifyUsers(r.json(gson, null), caller));
        if (r.is("PUT", "/api/user/location/update")) return as(caller, () -> updateLocation(obj(r.json(gson, null)), caller));
        if (r.is("GET", "/api/message")) return as(caller, () -> json(gson.toJsonTree(messages.getOrDefault(caller, new ArrayList<>()))));
        if (r.is("POST", "/api/mailer/feedback") || r.is("POST", "/api/mailer/help"))
            return as(caller, () -> r.form.get("text") == null ? status(400) : status(200));
        // Groups
        if (r.is("GET", "/api/group/{userId}")) return as(caller, () -> listGroups(r.param(0), null));
        if (r.is("GET", "/api/group/filtered/{id}/{other}")) return as(caller, () -> listGroups(r.param(0), r.param(1)));
        if (r.is("GET", "/api/group/members/{id}")) return as(caller, () -> {
            JsonObject g = groups.get(r.param(0));
            return g == null ? status(404) : json(usersOut(g.getAsJsonArray("members")));
        });
        if (r.is("POST", "/api/group")) return as(caller, () -> createGroup(obj(r.json(gson, "group")), r.file(), caller));
        if (r.is("POST", "/api/group/update/simple")) return as(caller, () -> updateGroup(r.form.get("group_id"),
                r.form.get("name"), r.form.get("image")));
        if (r.is("POST", "/api/group/update")) return as(caller, () -> {
            JsonObject in = obj(r.json(gson, "group"));
            Request.Part f = r.file();
            if (in == null) return status(400);
            return updateGroup(str(in, "_id"), str(in, "name"), f != null ? store(f) : str(in, "image"));
        });
        if (r.is("PUT", "/api/group/exit")) return as(caller, () -> exitGroup(r.form.get("group_id"), r.form.get("user_id"), caller));
        if (r.is("POST", "/api/group/member/add")) return as(caller, () -> addMember(r.form.get("group_id"),
                r.form.get("user_to_add_id"), r.form.get("user_who_added"), caller));
        if (r.is("DELETE", "/api/group/member/{group}/{member}")) return as(caller, () -> removeMember(r.param(0), r.param(1), caller));
        // Events
        if (r.is("GET", "/api/event/{userId}")) return as(caller, () -> listEvents(r.param(0)));
        if (r.is("POST", "/api/event")) return as(caller, () -> createEvent(obj(r.json(gson, "event")), r.file(), caller));
        if (r.is("PUT", "/api/event")) return as(caller, () -> editEvent(obj(r.json(gson, "event")), r.file(), caller));
        if (r.is("POST", "/api/event/members/add/{id}")) return as(caller, () -> addEventMembers(r.param(0), r.json(gson, null), caller));
        if (r.is("PUT", "/api/event/accept/{id}")) return as(caller, () -> answerEvent(r.param(0), obj(r.json(gson, null)), caller, ACCEPTED));
        if (r.is("PUT", "/api/event/reject/{id}")) return as(caller, () -> answerEvent(r.param(0), obj(r.json(gson, null)), caller, REJECTED));
        if (r.is("PUT", "/api/event/exit")) return as(caller, () -> exitEvent(r.form.get("event_id"), r.form.get("user_id"), caller));
        if (r.is("DELETE", "/api/event/{id}")) return as(caller, () -> deleteEvent(r.param(0), caller));
        // Locations
        if (r.is("GET", "/api/location/{id}")) return as(caller, () -> json(points(r.param(0), r.query)));
        if (r.is("GET", "/api/location/last/{id}")) return as(caller, () -> {
            JsonArray pts = points(r.param(0), r.query);
            return pts.size() == 0 ? status(204) : json(pts.get(pts.size() - 1));
        });
        if (r.is("GET", "/api/location/group/last/{id}")) return as(caller, () -> {
            JsonObject g = groups.get(r.param(0));
            return g == null ? status(404) : json(lastPoints(ids(g.getAsJsonArray("members")), r.query));
        });
        if (r.is("GET", "/api/location/event/last/{id}")) return as(caller, () -> {
            JsonObject e = events.get(r.param(0));
            return e == null ? status(404) : json(lastPoints(participants(e), r.query));
        });
        // Images
        if (r.is("PUT", "/api/image")) return as(caller, () -> uploadImage(obj(r.json(gson, "image")), r.file(), caller));
        if (r.is("DELETE", "/api/image/{id}")) return as(caller, () -> images.remove(r.param(0)) == null ? status(404) : status(200));
        if (r.is("GET", "/api/image/event/{id}")) return as(caller, () -> listImages(r.param(0), null, caller));
        if (r.is("GET", "/api/image/user/{event}/{user}")) return as(caller, () -> listImages(r.param(0), r.param(1), caller));
        return status(404);
    }

    // ---------------------------------------------------------------- validation

    private Reply check(String phone, String androidId) {
        JsonObject u = byPhone(phone);
        String stored = u == null ? null : str(u, "android_id");
        return string(stored != null && !stored.equals(androidId) ? "user_logged_out" : "ok");
    }

    private static boolean plausiblePhone(String phone) {
        if (phone == null || !phone.trim().matches("\\+?[0-9 ().-]+")) return false;
        int digits = digits(phone).length();
        return digits >= 7 && digits <= 15;
    }

    private Reply newCode(String phone) {
        if (!plausiblePhone(phone)) return status(400);
        String code = String.valueOf(10000 + random.nextInt(90000));
        pendingCodes.put(phone, code);
        lastCodes.put(phone, code);
        System.out.println("SMS to " + phone + ": code " + code);
        return status(200);
    }

    /** A scheduled call reads out the current code (a new one when none is pending). */
    private Reply schedule(String phone) {
        String code = pendingCodes.get(phone);
        if (code == null) return newCode(phone);
        System.out.println("Call to " + phone + ": code " + code);
        return status(200);
    }

    private Reply confirm(String phone, String code) {
        String right = pendingCodes.get(phone);
        if (right == null || !right.equals(code)) return status(400);
        pendingCodes.remove(phone);
        return status(200);
    }

    // ---------------------------------------------------------------- users

    private Reply upsert(JsonObject in, String imageUrl) {
        if (in == null) return status(400);
        if (imageUrl != null) in.addProperty("image", imageUrl);
        JsonObject u = users.get(str(in, "_id"));
        if (u == null) u = byPhone(str(in, "phone"));
        JsonObject holder = byPhone(str(in, "phone"));
        if (holder != null && holder != u) return status(409);
        if (u == null) {
            if (!plausiblePhone(str(in, "phone"))) return status(400);
            u = new JsonObject();
            u.addProperty("_id", newId());
            users.put(str(u, "_id"), u);
        }
        for (String k : USER_KEYS) {
            JsonElement v = in.get(k);
            if (v == null || v.isJsonNull()) continue;
            if (k.equals("token") && (str(in, k) == null || str(in, k).isEmpty())) continue;
            u.add(k, v.deepCopy());
        }
        return json(u);
    }

    private Reply auth(String phone) {
        JsonObject u = byPhone(phone);
        if (u == null) return status(404);
        String token = newId() + newId();
        sessions.put(token, str(u, "_id"));
        Reply reply = json(u);
        reply.cookie = Request.COOKIE + "=" + token + "; Path=/";
        return reply;
    }

    private Reply logout(String session, String me) {
        sessions.remove(session);
        return json(users.get(me));
    }

    private Reply deleteUser(String id, String me) {
        if (!users.containsKey(id)) return status(404);
        JsonObject u = users.remove(id);
        sessions.values().removeIf(id::equals);
        for (JsonObject g : groups.values()) removeId(g.getAsJsonArray("members"), id);
        return json(u);
    }

    private Reply checkUsers(JsonElement phones) {
        Set<JsonObject> found = new LinkedHashSet<>();
        for (JsonElement p : phones.getAsJsonArray()) {
            JsonObject u = byPhoneLoose(p.getAsString());
            if (u != null) found.add(u);
        }
        return json(gson.toJsonTree(found));
    }

    /** Owners of the notified phones learn that the caller joined (user_linked, body: the caller). */
    private Reply notifyUsers(JsonElement phones, String me) {
        Set<String> to = new LinkedHashSet<>();
        for (JsonElement p : phones.getAsJsonArray()) {
            JsonObject u = byPhoneLoose(p.getAsString());
            if (u != null) to.add(str(u, "_id"));
        }
        pushAll(me, to, USER_LINKED, u -> userOut(me));
        return status(200);
    }

    private Reply updateLocation(JsonObject in, String me) {
        JsonObject loc = in == null ? null : obj(in.get("location"));
        if (loc == null || loc.get("lat") == null || loc.get("lng") == null) return status(400);
        JsonObject point = loc.deepCopy();
        point.addProperty("timestamp", now());
        history.computeIfAbsent(me, k -> new ArrayList<>()).add(point);
        JsonObject u = users.get(me);
        u.add("location", point.deepCopy());
        if (in.get("battery_level") != null && !in.get("battery_level").isJsonNull())
            u.add("battery_level", in.get("battery_level").deepCopy());
        for (JsonObject e : events.values()) reach(e, me, point);
        return status(200);
    }

    private JsonObject findUser(String phoneOrId) {
        JsonObject u = phoneOrId == null ? null : users.get(phoneOrId);
        return u != null ? u : byPhone(phoneOrId);
    }

    private JsonObject byPhone(String phone) {
        if (phone == null) return null;
        for (JsonObject u : users.values())
            if (phone.equals(str(u, "phone"))) return u;
        return null;
    }

    /** Exact phone first, else the same digits ("+44 7911-123456" matches "+447911123456"). */
    private JsonObject byPhoneLoose(String phone) {
        JsonObject u = byPhone(phone);
        if (u != null || phone == null || digits(phone).isEmpty()) return u;
        for (JsonObject x : users.values())
            if (str(x, "phone") != null && digits(str(x, "phone")).equals(digits(phone))) return x;
        return null;
    }

    /** A user given as an object (by _id, else phone) or as an id/phone string; null when unknown. */
    private String userId(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        JsonObject u;
        if (e.isJsonObject()) {
            u = users.get(str(e.getAsJsonObject(), "_id"));
            if (u == null) u = byPhoneLoose(str(e.getAsJsonObject(), "phone"));
        } else {
            u = findUser(e.getAsString());
            if (u == null) u = byPhoneLoose(e.getAsString());
        }
        return u == null ? null : str(u, "_id");
    }

    private JsonElement userOut(String id) {
        JsonObject u = id == null ? null : users.get(id);
        return u == null ? null : u.deepCopy();
    }

    private JsonArray usersOut(JsonArray ids) {
        JsonArray out = new JsonArray();
        for (String id : ids(ids))
            if (users.containsKey(id)) out.add(userOut(id));
        return out;
    }

    // ---------------------------------------------------------------- groups

    private Reply listGroups(String userId, String without) {
        JsonArray out = new JsonArray();
        for (JsonObject g : groups.values()) {
            List<String> members = ids(g.getAsJsonArray("members"));
            if (isTrue(g, "isSilent") || !members.contains(userId)) continue;
            if (without != null && members.contains(without)) continue;
            out.add(groupOut(g));
        }
        return json(out);
    }

    private Reply createGroup(JsonObject in, Request.Part file, String me) {
        if (in == null) return status(400);
        JsonObject g = newGroup(str(in, "name"), userId(in.get("admin")) != null ? userId(in.get("admin")) : me,
                in.get("members"), isTrue(in, "isSilent"));
        String image = file != null ? store(file) : str(in, "image");
        if (image != null) g.addProperty("image", image);
        if (!isTrue(g, "isSilent"))
            pushAll(str(g, "admin"), ids(g.getAsJsonArray("members")), GROUP_CREATED, u -> groupNote(g, str(g, "admin")));
        return json(groupOut(g));
    }

    private JsonObject newGroup(String name, String admin, JsonElement members, boolean silent) {
        JsonObject g = new JsonObject();
        g.addProperty("_id", newId());
        if (name != null) g.addProperty("name", name);
        g.addProperty("admin", admin);
        JsonArray ids = new JsonArray();
        ids.add(admin);
        if (members != null && members.isJsonArray())
            for (JsonElement m : members.getAsJsonArray()) {
                String id = userId(m);
                if (id != null && !ids(ids).contains(id)) ids.add(id);
            }
        g.add("members", ids);
        g.addProperty("isSilent", silent);
        groups.put(str(g, "_id"), g);
        return g;
    }

    private Reply updateGroup(String groupId, String name, String image) {
        JsonObject g = groupId == null ? null : groups.get(groupId);
        if (g == null) return status(404);
        if (name != null && !name.trim().isEmpty()) g.addProperty("name", name);
        if (image != null) g.addProperty("image", image);
        return json(groupOut(g));
    }

    private Reply exitGroup(String groupId, String userId, String me) {
        JsonObject g = groupId == null ? null : groups.get(groupId);
        String who = userId != null && users.containsKey(userId) ? userId : me;
        if (g == null) return status(404);
        if (!ids(g.getAsJsonArray("members")).contains(who)) return status(404);
        JsonObject out = groupOut(g);
        leave(g, who);
        pushAll(who, ids(g.getAsJsonArray("members")), MEMBER_EXITED, u -> groupNote(g, who));
        return json(groups.containsKey(groupId) ? groupOut(g) : out);
    }

    private Reply addMember(String groupId, String toAdd, String whoAdded, String me) {
        JsonObject g = groupId == null ? null : groups.get(groupId);
        String added = userId(toAdd == null ? null : new JsonPrimitive(toAdd));
        if (g == null || added == null) return status(404);
        JsonArray members = g.getAsJsonArray("members");
        if (!ids(members).contains(added)) {
            members.add(added);
            String actor = whoAdded != null && users.containsKey(whoAdded) ? whoAdded : me;
            pushAll(actor, ids(members), MEMBER_ADDED, u -> groupNote(g, added));
        }
        return json(usersOut(members));
    }

    private Reply removeMember(String groupId, String memberId, String me) {
        JsonObject g = groups.get(groupId);
        if (g == null || !ids(g.getAsJsonArray("members")).contains(memberId)) return status(404);
        JsonElement note = groupNote(g, memberId);
        leave(g, memberId);
        List<String> to = ids(g.getAsJsonArray("members"));
        to.add(memberId);
        pushAll(me, to, MEMBER_REMOVED, u -> note);
        return json(usersOut(g.getAsJsonArray("members")));
    }

    /** Drops a member; the admin role passes to the next member; an empty group is deleted. */
    private void leave(JsonObject g, String userId) {
        JsonArray members = g.getAsJsonArray("members");
        removeId(members, userId);
        if (members.size() == 0) groups.remove(str(g, "_id"));
        else if (userId.equals(str(g, "admin"))) g.addProperty("admin", members.get(0).getAsString());
    }

    private JsonObject groupOut(JsonObject g) {
        JsonObject o = g.deepCopy();
        o.add("members", usersOut(g.getAsJsonArray("members")));
        return o;
    }

    /** GroupNotificationContainer: {member: user, group: group}. */
    private JsonElement groupNote(JsonObject g, String memberId) {
        JsonObject o = new JsonObject();
        o.add("member", userOut(memberId));
        o.add("group", groupOut(g));
        return o;
    }

    // ---------------------------------------------------------------- events

    private Reply listEvents(String userId) {
        JsonArray out = new JsonArray();
        for (JsonObject e : events.values())
            if (participants(e).contains(userId)) out.add(eventOut(e, userId));
        return json(out);
    }

    private Reply createEvent(JsonObject in, Request.Part file, String me) {
        if (in == null) return status(400);
        JsonObject e = new JsonObject();
        e.addProperty("_id", newId());
        copyEvent(in, e, file);
        if (!e.has("start_date")) e.addProperty("start_date", now());
        if (parse(str(e, "start_date")) == null) return status(400);
        String owner = userId(in.get("owner")) != null ? userId(in.get("owner")) : me;
        e.addProperty("owner", owner);
        JsonElement given = in.get("group");
        JsonObject g = null;
        if (given != null && given.isJsonPrimitive()) g = groups.get(given.getAsString());
        if (given != null && given.isJsonObject()) g = groups.get(str(given.getAsJsonObject(), "_id"));
        if (g == null) // no stored group given: the event gets a silent group of its own
            g = newGroup("GROUP_" + str(e, "name"), owner,
                    given != null && given.isJsonObject() ? given.getAsJsonObject().get("members") : null, true);
        e.addProperty("group", str(g, "_id"));
        JsonArray statuses = new JsonArray();
        statuses.add(acceptance(owner, ACCEPTED));
        e.add("members_with_status", statuses);
        e.add("members_reached", new JsonArray());
        events.put(str(e, "_id"), e);
        pushAll(owner, participants(e), EVENT_INVITE, u -> eventOut(e, u));
        return json(eventOut(e, me));
    }

    private Reply editEvent(JsonObject in, Request.Part file, String me) {
        JsonObject e = in == null ? null : events.get(str(in, "_id"));
        if (e == null) return status(404);
        String oldStart = str(e, "start_date");
        copyEvent(in, e, file);
        if (parse(str(e, "start_date")) == null) e.addProperty("start_date", oldStart);
        pushAll(me, participants(e), EVENT_UPDATED, u -> eventOut(e, u));
        return json(eventOut(e, me));
    }

    private void copyEvent(JsonObject in, JsonObject e, Request.Part file) {
        for (String k : EVENT_KEYS)
            if (in.get(k) != null && !in.get(k).isJsonNull()) e.add(k, in.get(k).deepCopy());
        if (file != null) e.addProperty("image", store(file));
    }

    private Reply addEventMembers(String eventId, JsonElement people, String me) {
        JsonObject e = events.get(eventId);
        if (e == null) return status(404);
        JsonObject g = groups.get(str(e, "group"));
        Set<String> before = participants(e);
        List<String> added = new ArrayList<>();
        for (JsonElement p : people.getAsJsonArray()) {
            String id = userId(p);
            if (id != null && !before.contains(id) && !added.contains(id)) added.add(id);
        }
        for (String id : added) g.getAsJsonArray("members").add(id);
        pushAll(me, added, EVENT_INVITE, u -> eventOut(e, u));
        if (!added.isEmpty()) pushAll(me, before, EVENT_MEMBER_ADDED, u -> eventOut(e, u));
        return json(eventOut(e, me));
    }

    /** Callers pass the user id in the path and the event in the body. */
    private Reply answerEvent(String pathId, JsonObject in, String me, String answer) {
        String eventId = in != null && str(in, "_id") != null ? str(in, "_id") : pathId;
        JsonObject e = events.get(eventId);
        if (e == null) return status(404);
        String who = users.containsKey(pathId) ? pathId : me;
        JsonArray statuses = e.getAsJsonArray("members_with_status");
        dropStatus(statuses, who);
        statuses.add(acceptance(who, answer));
        pushAll(who, participants(e), answer.equals(ACCEPTED) ? EVENT_ACCEPTED : EVENT_REJECTED, u -> eventNote(e, u, who));
        return json(eventOut(e, who));
    }

    private Reply exitEvent(String eventId, String userId, String me) {
        JsonObject e = eventId == null ? null : events.get(eventId);
        String who = userId != null && users.containsKey(userId) ? userId : me;
        if (e == null || !participants(e).contains(who)) return status(404);
        JsonObject g = groups.get(str(e, "group"));
        if (g != null) removeId(g.getAsJsonArray("members"), who);
        dropStatus(e.getAsJsonArray("members_with_status"), who);
        pushAll(who, participants(e), EVENT_MEMBER_EXITED, u -> eventNote(e, u, who));
        return status(200);
    }

    private Reply deleteEvent(String id, String me) {
        JsonObject e = events.get(id);
        if (e == null) return status(404);
        pushAll(me, participants(e), EVENT_DELETED, u -> eventOut(e, u));
        events.remove(id);
        images.values().removeIf(img -> id.equals(str(img, "event")));
        JsonObject g = groups.get(str(e, "group"));
        return json(g == null ? new JsonObject() : groupOut(g));
    }

    /** The event as the app reads it, seen by viewer: whole owner and group, status, end, acceptance. */
    private JsonObject eventOut(JsonObject e, String viewer) {
        JsonObject o = e.deepCopy();
        o.add("owner", userOut(str(e, "owner")));
        JsonObject g = groups.get(str(e, "group"));
        o.add("group", g == null ? null : groupOut(g));
        LocalDateTime start = parse(str(e, "start_date"));
        LocalDateTime end = start.plusMinutes(e.has("duration") ? e.get("duration").getAsLong() : 0);
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        o.addProperty("end_date", end.format(DATE));
        o.addProperty("status", now.isBefore(start) ? "UPCOMING" : now.isBefore(end) ? "ONGOING" : "PAST");
        String status = WAITLISTED;
        for (JsonElement a : e.getAsJsonArray("members_with_status"))
            if (a.getAsJsonObject().get("member").getAsString().equals(viewer))
                status = a.getAsJsonObject().get("status").getAsString();
        o.addProperty("acceptance_status", status);
        return o;
    }

    /** EventNotificationContainer: {event, person}. */
    private JsonElement eventNote(JsonObject e, String viewer, String person) {
        JsonObject o = new JsonObject();
        o.add("event", eventOut(e, viewer));
        o.add("person", userOut(person));
        return o;
    }

    /** The owner and the members of the event's group. */
    private Set<String> participants(JsonObject e) {
        Set<String> out = new LinkedHashSet<>();
        out.add(str(e, "owner"));
        JsonObject g = groups.get(str(e, "group"));
        if (g != null) out.addAll(ids(g.getAsJsonArray("members")));
        out.removeIf(id -> !users.containsKey(id));
        return out;
    }

    private static JsonObject acceptance(String member, String status) {
        JsonObject a = new JsonObject();
        a.addProperty("member", member);
        a.addProperty("status", status);
        return a;
    }

    private static void dropStatus(JsonArray statuses, String member) {
        for (int i = statuses.size() - 1; i >= 0; i--)
            if (member.equals(statuses.get(i).getAsJsonObject().get("member").getAsString())) statuses.remove(i);
    }

    /** An accepted member at an ONGOING event's place is added once to members_reached; the others are told. */
    private void reach(JsonObject e, String me, JsonObject point) {
        JsonObject place = obj(e.get("location")), seen = eventOut(e, me);
        JsonArray reached = e.getAsJsonArray("members_reached");
        if (place == null || place.get("lat") == null || place.get("lng") == null || !"ONGOING".equals(str(seen, "status"))
                || !ACCEPTED.equals(str(seen, "acceptance_status")) || reachedIds(reached).contains(me)
                || metres(place, point) > REACH_METRES) return;
        JsonObject r = new JsonObject();
        r.addProperty("user", me);
        r.addProperty("end_date", now());
        reached.add(r);
        pushAll(me, participants(e), REACHED_DESTINATION, u -> eventNote(e, u, me));
        for (JsonElement a : e.getAsJsonArray("members_with_status"))
            if (ACCEPTED.equals(str(a.getAsJsonObject(), "status")) && !reachedIds(reached).contains(str(a.getAsJsonObject(), "member")))
                return;
        pushAll(null, participants(e), REACHED_ALL_DESTINATIONS, u -> eventOut(e, u));
    }

    private static List<String> reachedIds(JsonArray reached) {
        List<String> out = new ArrayList<>();
        for (JsonElement r : reached) out.add(str(r.getAsJsonObject(), "user"));
        return out;
    }

    /** Great-circle distance in metres between two {lat, lng} points. */
    private static double metres(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("lat").getAsDouble()), lat2 = Math.toRadians(b.get("lat").getAsDouble());
        double dLng = Math.toRadians(b.get("lng").getAsDouble() - a.get("lng").getAsDouble());
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ---------------------------------------------------------------- locations

    /** The user's history, kept to start_date..end_date when those are given. */
    private JsonArray points(String userId, Map<String, String> query) {
        LocalDateTime from = parse(query.get("start_date")), to = parse(query.get("end_date"));
        JsonArray out = new JsonArray();
        for (JsonObject p : history.getOrDefault(userId, new ArrayList<>())) {
            LocalDateTime t = parse(str(p, "timestamp"));
            if ((from == null || !t.isBefore(from)) && (to == null || !t.isAfter(to))) out.add(p.deepCopy());
        }
        return out;
    }

    /** GroupLocation for each user's last point in range: {timestamp, user, lat, lng}. */
    private JsonArray lastPoints(Collection<String> userIds, Map<String, String> query) {
        JsonArray out = new JsonArray();
        for (String id : userIds) {
            JsonArray pts = points(id, query);
            if (pts.size() == 0 || !users.containsKey(id)) continue;
            JsonObject last = pts.get(pts.size() - 1).getAsJsonObject();
            JsonObject gl = new JsonObject();
            gl.add("timestamp", last.get("timestamp"));
            gl.add("user", userOut(id));
            gl.add("lat", last.get("lat"));
            gl.add("lng", last.get("lng"));
            out.add(gl);
        }
        return out;
    }

    // ---------------------------------------------------------------- images

    private Reply uploadImage(JsonObject in, Request.Part file, String me) {
        if (in == null) return status(400);
        JsonElement ev = in.get("event");
        String eventId = ev == null || ev.isJsonNull() ? null
                : ev.isJsonObject() ? str(ev.getAsJsonObject(), "_id") : ev.getAsString();
        JsonObject e = eventId == null ? null : events.get(eventId);
        if (e == null) return status(404);
        String url = file != null ? store(file) : str(in, "image");
        if (url == null) return status(400);
        JsonObject img = new JsonObject();
        img.addProperty("_id", newId());
        img.addProperty("user", me);
        img.addProperty("event", eventId);
        img.addProperty("image", url);
        img.addProperty("timestamp", str(in, "timestamp") != null ? str(in, "timestamp") : now());
        if (in.get("lat") != null) img.add("lat", in.get("lat"));
        if (in.get("lng") != null) img.add("lng", in.get("lng"));
        images.put(str(img, "_id"), img);
        pushAll(me, participants(e), IMAGE_UPLOADED, u -> imageOut(img, u));
        return json(imageOut(img, me));
    }

    private Reply listImages(String eventId, String userId, String me) {
        JsonArray out = new JsonArray();
        for (JsonObject img : images.values())
            if (eventId.equals(str(img, "event")) && (userId == null || userId.equals(str(img, "user"))))
                out.add(imageOut(img, me));
        return json(out);
    }

    /** Image as the app reads it: whole user and event. */
    private JsonObject imageOut(JsonObject img, String viewer) {
        JsonObject o = img.deepCopy();
        o.add("user", userOut(str(img, "user")));
        JsonObject e = events.get(str(img, "event"));
        o.add("event", e == null ? null : eventOut(e, viewer));
        return o;
    }

    // ---------------------------------------------------------------- helpers

    /** Appends a Message {createdAt, user: the actor, message: body JSON, action} to each log but the actor's. */
    private void pushAll(String actor, Collection<String> to, String action, Function<String, JsonElement> body) {
        for (String u : new ArrayList<>(to)) {
            if (u == null || u.equals(actor)) continue;
            JsonObject m = new JsonObject();
            m.addProperty("createdAt", now());
            m.addProperty("user", actor);
            m.addProperty("message", gson.toJson(body.apply(u)));
            m.addProperty("action", action);
            messages.computeIfAbsent(u, k -> new ArrayList<>()).add(m);
        }
    }

    /** Keeps an uploaded file and answers the URL this server serves it at. */
    private String store(Request.Part file) {
        String name = file.filename == null ? "" : file.filename;
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        String key = newId() + ext;
        files.put(key, file);
        return url() + "/files/" + key;
    }

    private String newId() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE);
    }

    /** Reads the first 19 characters as UTC "yyyy-MM-dd'T'HH:mm:ss"; null when that fails. */
    private static LocalDateTime parse(String s) {
        if (s == null || s.length() < 19) return null;
        try {
            return LocalDateTime.parse(s.substring(0, 19), DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    private static JsonObject obj(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o == null ? null : o.get(key);
        return v != null && v.isJsonPrimitive() ? v.getAsString() : null;
    }

    private static boolean isTrue(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v != null && v.isJsonPrimitive() && v.getAsBoolean();
    }

    private static List<String> ids(JsonArray a) {
        List<String> out = new ArrayList<>();
        if (a != null)
            for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    private static void removeId(JsonArray a, String id) {
        for (int i = a.size() - 1; i >= 0; i--)
            if (id.equals(a.get(i).getAsString())) a.remove(i);
    }
}
