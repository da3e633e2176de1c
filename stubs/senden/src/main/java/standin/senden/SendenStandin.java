/*
 * Stand-in for the Senden chat service (not the real service). A loopback HTTP server that keeps
 * users, rooms (DMs, groups, server channels), messages, reactions, pins, read states, friends,
 * servers with roles, categories, channels, invites, bans, emoji and webhooks, GIF collections, data
 * exports, votes, support tickets, reports and calls (Calls, with the MediaRelay it hands out) in
 * memory, and pushes gateway events by long polling (see Gateway). Accounts are made with
 * POST /v1/auth/register, which only the stand-in has.
 * Start: java -cp senden-standin.jar standin.senden.SendenStandin [port]; the client is pointed at
 * it with -Dneutron.senden=http://127.0.0.1:<port>.
 */
package standin.senden;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import standin.senden.Http.Call;
import standin.senden.Http.Fail;
import standin.senden.Http.Raw;

public final class SendenStandin implements AutoCloseable {
    // Permission bits, as the client reads them.
    static final int ADMIN = 0, SERVER = 1, CHANNELS = 2, ROLES = 3, WEBHOOKS = 4, INVITE = 5, KICK = 6, BAN = 7,
            VIEW = 8, SEND = 9, MANAGE = 10, REACT = 11, ATTACH = 12, CONNECT = 13, SPEAK = 14, VIDEO = 15, HISTORY = 16, EMOJIS = 17;
    static final BigInteger ALL = BigInteger.ONE.shiftLeft(19).subtract(BigInteger.ONE);
    static final BigInteger MEMBER = bits(INVITE, VIEW, SEND, REACT, ATTACH, CONNECT, SPEAK, VIDEO, HISTORY);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final int PAGE = 50, EMOJI_LIMIT = 25;

    // ---- model -------------------------------------------------------------------------------

    static final class User {
        final String id; String email, username, displayName, bio = "", profileColor, avatarHash, bannerHash,
                statusOverride, pendingEmail = "", deletionPurgeAt = "";
        byte[] salt, password; boolean allowsAnyoneDm = true, emailVerified = true;
        final List<String> serverOrder = new ArrayList<>();
        User(String id) { this.id = id; }
    }
    static final class Message {
        final String id, authorId; String content, createdAt, editedAt, replyToId, pinnedAt, webhookName;
        List<String> attachments = List.of(), mentions = List.of();
        final List<String[]> reactions = new ArrayList<>();
        Message(String id, String authorId) { this.id = id; this.authorId = authorId; }
    }
    /** A DM, group or channel: its messages and per-user state. */
    static final class Room {
        final String kind, id; // DM, GROUP, CHANNEL
        final List<Message> messages = new ArrayList<>();
        final Map<String, String> lastRead = new HashMap<>();
        final Set<String> manuallyUnread = new LinkedHashSet<>();
        final Map<String, Map<String, Object>> notifications = new HashMap<>();
        // DM
        String a, b; final Set<String> hiddenFor = new LinkedHashSet<>();
        // group
        String name = "", ownerId, iconHash; final List<String> members = new ArrayList<>();
        // channel
        String serverId, type = "TEXT", categoryId; int position; List<Object> overwrites = new ArrayList<>();
        final List<Map<String, Object>> webhooks = new ArrayList<>();
        Room(String kind, String id) { this.kind = kind; this.id = id; }
    }
    static final class Role {
        final String id; String name, color; BigInteger permissions; int position; boolean isDefault;
        Role(String id, String name, BigInteger permissions, int position, boolean isDefault) {
            this.id = id; this.name = name; this.permissions = permissions; this.position = position; this.isDefault = isDefault;
        }
    }
    static final class Server {
        final String id; String name, description = "", ownerId, iconHash;
        final Map<String, List<String>> members = new LinkedHashMap<>();
        final List<Role> roles = new ArrayList<>();
        final List<Map<String, Object>> categories = new ArrayList<>();
        final List<Room> channels = new ArrayList<>();
        final List<Map<String, Object>> emojis = new ArrayList<>();
        final Map<String, Map<String, Object>> bans = new LinkedHashMap<>();
        Server(String id) { this.id = id; }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, Server> servers = new LinkedHashMap<>();
    /** Each friendship by its pair key "a|b" (smaller id first), with its friendshipId. */
    private final Map<String, String> friendships = new LinkedHashMap<>();
    private final Map<String, String[]> friendRequests = new LinkedHashMap<>(); // id -> from, to, createdAt
    private final Map<String, Map<String, Object>> invites = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>(); // hash -> bytes
    private final Map<String, Map<String, Object>> attachments = new HashMap<>();
    private final Map<String, byte[]> attachmentData = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>(); // link token -> bytes
    private final Map<String, Map<String, Object>> gifs = new LinkedHashMap<>();
    private final Map<String, byte[]> gifData = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> collections = new HashMap<>(); // user -> collections
    private final Map<String, List<Map<String, Object>>> exports = new HashMap<>();
    private final Map<String, byte[]> exportData = new HashMap<>();
    private final List<Map<String, Object>> rounds = new ArrayList<>();
    private final Map<String, Map<String, Object>> ballots = new HashMap<>(); // user|round -> ballot
    private final List<Map<String, Object>> tickets = new ArrayList<>();
    private final List<Map<String, Object>> proposals = new ArrayList<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();
    final Gateway gateway = new Gateway();
    private final Calls calls = new Calls(this);
    private final SecureRandom random = new SecureRandom();
    private Instant lastTime = Instant.EPOCH;

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "senden-standin"); t.setDaemon(true); return t; });

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        SendenStandin standin = start(port);
        System.out.println("Senden stand-in listening on " + standin.uri());
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static SendenStandin start(int port) throws IOException { return new SendenStandin(port); }

    private SendenStandin(int port) throws IOException {
        seedGifs(); seedRounds();
        Http http = new Http(this, token -> { synchronized (this) { return tokens.get(token); } });
        routes(http);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        server.createContext("/", http);
        server.setExecutor(threads);
        server.start();
    }

    public URI uri() { return URI.create("http://127.0.0.1:" + server.getAddress().getPort()); }

    @Override public void close() { server.stop(0); threads.shutdownNow(); calls.close(); }

    // ---- helpers -----------------------------------------------------------------------------

    static BigInteger bits(int... bits) { BigInteger out = BigInteger.ZERO; for (int bit : bits) out = out.setBit(bit); return out; }
    String id() { byte[] b = new byte[12]; random.nextBytes(b); return hex(b); }
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
    static String sha256(byte[] data) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(data)); } catch (Exception e) { throw new IllegalStateException(e); }
    }
    /** A strictly increasing timestamp, so history cursors never tie. */
    String now() {
        Instant t = Instant.now();
        if (!t.isAfter(lastTime)) t = lastTime.plusMillis(1);
        lastTime = t.truncatedTo(java.time.temporal.ChronoUnit.MILLIS);
        return TIME.format(lastTime);
    }
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }
    static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List) for (Object item : (List<?>) value) if (item instanceof String) out.add((String) item);
        return out;
    }
    static Fail form(int status, String message) { return new Fail(status, message); }

    User user(String id) { User u = users.get(id); if (u == null) throw new Fail(404, "Unknown user"); return u; }

    Map<String, Object> profile(User u) {
        return map("id", u.id, "username", u.username, "displayName", u.displayName, "avatarHash", u.avatarHash,
                "bannerHash", u.bannerHash, "bio", u.bio, "profileColor", u.profileColor, "status", status(u));
    }
    String status(User u) {
        if ("OFFLINE".equals(u.statusOverride) || !gateway.online(u.id)) return "OFFLINE";
        if ("AWAY".equals(u.statusOverride)) return "IDLE";
        return u.statusOverride == null || "NONE".equals(u.statusOverride) ? "ONLINE" : u.statusOverride;
    }
    Map<String, Object> me(User u) {
        Map<String, Object> me = profile(u);
        me.put("email", u.email); me.put("emailVerified", u.emailVerified); me.put("pendingEmail", u.pendingEmail);
        me.put("allowsAnyoneDm", u.allowsAnyoneDm); me.put("statusOverride", u.statusOverride); me.put("deletionPurgeAt", u.deletionPurgeAt);
        return me;
    }
    byte[] hash(byte[] salt, String password) {
        try {
            javax.crypto.SecretKeyFactory f = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return f.generateSecret(new javax.crypto.spec.PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).getEncoded();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    void checkPassword(User u, String password) {
        if (!MessageDigest.isEqual(u.password, hash(u.salt, password))) throw new Fail(403, "Wrong password");
    }
    static String pair(String a, String b) { return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a; }
    boolean friends(String a, String b) { return friendships.containsKey(pair(a, b)); }
    void notifyUser(String userId, String type, Object data) { gateway.publish("user:notifications", "userId", userId, type, data); }
    void toFriends(String userId, String subscription, String type, Object data) {
        for (User other : users.values()) if (friends(userId, other.id)) gateway.publish(subscription, "userId", other.id, type, data);
    }

    // ---- rooms and permissions ---------------------------------------------------------------

    Room room(String kind, String id, String user) {
        Room room = rooms.get(kind + ":" + id);
        if (room == null || !canView(room, user)) throw new Fail(404, "Unknown chat");
        return room;
    }
    boolean canView(Room room, String user) {
        switch (room.kind) {
            case "DM": return user.equals(room.a) || user.equals(room.b);
            case "GROUP": return room.members.contains(user);
            default: return channelPermissions(room, user).testBit(VIEW);
        }
    }
    void require(Room room, String user, int bit) {
        if (room.kind.equals("CHANNEL") && !channelPermissions(room, user).testBit(bit)) throw new Fail(403, "Missing permission");
    }
    BigInteger permissions(Server s, String user) {
        if (user.equals(s.ownerId)) return ALL;
        List<String> held = s.members.get(user);
        if (held == null) return BigInteger.ZERO;
        BigInteger mask = BigInteger.ZERO;
        for (Role role : s.roles) if (role.isDefault || held.contains(role.id)) mask = mask.or(role.permissions);
        return mask.testBit(ADMIN) ? ALL : mask;
    }
    BigInteger channelPermissions(Room channel, String user) {
        Server s = servers.get(channel.serverId);
        if (s == null || !s.members.containsKey(user)) return BigInteger.ZERO;
        BigInteger mask = permissions(s, user);
        if (mask.equals(ALL)) return ALL;
        List<Object> rules = new ArrayList<>();
        for (Map<String, Object> category : s.categories) if (category.get("id").equals(channel.categoryId)) rules.addAll((List<?>) category.get("overwrites"));
        rules.addAll(channel.overwrites);
        List<String> held = s.members.get(user);
        for (Object rule : rules) {
            Map<?, ?> r = (Map<?, ?>) rule;
            Role role = null; for (Role x : s.roles) if (x.id.equals(r.get("roleId"))) role = x;
            if (role == null || !role.isDefault && !held.contains(role.id)) continue;
            mask = mask.andNot(new BigInteger(String.valueOf(r.get("deny")))).or(new BigInteger(String.valueOf(r.get("allow"))));
        }
        return mask;
    }
    Server serverOf(String id, String user) {
        Server s = servers.get(id);
        if (s == null || !s.members.containsKey(user)) throw new Fail(404, "Unknown server");
        return s;
    }
    void requireServer(Server s, String user, int bit) {
        BigInteger mask = permissions(s, user);
        if (!mask.testBit(bit) && !mask.testBit(ADMIN)) throw new Fail(403, "Missing permission");
    }
    static String field(Room room) { return room.kind.equals("DM") ? "conversationId" : room.kind.equals("GROUP") ? "groupId" : "channelId"; }
    static String prefix(Room room) { return room.kind.equals("DM") ? "" : room.kind.equals("GROUP") ? "group:" : "channel:"; }
    List<String> participants(Room room) {
        if (room.kind.equals("DM")) return List.of(room.a, room.b);
        if (room.kind.equals("GROUP")) return new ArrayList<>(room.members);
        Server s = servers.get(room.serverId);
        List<String> out = new ArrayList<>();
        if (s != null) for (String member : s.members.keySet()) if (channelPermissions(room, member).testBit(VIEW)) out.add(member);
        return out;
    }
    /** A message event: DMs and groups go to each member's notifications, channel events to the channel's and the server's subscribers. */
    void roomEvent(Room room, String type, Map<String, Object> data) {
        data.put(field(room), room.id);
        if (room.kind.equals("CHANNEL")) {
            data.put("serverId", room.serverId);
            gateway.publish("channel:messages", "channelId", room.id, prefix(room) + type, data);
            for (String member : participants(room)) notifyUser(member, prefix(room) + type, data);
        } else for (String member : participants(room)) notifyUser(member, prefix(room) + type, data);
    }
    Map<String, Object> readState(Room room, String user) {
        String last = room.lastRead.getOrDefault(user, "");
        int unread = 0, mentions = 0;
        for (Message m : room.messages) if (m.createdAt.compareTo(last) > 0 && !user.equals(m.authorId)) {
            unread++; if (m.mentions.contains(user)) mentions++;
        }
        Map<String, Object> state = map("scopeId", room.id, "unreadCount", unread, "mentionCount", mentions, "manuallyUnread", room.manuallyUnread.contains(user));
        Map<String, Object> prefs = room.notifications.get(user);
        if (prefs != null) state.putAll(prefs); else { state.put("level", null); state.put("mutedUntil", null); }
        return state;
    }

    Map<String, Object> message(Room room, Message m) {
        Map<String, Object> out = map("id", m.id, field(room), room.id, "authorId", m.authorId,
                "author", users.containsKey(m.authorId) ? profile(users.get(m.authorId)) : map("id", m.authorId, "displayName", m.webhookName),
                "content", m.content, "createdAt", m.createdAt, "editedAt", m.editedAt, "replyToId", m.replyToId,
                "pinnedAt", m.pinnedAt, "mentionedUserIds", m.mentions, "messageType", "DEFAULT");
        List<Object> files = new ArrayList<>();
        for (String id : m.attachments) files.add(attachments.get(id));
        out.put("attachments", files);
        List<Object> reactions = new ArrayList<>();
        for (String[] r : m.reactions) reactions.add(map("emoji", r[0], "userId", r[1], "user", users.containsKey(r[1]) ? profile(users.get(r[1])) : map("id", r[1])));
        out.put("reactions", reactions);
        if (m.replyToId != null) for (Message other : room.messages) if (other.id.equals(m.replyToId))
            out.put("replyTo", map("id", other.id, "authorId", other.authorId, "content", other.content, "createdAt", other.createdAt));
        return out;
    }
    Message find(Room room, String id) {
        for (Message m : room.messages) if (m.id.equals(id)) return m;
        throw new Fail(404, "Unknown message");
    }
    static final Comparator<Message> ORDER = Comparator.comparing((Message m) -> m.createdAt).thenComparing(m -> m.id);
    static String cursor(Message m) { return m.createdAt + "~" + m.id; }
    static boolean before(Message m, String cursor) {
        int cut = cursor.indexOf('~');
        String time = cut < 0 ? cursor : cursor.substring(0, cut), id = cut < 0 ? "" : cursor.substring(cut + 1);
        int c = m.createdAt.compareTo(time);
        return c < 0 || c == 0 && !id.isEmpty() && m.id.compareTo(id) < 0;
    }

    Map<String, Object> history(Room room, Call call) {
        int limit = Math.max(1, Math.min(100, call.q("limit").isEmpty() ? PAGE : Integer.parseInt(call.q("limit"))));
        List<Message> all = room.messages;
        int from, to;
        Map<String, Object> page = new LinkedHashMap<>();
        if (!call.q("around").isEmpty()) {
            int at = all.indexOf(find(room, call.q("around")));
            from = Math.max(0, at - limit / 2); to = Math.min(all.size(), from + limit);
            page.put("hasNewer", to < all.size());
        } else if (!call.q("after").isEmpty()) {
            String after = call.q("after");
            from = 0; while (from < all.size() && all.get(from).createdAt.compareTo(after) <= 0) from++;
            to = Math.min(all.size(), from + limit);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Message m : all.subList(from, to)) rows.add(message(room, m));
            page.put("messages", rows); page.put("hasMore", to < all.size());
            page.put("nextCursor", to > from ? all.get(to - 1).createdAt : null);
            return page;
        } else {
            to = all.size();
            if (!call.q("before").isEmpty()) { to = 0; while (to < all.size() && before(all.get(to), call.q("before"))) to++; }
            from = Math.max(0, to - limit);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Message m : all.subList(from, to)) rows.add(message(room, m));
        page.put("messages", rows);
        page.put("hasMore", from > 0);
        page.put("nextCursor", from > 0 && to > from ? cursor(all.get(from)) : null);
        return page;
    }

    // ---- routes ------------------------------------------------------------------------------

    private void routes(Http http) {
        account(http);
        gatewayRoutes(http);
        roomRoutes(http);
        friendRoutes(http);
        serverRoutes(http);
        mediaRoutes(http);
        otherRoutes(http);
    }

    private void account(Http http) {
        http.open("POST", "/v1/auth/register", c -> {
            String email = c.str("email").trim().toLowerCase(Locale.ROOT), username = c.str("username").trim(), password = c.str("password");
            if (!email.contains("@")) throw form(400, "Enter a valid email");
            if (!username.matches("[A-Za-z0-9_.]{2,32}")) throw form(400, "Usernames are 2-32 letters, digits, _ or .");
            if (password.length() < 8) throw form(400, "Passwords have at least 8 characters");
            for (User u : users.values()) if (u.email.equals(email) || u.username.equalsIgnoreCase(username)) throw form(409, "Email or username taken");
            User u = new User(id());
            u.email = email; u.username = username; u.displayName = c.str("displayName").isEmpty() ? username : c.str("displayName");
            u.salt = new byte[16]; random.nextBytes(u.salt); u.password = hash(u.salt, password);
            users.put(u.id, u);
            return me(u);
        });
        http.open("POST", "/v1/auth/login", c -> {
            String email = c.str("email").trim().toLowerCase(Locale.ROOT);
            for (User u : users.values()) if (u.email.equals(email) && MessageDigest.isEqual(u.password, hash(u.salt, c.str("password")))) {
                String token = id() + id();
                tokens.put(token, u.id);
                return map("token", token, "user", me(u));
            }
            throw form(401, "Wrong email or password");
        });
        http.on("POST", "/v1/auth/logout", c -> {
            String auth = c.header("Authorization");
            tokens.remove(auth.substring(7));
            if (!tokens.containsValue(c.user)) gateway.closeUser(c.user);
            return null;
        });
        http.on("GET", "/v1/user/me", c -> me(user(c.user)));
        http.on("GET", "/v1/user/{}", c -> profile(user(c.p(0))));
        http.on("PATCH", "/v1/user/me/status", c -> {
            User u = user(c.user);
            String value = c.str("statusOverride");
            if (!value.isEmpty() && !List.of("NONE", "AWAY", "DND", "OFFLINE").contains(value)) throw new Fail(400, "Unknown status");
            u.statusOverride = value.isEmpty() ? null : value;
            toFriends(u.id, "user:friends:presence", "user:status:update", map("userId", u.id, "status", status(u)));
            return me(u);
        });
        http.on("PATCH", "/v1/user/me/settings", c -> {
            User u = user(c.user);
            Map<String, Object> saved = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : c.body().entrySet()) {
                String key = String.valueOf(e.getKey()); Object v = e.getValue();
                switch (key) {
                    case "allowsAnyoneDm": u.allowsAnyoneDm = Boolean.TRUE.equals(v); break;
                    case "displayName": { String name = String.valueOf(v).trim(); if (name.isEmpty() || name.length() > 32) throw form(400, "Display names are 1-32 characters"); u.displayName = name; v = name; break; }
                    case "bio": { String bio = String.valueOf(v); if (bio.length() > 190) throw form(400, "Bios are up to 190 characters"); u.bio = bio; break; }
                    case "profileColor": u.profileColor = v == null ? null : String.valueOf(v); break;
                    default: throw form(400, "Unknown setting " + key);
                }
                saved.put(key, v);
            }
            Map<String, Object> event = new LinkedHashMap<>(saved); event.put("userId", u.id);
            toFriends(u.id, "user:friends:profile", "user:profile:update", event);
            return saved;
        });
        http.on("POST", "/v1/auth/email", c -> {
            User u = user(c.user); checkPassword(u, c.str("password"));
            String email = c.str("email").trim().toLowerCase(Locale.ROOT);
            if (!email.contains("@")) throw form(400, "Enter a valid email");
            for (User other : users.values()) if (other != u && other.email.equals(email)) throw form(409, "That email is taken");
            u.pendingEmail = email;
            return map("pendingEmail", email);
        });
        http.on("POST", "/v1/auth/resendVerification", c -> {
            User u = user(c.user);
            if (u.pendingEmail.isEmpty() && u.emailVerified) throw form(400, "Nothing to verify");
            return map("sent", true);
        });
        http.on("DELETE", "/v1/auth/pendingEmail", c -> { user(c.user).pendingEmail = ""; return null; });
        http.on("POST", "/v1/auth/password", c -> {
            User u = user(c.user); checkPassword(u, c.str("currentPassword"));
            if (c.str("newPassword").length() < 8) throw form(400, "Passwords have at least 8 characters");
            u.password = hash(u.salt, c.str("newPassword"));
            return map("changed", true);
        });
        http.on("POST", "/v1/user/me/deletion", c -> {
            User u = user(c.user); checkPassword(u, c.str("password"));
            List<String> blockers = new ArrayList<>();
            for (Server s : servers.values()) if (u.id.equals(s.ownerId)) blockers.add("You own the server " + s.name);
            if (!blockers.isEmpty()) throw new Fail(409, "Transfer or delete your servers first", blockers);
            u.deletionPurgeAt = TIME.format(Instant.now().plusSeconds(14L * 24 * 3600));
            return map("deletionPurgeAt", u.deletionPurgeAt);
        });
        http.on("DELETE", "/v1/user/me/deletion", c -> { user(c.user).deletionPurgeAt = ""; return null; });
        for (String kind : List.of("avatar", "banner")) {
            http.on("PUT", "/v1/user/me/" + kind, c -> {
                User u = user(c.user);
                byte[] image = c.json instanceof Map ? gifData.get(c.str("gifId")) : c.raw;
                if (image == null || image.length == 0) throw form(400, "Choose an image");
                String hash = sha256(image); images.put(hash, image);
                if (kind.equals("avatar")) u.avatarHash = hash; else u.bannerHash = hash;
                toFriends(u.id, "user:friends:profile", "user:profile:update", map("userId", u.id, kind + "Hash", hash));
                return map(kind + "Hash", hash);
            });
            http.on("DELETE", "/v1/user/me/" + kind, c -> {
                User u = user(c.user);
                if (kind.equals("avatar")) u.avatarHash = null; else u.bannerHash = null;
                return null;
            });
        }
    }

    private void gatewayRoutes(Http http) {
        http.on("POST", "/v1/gateway", c -> {
            boolean wasOnline = gateway.online(c.user);
            Gateway.Session s = gateway.open(id(), c.user);
            if (!wasOnline) toFriends(c.user, "user:friends:presence", "user:online", map("userId", c.user));
            return map("sessionId", s.id, "seq", 0);
        });
        http.on("DELETE", "/v1/gateway/{}", c -> { if (gateway.get(c.p(0), c.user) != null) gateway.close(c.p(0)); return null; });
        http.on("POST", "/v1/gateway/{}/subscribe", c -> {
            Gateway.Session s = session(c);
            String type = c.str("type"), key = c.str("key"), target = c.str("id");
            if (!allowed(c.user, type, key, target)) throw new Fail(403, "Not allowed");
            synchronized (s) { s.subscriptions.add(List.of(type, key, target)); }
            return null;
        });
        http.on("POST", "/v1/gateway/{}/unsubscribe", c -> {
            Gateway.Session s = session(c);
            synchronized (s) { s.subscriptions.remove(List.of(c.str("type"), c.str("key"), c.str("id"))); }
            return null;
        });
        http.on("POST", "/v1/gateway/{}/activity", c -> {
            Gateway.Session s = session(c);
            synchronized (s) { s.active = Boolean.TRUE.equals(c.body().get("active")); s.away = Boolean.TRUE.equals(c.body().get("away")); }
            return null;
        });
        http.unlocked("GET", "/v1/gateway/{}/events", c -> {
            Gateway.Session s = gateway.get(c.p(0), c.user);
            if (s == null) throw new Fail(404, "Gateway session ended");
            long after = c.q("after").isEmpty() ? 0 : Long.parseLong(c.q("after"));
            long wait = c.q("wait").isEmpty() ? 20_000L : Math.min(20_000L, Long.parseLong(c.q("wait")));
            return gateway.poll(s, after, wait);
        });
    }
    private Gateway.Session session(Call c) {
        Gateway.Session s = gateway.get(c.p(0), c.user);
        if (s == null) throw new Fail(404, "Gateway session ended");
        return s;
    }
    /** Who may listen to what: a user's own streams, rooms they see, servers they are in. */
    private boolean allowed(String user, String type, String key, String id) {
        switch (type) {
            case "user:notifications": case "user:friends": case "user:friends:presence": case "user:friends:profile": case "user:emojis":
                return key.equals("userId") && id.equals(user);
            case "server:events": case "server:members": return key.equals("serverId") && servers.containsKey(id) && servers.get(id).members.containsKey(user);
            case "channel:messages": case "channel:typing": { Room r = rooms.get("CHANNEL:" + id); return key.equals("channelId") && r != null && canView(r, user); }
            case "user:typing": { Room r = rooms.get("DM:" + id); return key.equals("conversationId") && r != null && canView(r, user); }
            case "group:typing": { Room r = rooms.get("GROUP:" + id); return key.equals("groupId") && r != null && canView(r, user); }
            case "call:state": return key.equals("callId");
            default: return false;
        }
    }

    private Map<String, Object> conversationRow(Room r, String user) {
        Map<String, Object> row = readState(r, user);
        row.put("id", r.id);
        row.put("recipient", profile(users.get(user.equals(r.a) ? r.b : r.a)));
        return row;
    }
    private Map<String, Object> groupRow(Room r, String user) {
        Map<String, Object> row = user == null ? new LinkedHashMap<>() : readState(r, user);
        row.put("id", r.id); row.put("name", r.name); row.put("ownerId", r.ownerId); row.put("iconHash", r.iconHash);
        List<Object> members = new ArrayList<>();
        for (String m : r.members) members.add(profile(users.get(m)));
        row.put("members", members);
        return row;
    }

    private void roomRoutes(Http http) {
        http.on("GET", "/v1/conversations/", c -> {
            List<Object> out = new ArrayList<>();
            for (Room r : rooms.values()) if (r.kind.equals("DM") && canView(r, c.user) && !r.hiddenFor.contains(c.user)) out.add(conversationRow(r, c.user));
            return out;
        });
        http.on("POST", "/v1/conversations/", c -> {
            User other = users.get(c.str("recipientId"));
            if (other == null) throw form(404, "No such user");
            if (other.id.equals(c.user)) throw form(400, "You cannot message yourself");
            for (Room r : rooms.values()) if (r.kind.equals("DM") && canView(r, c.user) && canView(r, other.id)) { r.hiddenFor.remove(c.user); return conversationRow(r, c.user); }
            if (!other.allowsAnyoneDm && !friends(c.user, other.id)) throw form(403, other.displayName + " only accepts messages from friends");
            Room r = new Room("DM", id()); r.a = c.user; r.b = other.id;
            rooms.put("DM:" + r.id, r);
            for (String member : participants(r)) notifyUser(member, "conversation:created", map("conversationId", r.id));
            return conversationRow(r, c.user);
        });
        http.on("PATCH", "/v1/conversations/{}/hide", c -> { room("DM", c.p(0), c.user).hiddenFor.add(c.user); return null; });
        http.on("GET", "/v1/groups/", c -> {
            List<Object> out = new ArrayList<>();
            for (Room r : rooms.values()) if (r.kind.equals("GROUP") && canView(r, c.user)) out.add(groupRow(r, c.user));
            return out;
        });
        http.on("POST", "/v1/groups/", c -> {
            Set<String> members = new LinkedHashSet<>(); members.add(c.user);
            for (String id : strings(c.body().get("memberIds"))) {
                if (!users.containsKey(id)) throw form(404, "No such user");
                if (!id.equals(c.user) && !friends(c.user, id)) throw form(403, users.get(id).displayName + " is not your friend");
                members.add(id);
            }
            if (members.size() < 2) throw form(400, "Add at least one friend");
            if (members.size() > 10) throw form(400, "Groups have at most 10 members");
            Room r = new Room("GROUP", id()); r.ownerId = c.user; r.members.addAll(members); r.name = c.str("name");
            rooms.put("GROUP:" + r.id, r);
            for (String member : r.members) notifyUser(member, "group:created", map("groupId", r.id));
            return groupRow(r, c.user);
        });
        http.on("PATCH", "/v1/groups/{}", c -> {
            Room r = room("GROUP", c.p(0), c.user);
            String name = c.str("name").trim();
            if (name.isEmpty() || name.length() > 100) throw form(400, "Group names are 1-100 characters");
            r.name = name;
            for (String member : r.members) notifyUser(member, "group:member:add", map("groupId", r.id));
            return groupRow(r, c.user);
        });
        http.on("POST", "/v1/groups/{}/icon", c -> {
            Room r = room("GROUP", c.p(0), c.user);
            if (c.raw.length == 0) throw form(400, "Choose an image");
            r.iconHash = sha256(c.raw); images.put(r.iconHash, c.raw);
            return map("iconHash", r.iconHash);
        });
        http.on("DELETE", "/v1/groups/{}/icon", c -> { room("GROUP", c.p(0), c.user).iconHash = null; return null; });
        http.on("POST", "/v1/groups/{}/leave", c -> {
            Room r = room("GROUP", c.p(0), c.user);
            for (String member : r.members) notifyUser(member, "group:member:leave", map("groupId", r.id, "userId", c.user));
            r.members.remove(c.user);
            if (r.members.isEmpty()) rooms.remove("GROUP:" + r.id);
            else if (c.user.equals(r.ownerId)) r.ownerId = r.members.get(0);
            return null;
        });
        http.on("POST", "/v1/groups/{}/members", c -> {
            Room r = room("GROUP", c.p(0), c.user);
            for (String id : strings(c.body().get("userIds"))) {
                if (!users.containsKey(id)) throw form(404, "No such user");
                if (!friends(c.user, id)) throw form(403, users.get(id).displayName + " is not your friend");
                if (!r.members.contains(id)) r.members.add(id);
            }
            if (r.members.size() > 10) throw form(400, "Groups have at most 10 members");
            for (String member : r.members) notifyUser(member, "group:member:add", map("groupId", r.id));
            return map("group", groupRow(r, c.user));
        });
        for (String[] scope : new String[][] {{"DM", "/v1/conversations/{}"}, {"GROUP", "/v1/groups/{}"}, {"CHANNEL", "/v1/channels/{}"}})
            scopeRoutes(http, scope[0], scope[1]);
    }

    private void scopeRoutes(Http http, String kind, String base) {
        http.on("GET", base + "/messages", c -> {
            Room r = room(kind, c.p(0), c.user);
            require(r, c.user, HISTORY);
            return history(r, c);
        });
        http.on("POST", base + "/messages", c -> {
            Room r = room(kind, c.p(0), c.user);
            require(r, c.user, SEND);
            String content = c.str("content");
            List<String> files = strings(c.body().get("attachmentIds"));
            if (!files.isEmpty()) require(r, c.user, ATTACH);
            if (content.trim().isEmpty() && files.isEmpty()) throw form(400, "Empty message");
            if (content.length() > 65_536) throw form(400, "Message too long");
            for (String file : files) if (!attachments.containsKey(file) || !c.user.equals(attachments.get(file).get("ownerId"))) throw form(400, "Unknown attachment");
            Message m = new Message(id(), c.user);
            m.content = content; m.createdAt = now(); m.attachments = files;
            String reply = c.str("replyToId");
            if (!reply.isEmpty()) { find(r, reply); m.replyToId = reply; }
            List<String> mentions = new ArrayList<>();
            for (String id : strings(c.body().get("mentions"))) if (participants(r).contains(id)) mentions.add(id);
            m.mentions = mentions;
            r.messages.add(m);
            r.hiddenFor.clear();
            r.lastRead.put(c.user, m.createdAt); r.manuallyUnread.remove(c.user);
            Map<String, Object> row = message(r, m);
            roomEvent(r, "message:new", new LinkedHashMap<>(row));
            for (String member : participants(r)) if (!member.equals(c.user)) notifyUser(member, "readstate:update", readState(r, member));
            return row;
        });
        http.on("GET", base + "/messages/{}", c -> {
            Room r = room(kind, c.p(0), c.user); require(r, c.user, HISTORY);
            return message(r, find(r, c.p(1)));
        });
        http.on("PATCH", base + "/messages/{}", c -> {
            Room r = room(kind, c.p(0), c.user);
            Message m = find(r, c.p(1));
            if (!m.authorId.equals(c.user)) throw new Fail(403, "Only the author edits a message");
            if (c.str("content").trim().isEmpty()) throw form(400, "Empty message");
            m.content = c.str("content"); m.editedAt = now();
            Map<String, Object> row = message(r, m);
            roomEvent(r, "message:edit", new LinkedHashMap<>(row));
            return row;
        });
        http.on("DELETE", base + "/messages/{}", c -> {
            Room r = room(kind, c.p(0), c.user);
            Message m = find(r, c.p(1));
            if (!m.authorId.equals(c.user)) require(r, c.user, MANAGE);
            if (!m.authorId.equals(c.user) && !r.kind.equals("CHANNEL")) throw new Fail(403, "Only the author deletes a message");
            r.messages.remove(m);
            roomEvent(r, "message:delete", map("id", m.id));
            return null;
        });
        http.on("POST", base + "/messages/{}/reactions", c -> {
            Room r = room(kind, c.p(0), c.user); require(r, c.user, REACT);
            Message m = find(r, c.p(1));
            String emoji = c.str("emoji");
            if (emoji.isEmpty() || emoji.length() > 64) throw form(400, "Choose an emoji");
            for (String[] x : m.reactions) if (x[0].equals(emoji) && x[1].equals(c.user)) return null;
            Set<String> kinds = new LinkedHashSet<>(); for (String[] x : m.reactions) kinds.add(x[0]);
            if (!kinds.contains(emoji) && kinds.size() >= 20) throw form(400, "Too many reactions");
            m.reactions.add(new String[] {emoji, c.user});
            roomEvent(r, "message:reaction:add", map("messageId", m.id, "emoji", emoji, "userId", c.user, "user", profile(users.get(c.user))));
            return null;
        });
        http.on("DELETE", base + "/messages/{}/reactions/{}", c -> {
            Room r = room(kind, c.p(0), c.user);
            Message m = find(r, c.p(1));
            if (m.reactions.removeIf(x -> x[0].equals(c.p(2)) && x[1].equals(c.user)))
                roomEvent(r, "message:reaction:remove", map("messageId", m.id, "emoji", c.p(2), "userId", c.user));
            return null;
        });
        http.on("GET", base + "/messages/{}/reactions/{}", c -> {
            Room r = room(kind, c.p(0), c.user);
            Message m = find(r, c.p(1));
            List<String> who = new ArrayList<>();
            for (String[] x : m.reactions) if (x[0].equals(c.p(2))) who.add(x[1]);
            return paged(who, c, "users", id -> profile(users.get(id)));
        });
        http.on("PUT", base + "/messages/{}/pin", c -> pin(kind, c, true));
        http.on("DELETE", base + "/messages/{}/pin", c -> pin(kind, c, false));
        http.on("GET", base + "/pins", c -> {
            Room r = room(kind, c.p(0), c.user);
            List<Object> out = new ArrayList<>();
            for (Message m : r.messages) if (m.pinnedAt != null) out.add(message(r, m));
            Collections.reverse(out);
            return map("messages", out);
        });
        http.on("POST", base + "/ack", c -> {
            Room r = room(kind, c.p(0), c.user);
            String at = c.str("lastReadAt");
            if (at.compareTo(r.lastRead.getOrDefault(c.user, "")) > 0 || r.manuallyUnread.contains(c.user)) r.lastRead.put(c.user, at);
            r.manuallyUnread.remove(c.user);
            notifyUser(c.user, "readstate:update", readState(r, c.user));
            return null;
        });
        http.on("POST", base + "/unread", c -> {
            Room r = room(kind, c.p(0), c.user);
            Message m = find(r, c.str("messageId"));
            int index = r.messages.indexOf(m);
            r.lastRead.put(c.user, index == 0 ? "" : r.messages.get(index - 1).createdAt);
            r.manuallyUnread.add(c.user);
            notifyUser(c.user, "readstate:update", readState(r, c.user));
            return null;
        });
        http.on("POST", base + "/typing", c -> {
            Room r = room(kind, c.p(0), c.user); require(r, c.user, SEND);
            String sub = kind.equals("DM") ? "user:typing" : kind.equals("GROUP") ? "group:typing" : "channel:typing";
            gateway.publish(sub, field(r), r.id, sub, map(field(r), r.id, "userId", c.user));
            return null;
        });
        http.on("PATCH", base + "/notifications", c -> {
            Room r = room(kind, c.p(0), c.user);
            String level = c.str("level");
            if (!List.of("ALL", "MENTIONS", "NONE").contains(level)) throw new Fail(400, "Unknown level");
            r.notifications.put(c.user, map("level", level, "mutedUntil", c.body().get("mutedUntil")));
            return r.notifications.get(c.user);
        });
        http.on("DELETE", base + "/notifications", c -> { room(kind, c.p(0), c.user).notifications.remove(c.user); return null; });
        if (!kind.equals("CHANNEL")) http.on("POST", base + "/import", c -> importChat(kind, c));
    }

    private Object pin(String kind, Call c, boolean pinned) {
        Room r = room(kind, c.p(0), c.user); require(r, c.user, MANAGE);
        Message m = find(r, c.p(1));
        m.pinnedAt = pinned ? now() : null;
        roomEvent(r, "message:edit", message(r, m));
        return null;
    }

    private Object importChat(String kind, Call c) {
        Room r = room(kind, c.p(0), c.user);
        List<?> rows = c.body().get("messages") instanceof List ? (List<?>) c.body().get("messages") : List.of();
        if (rows.isEmpty()) throw form(400, "Nothing to import");
        int imported = 0;
        for (Object item : rows) {
            Map<?, ?> row = (Map<?, ?>) item;
            String content = String.valueOf(row.get("content") == null ? "" : row.get("content"));
            // Discord writes "2021-01-02 10:00:00.123000+00:00"; ISO instants are taken as well.
            String stamp = String.valueOf(row.get("timestamp")).trim().replace(' ', 'T');
            Instant at;
            try { at = java.time.OffsetDateTime.parse(stamp).toInstant(); }
            catch (RuntimeException noOffset) {
                try { at = java.time.LocalDateTime.parse(stamp).toInstant(ZoneOffset.UTC); }
                catch (RuntimeException unreadable) { continue; }
            }
            if (content.isEmpty()) content = String.join(" ", strings(row.get("attachments")));
            if (content.isEmpty()) continue;
            Message m = new Message(id(), c.user);
            m.content = content; m.createdAt = TIME.format(at);
            r.messages.add(m); imported++;
        }
        r.messages.sort(ORDER);
        Map<String, Object> done = map(field(r), r.id, "status", "COMPLETED", "importedMessages", imported, "totalMessages", rows.size());
        for (String member : participants(r)) notifyUser(member, "import:progress", done);
        return done;
    }

    private <T> Map<String, Object> paged(List<T> items, Call c, String name, java.util.function.Function<T, Object> show) {
        int start = 0;
        try { if (!c.q("cursor").isEmpty()) start = Math.max(0, Integer.parseInt(c.q("cursor"))); } catch (NumberFormatException bad) { throw new Fail(400, "Bad cursor"); }
        int limit = c.q("limit").isEmpty() ? PAGE : Math.max(1, Math.min(100, Integer.parseInt(c.q("limit"))));
        int end = Math.min(items.size(), start + limit);
        List<Object> out = new ArrayList<>();
        for (T item : items.subList(Math.min(start, end), end)) out.add(show.apply(item));
        return map(name, out, "hasMore", end < items.size(), "nextCursor", end < items.size() ? String.valueOf(end) : null);
    }

    private void friendRoutes(Http http) {
        http.on("GET", "/v1/friends/", c -> {
            List<Object> out = new ArrayList<>();
            for (User u : users.values()) if (!u.id.equals(c.user) && friends(c.user, u.id)) out.add(map("id", u.id, "friendshipId", friendships.get(pair(c.user, u.id)), "user", profile(u)));
            return out;
        });
        http.on("GET", "/v1/friends/requests", c -> {
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, String[]> e : friendRequests.entrySet()) {
                String[] r = e.getValue();
                if (r[0].equals(c.user)) out.add(map("id", e.getKey(), "friendshipId", e.getKey(), "direction", "outgoing", "user", profile(users.get(r[1])), "createdAt", r[2]));
                else if (r[1].equals(c.user)) out.add(map("id", e.getKey(), "friendshipId", e.getKey(), "direction", "incoming", "user", profile(users.get(r[0])), "createdAt", r[2]));
            }
            return out;
        });
        http.on("POST", "/v1/friends/request/{}", c -> {
            User other = null;
            for (User u : users.values()) if (u.username.equalsIgnoreCase(c.p(0))) other = u;
            if (other == null) throw form(404, "No user with that username");
            if (other.id.equals(c.user)) throw form(400, "You cannot add yourself");
            if (friends(c.user, other.id)) throw form(409, "You are already friends");
            for (Map.Entry<String, String[]> e : new ArrayList<>(friendRequests.entrySet())) {
                String[] r = e.getValue();
                if (r[0].equals(c.user) && r[1].equals(other.id)) throw form(409, "Request already sent");
                if (r[0].equals(other.id) && r[1].equals(c.user)) { accept(e.getKey()); return map("status", "ACCEPTED"); }
            }
            String id = id();
            friendRequests.put(id, new String[] {c.user, other.id, now()});
            for (String u : List.of(c.user, other.id)) gateway.publish("user:friends", "userId", u, "friend:request", map("id", id, "userId", c.user));
            return map("id", id, "status", "PENDING");
        });
        http.on("POST", "/v1/friends/accept/{}", c -> {
            String[] r = friendRequests.get(c.p(0));
            if (r == null || !r[1].equals(c.user)) throw new Fail(404, "No such request");
            accept(c.p(0));
            return null;
        });
        http.on("POST", "/v1/friends/decline/{}", c -> {
            String[] r = friendRequests.get(c.p(0));
            if (r == null || !r[0].equals(c.user) && !r[1].equals(c.user)) throw new Fail(404, "No such request");
            friendRequests.remove(c.p(0));
            for (String u : List.of(r[0], r[1])) gateway.publish("user:friends", "userId", u, "friend:declined", map("id", c.p(0)));
            return null;
        });
        http.on("DELETE", "/v1/friends/{}", c -> {
            String key = null;
            for (Map.Entry<String, String> e : friendships.entrySet()) if (e.getValue().equals(c.p(0)) && List.of(e.getKey().split("\\|")).contains(c.user)) key = e.getKey();
            if (key == null) throw new Fail(404, "Not friends");
            friendships.remove(key);
            String[] pair = key.split("\\|");
            String other = pair[0].equals(c.user) ? pair[1] : pair[0];
            for (String u : List.of(c.user, other)) gateway.publish("user:friends", "userId", u, "friend:removed", map("userId", u.equals(c.user) ? other : c.user));
            return null;
        });
    }
    private void accept(String requestId) {
        String[] r = friendRequests.remove(requestId);
        friendships.put(pair(r[0], r[1]), requestId);
        gateway.publish("user:friends", "userId", r[0], "friend:accepted", map("userId", r[1]));
        gateway.publish("user:friends", "userId", r[1], "friend:accepted", map("userId", r[0]));
    }

    // ---- servers -----------------------------------------------------------------------------

    private Map<String, Object> summary(Server s) {
        return map("id", s.id, "name", s.name, "description", s.description, "iconHash", s.iconHash, "ownerId", s.ownerId,
                "memberCount", s.members.size(), "voice", calls.voice(s.id));
    }
    private Map<String, Object> roleRow(Role r) {
        return map("id", r.id, "name", r.name, "permissions", r.permissions.toString(), "position", r.position, "isDefault", r.isDefault, "color", r.color);
    }
    private Map<String, Object> channelRow(Room ch, String user) {
        Map<String, Object> row = user == null ? new LinkedHashMap<>() : readState(ch, user);
        row.put("id", ch.id); row.put("name", ch.name); row.put("type", ch.type); row.put("categoryId", ch.categoryId);
        row.put("position", ch.position); row.put("serverId", ch.serverId); row.put("overwrites", ch.overwrites);
        if (user != null) row.put("myPermissions", channelPermissions(ch, user).toString());
        return row;
    }
    private Map<String, Object> detail(Server s, String user) {
        Map<String, Object> out = summary(s);
        out.put("me", map("isOwner", user.equals(s.ownerId), "permissions", permissions(s, user).toString(), "roleIds", s.members.get(user)));
        List<Object> roles = new ArrayList<>(); for (Role r : s.roles) roles.add(roleRow(r));
        out.put("roles", roles);
        out.put("categories", s.categories);
        List<Object> channels = new ArrayList<>();
        for (Room ch : s.channels) if (channelPermissions(ch, user).testBit(VIEW)) channels.add(channelRow(ch, user));
        out.put("channels", channels);
        out.put("emojis", s.emojis);
        return out;
    }
    private Room addChannel(Server s, String name, String type, String category) {
        Room ch = new Room("CHANNEL", id());
        ch.serverId = s.id; ch.name = name; ch.type = type; ch.categoryId = category; ch.position = s.channels.size();
        s.channels.add(ch); rooms.put("CHANNEL:" + ch.id, ch);
        return ch;
    }
    private void serverEvent(Server s, String type, Map<String, Object> data) {
        data.put("serverId", s.id);
        gateway.publish("server:events", "serverId", s.id, type, data);
    }
    private static String name(Call c, int max) {
        String name = c.str("name").trim();
        if (name.isEmpty() || name.length() > max) throw form(400, "Names are 1-" + max + " characters");
        return name;
    }

    private void serverRoutes(Http http) {
        http.on("GET", "/v1/servers/", c -> {
            List<Server> mine = new ArrayList<>();
            for (Server s : servers.values()) if (s.members.containsKey(c.user)) mine.add(s);
            List<String> order = user(c.user).serverOrder;
            mine.sort(Comparator.comparingInt(s -> order.contains(s.id) ? order.indexOf(s.id) : Integer.MAX_VALUE));
            List<Object> out = new ArrayList<>(); for (Server s : mine) out.add(summary(s));
            return out;
        });
        http.on("POST", "/v1/servers/", c -> {
            Server s = new Server(id());
            s.name = name(c, 100); s.ownerId = c.user;
            s.roles.add(new Role(id(), "@everyone", MEMBER, 0, true));
            s.members.put(c.user, new ArrayList<>());
            String text = id(), voice = id();
            s.categories.add(map("id", text, "name", "Text channels", "position", 0, "overwrites", new ArrayList<>()));
            s.categories.add(map("id", voice, "name", "Voice channels", "position", 1, "overwrites", new ArrayList<>()));
            addChannel(s, "general", "TEXT", text); addChannel(s, "Lounge", "VOICE", voice);
            servers.put(s.id, s);
            notifyUser(c.user, "server:created", summary(s));
            return summary(s);
        });
        http.on("PATCH", "/v1/servers/reorder", c -> {
            List<String> ids = strings(c.body().get("serverIds"));
            User u = user(c.user); u.serverOrder.clear(); u.serverOrder.addAll(ids);
            return null;
        });
        http.on("GET", "/v1/servers/{}", c -> detail(serverOf(c.p(0), c.user), c.user));
        http.on("PATCH", "/v1/servers/{}", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, SERVER);
            if (c.body().containsKey("name")) s.name = name(c, 100);
            if (c.body().containsKey("description")) s.description = c.str("description");
            serverEvent(s, "server:update", summary(s));
            return summary(s);
        });
        http.on("DELETE", "/v1/servers/{}", c -> {
            Server s = serverOf(c.p(0), c.user);
            if (!c.user.equals(s.ownerId)) throw new Fail(403, "Only the owner deletes a server");
            for (String member : s.members.keySet()) notifyUser(member, "server:deleted", map("serverId", s.id));
            servers.remove(s.id); for (Room ch : s.channels) rooms.remove("CHANNEL:" + ch.id);
            return null;
        });
        http.on("POST", "/v1/servers/{}/icon", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, SERVER);
            if (c.raw.length == 0) throw form(400, "Choose an image");
            s.iconHash = sha256(c.raw); images.put(s.iconHash, c.raw);
            serverEvent(s, "server:update", summary(s));
            return map("iconHash", s.iconHash);
        });
        http.on("DELETE", "/v1/servers/{}/icon", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, SERVER);
            s.iconHash = null; serverEvent(s, "server:update", summary(s)); return null;
        });
        http.on("POST", "/v1/servers/{}/ack", c -> {
            Server s = serverOf(c.p(0), c.user);
            for (Room ch : s.channels) { if (!ch.messages.isEmpty()) ch.lastRead.put(c.user, ch.messages.get(ch.messages.size() - 1).createdAt); ch.manuallyUnread.remove(c.user); }
            return null;
        });
        http.on("POST", "/v1/servers/{}/leave", c -> {
            Server s = serverOf(c.p(0), c.user);
            if (c.user.equals(s.ownerId)) throw form(400, "The owner cannot leave; delete the server instead");
            removeMember(s, c.user, "server:left");
            return null;
        });
        http.on("GET", "/v1/servers/{}/members", c -> {
            Server s = serverOf(c.p(0), c.user);
            return paged(new ArrayList<>(s.members.keySet()), c, "members",
                    id -> map("userId", id, "user", profile(users.get(id)), "roleIds", s.members.get(id), "isOwner", id.equals(s.ownerId)));
        });
        http.on("DELETE", "/v1/servers/{}/members/{}", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, KICK);
            if (!s.members.containsKey(c.p(1)) || c.p(1).equals(s.ownerId)) throw new Fail(404, "Not a member");
            removeMember(s, c.p(1), "server:kicked");
            return null;
        });
        http.on("PUT", "/v1/servers/{}/members/{}/roles/{}", c -> memberRole(c, true));
        http.on("DELETE", "/v1/servers/{}/members/{}/roles/{}", c -> memberRole(c, false));
        http.on("POST", "/v1/servers/{}/bans", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, BAN);
            String target = c.str("userId");
            if (!users.containsKey(target) || target.equals(s.ownerId) || target.equals(c.user)) throw form(400, "Cannot ban this user");
            s.bans.put(target, map("userId", target, "user", profile(users.get(target)), "reason", c.str("reason"), "createdAt", now()));
            if (s.members.containsKey(target)) removeMember(s, target, "server:banned");
            return null;
        });
        http.on("GET", "/v1/servers/{}/bans", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, BAN);
            return paged(new ArrayList<>(s.bans.values()), c, "bans", row -> row);
        });
        http.on("DELETE", "/v1/servers/{}/bans/{}", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, BAN);
            if (s.bans.remove(c.p(1)) == null) throw new Fail(404, "Not banned");
            return null;
        });
        http.on("POST", "/v1/servers/{}/roles", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, ROLES);
            Role r = new Role(id(), name(c, 100), grant(s, c), s.roles.size(), false);
            r.color = c.str("color").isEmpty() ? null : c.str("color");
            s.roles.add(r);
            serverEvent(s, "server:roles:update", map());
            return roleRow(r);
        });
        http.on("PATCH", "/v1/servers/{}/roles/{}", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, ROLES);
            Role r = role(s, c.p(1));
            if (c.body().containsKey("name") && !r.isDefault) r.name = name(c, 100);
            if (c.body().containsKey("permissions")) r.permissions = grant(s, c);
            if (c.body().containsKey("color")) r.color = c.str("color");
            serverEvent(s, "server:roles:update", map());
            return roleRow(r);
        });
        http.on("DELETE", "/v1/servers/{}/roles/{}", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, ROLES);
            Role r = role(s, c.p(1));
            if (r.isDefault) throw form(400, "The default role stays");
            s.roles.remove(r); for (List<String> held : s.members.values()) held.remove(r.id);
            serverEvent(s, "server:roles:update", map());
            return null;
        });
        http.on("PATCH", "/v1/servers/{}/roles/reorder", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, ROLES);
            List<String> ids = strings(c.body().get("roleIds"));
            for (Role r : s.roles) if (ids.contains(r.id)) r.position = ids.indexOf(r.id) + 1;
            s.roles.sort(Comparator.comparingInt(r -> r.isDefault ? -1 : r.position));
            serverEvent(s, "server:roles:update", map());
            return null;
        });
        http.on("POST", "/v1/servers/{}/categories", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, CHANNELS);
            Map<String, Object> category = map("id", id(), "name", name(c, 100), "position", s.categories.size(), "overwrites", new ArrayList<>());
            s.categories.add(category);
            serverEvent(s, "category:created", new LinkedHashMap<>(category));
            return category;
        });
        http.on("POST", "/v1/servers/{}/channels", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, CHANNELS);
            String type = c.str("type").isEmpty() ? "TEXT" : c.str("type");
            if (!type.equals("TEXT") && !type.equals("VOICE")) throw form(400, "Unknown channel type");
            String category = c.str("categoryId");
            if (!category.isEmpty() && s.categories.stream().noneMatch(x -> x.get("id").equals(category))) throw form(400, "Unknown category");
            Room ch = addChannel(s, name(c, 100), type, category.isEmpty() ? null : category);
            serverEvent(s, "channel:created", map("channelId", ch.id));
            return channelRow(ch, c.user);
        });
        http.on("PATCH", "/v1/servers/{}/channels/reorder", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, CHANNELS);
            List<String> categories = strings(c.body().get("categoryOrder"));
            for (Map<String, Object> category : s.categories) if (categories.contains(category.get("id"))) category.put("position", categories.indexOf(category.get("id")));
            s.categories.sort(Comparator.comparingInt(x -> ((Number) x.get("position")).intValue()));
            Object groups = c.body().get("groups");
            if (groups instanceof List) for (Object g : (List<?>) groups) {
                Map<?, ?> group = (Map<?, ?>) g;
                Object parent = group.get("categoryId");
                List<String> ids = strings(group.get("channelIds"));
                for (Room ch : s.channels) if (ids.contains(ch.id)) { ch.position = ids.indexOf(ch.id); ch.categoryId = parent == null ? null : String.valueOf(parent); }
            }
            serverEvent(s, "channels:reordered", map());
            return null;
        });
        http.on("PATCH", "/v1/channels/{}", c -> {
            Room ch = rooms.get("CHANNEL:" + c.p(0));
            if (ch == null) throw new Fail(404, "Unknown channel");
            Server s = serverOf(ch.serverId, c.user); requireServer(s, c.user, CHANNELS);
            if (c.body().containsKey("name")) ch.name = name(c, 100);
            if (c.body().containsKey("categoryId")) ch.categoryId = c.body().get("categoryId") == null ? null : c.str("categoryId");
            serverEvent(s, "channel:updated", map("channelId", ch.id));
            return channelRow(ch, c.user);
        });
        http.on("DELETE", "/v1/channels/{}", c -> {
            Room ch = rooms.get("CHANNEL:" + c.p(0));
            if (ch == null) throw new Fail(404, "Unknown channel");
            Server s = serverOf(ch.serverId, c.user); requireServer(s, c.user, CHANNELS);
            s.channels.remove(ch); rooms.remove("CHANNEL:" + ch.id);
            serverEvent(s, "channel:deleted", map("channelId", ch.id));
            return null;
        });
        http.on("PUT", "/v1/channels/{}/roles", c -> {
            Room ch = rooms.get("CHANNEL:" + c.p(0));
            if (ch == null) throw new Fail(404, "Unknown channel");
            Server s = serverOf(ch.serverId, c.user); requireServer(s, c.user, ROLES);
            ch.overwrites = overwrites(s, c);
            serverEvent(s, "channel:updated", map("channelId", ch.id));
            return null;
        });
        http.on("PATCH", "/v1/categories/{}", c -> {
            Object[] found = category(c.p(0), c.user);
            Map<String, Object> category = (Map<String, Object>) found[1];
            category.put("name", name(c, 100));
            serverEvent((Server) found[0], "category:updated", map("categoryId", c.p(0)));
            return category;
        });
        http.on("DELETE", "/v1/categories/{}", c -> {
            Object[] found = category(c.p(0), c.user);
            Server s = (Server) found[0];
            s.categories.remove(found[1]);
            for (Room ch : s.channels) if (c.p(0).equals(ch.categoryId)) ch.categoryId = null;
            serverEvent(s, "category:deleted", map("categoryId", c.p(0)));
            return null;
        });
        http.on("PUT", "/v1/categories/{}/roles", c -> {
            Object[] found = category(c.p(0), c.user);
            requireServer((Server) found[0], c.user, ROLES);
            ((Map<String, Object>) found[1]).put("overwrites", overwrites((Server) found[0], c));
            serverEvent((Server) found[0], "category:updated", map("categoryId", c.p(0)));
            return null;
        });
        http.on("POST", "/v1/servers/{}/invites", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, INVITE);
            String code = id().substring(0, 10);
            Object hours = c.body().get("expiresInHours"), uses = c.body().get("maxUses");
            Map<String, Object> invite = map("id", code, "code", code, "serverId", s.id, "creatorId", c.user, "uses", 0,
                    "maxUses", uses instanceof Number ? ((Number) uses).intValue() : null,
                    "expiresAt", hours instanceof Number ? TIME.format(Instant.now().plusSeconds(((Number) hours).longValue() * 3600)) : null,
                    "url", "/app/invite/s" + code);
            invites.put(code, invite);
            return invite;
        });
        http.on("GET", "/v1/servers/{}/invites", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, SERVER);
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> invite : invites.values()) if (s.id.equals(invite.get("serverId")) && live(invite)) mine.add(invite);
            return paged(mine, c, "invites", row -> { Map<String, Object> out = new LinkedHashMap<>(row); out.put("creator", profile(user((String) row.get("creatorId")))); return out; });
        });
        http.on("DELETE", "/v1/servers/{}/invites/{}", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, SERVER);
            Map<String, Object> invite = invites.get(c.p(1));
            if (invite == null || !s.id.equals(invite.get("serverId"))) throw new Fail(404, "Unknown invite");
            invites.remove(c.p(1));
            return null;
        });
        http.on("GET", "/v1/servers/invites/{}/resolve", c -> {
            Map<String, Object> invite = invites.get(c.p(0));
            if (invite == null || !live(invite)) throw new Fail(404, "Invite expired or unknown");
            Server s = servers.get(String.valueOf(invite.get("serverId")));
            if (s == null) throw new Fail(404, "Invite expired or unknown");
            Map<String, Object> server = summary(s); server.put("alreadyMember", s.members.containsKey(c.user));
            return map("code", c.p(0), "serverId", s.id, "name", s.name, "iconHash", s.iconHash, "memberCount", s.members.size(),
                    "alreadyMember", s.members.containsKey(c.user), "banned", s.bans.containsKey(c.user), "server", server, "expiresAt", invite.get("expiresAt"));
        });
        http.on("POST", "/v1/servers/invites/{}/join", c -> {
            Map<String, Object> invite = invites.get(c.p(0));
            if (invite == null || !live(invite)) throw new Fail(404, "Invite expired or unknown");
            Server s = servers.get(String.valueOf(invite.get("serverId")));
            if (s == null) throw new Fail(404, "Invite expired or unknown");
            if (s.bans.containsKey(c.user)) throw new Fail(403, "You are banned from this server");
            if (s.members.containsKey(c.user)) throw new Fail(409, "Already a member");
            s.members.put(c.user, new ArrayList<>());
            invite.put("uses", ((Number) invite.get("uses")).intValue() + 1);
            gateway.publish("server:members", "serverId", s.id, "server:member:join", map("serverId", s.id, "userId", c.user, "user", profile(users.get(c.user))));
            notifyUser(c.user, "server:joined", summary(s));
            return summary(s);
        });
        http.on("GET", "/v1/servers/{}/emojis", c -> map("emojis", serverOf(c.p(0), c.user).emojis, "limit", EMOJI_LIMIT));
        http.on("POST", "/v1/servers/{}/emojis", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, EMOJIS);
            String name = c.q("name");
            if (!name.matches("[a-z0-9_]{2,10}")) throw form(400, "Use 2-10 lowercase letters, numbers or underscores");
            if (c.raw.length == 0 || c.raw.length > (256 << 10)) throw form(400, "Emoji images are up to 256 KB");
            for (Map<String, Object> e : s.emojis) if (name.equals(e.get("name"))) throw form(409, "That name is taken");
            if (s.emojis.size() >= EMOJI_LIMIT) throw form(400, "All " + EMOJI_LIMIT + " emoji slots are used");
            String hash = sha256(c.raw); images.put(hash, c.raw);
            Map<String, Object> emoji = map("id", id(), "name", name, "sha256Hash", hash, "animated", c.header("Content-Type").equals("image/gif"), "serverId", s.id, "deleted", false);
            s.emojis.add(emoji);
            emojiChanged(s, emoji);
            return emoji;
        });
        http.on("PATCH", "/v1/servers/{}/emojis/{}", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, EMOJIS);
            Map<String, Object> emoji = emoji(s, c.p(1));
            String name = c.str("name");
            if (!name.matches("[a-z0-9_]{2,10}")) throw form(400, "Use 2-10 lowercase letters, numbers or underscores");
            emoji.put("name", name); emojiChanged(s, emoji);
            return emoji;
        });
        http.on("DELETE", "/v1/servers/{}/emojis/{}", c -> {
            Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, EMOJIS);
            Map<String, Object> emoji = emoji(s, c.p(1));
            s.emojis.remove(emoji); emoji.put("deleted", true); emojiChanged(s, emoji);
            return null;
        });
        http.on("GET", "/v1/channels/{}/webhooks", c -> {
            Room ch = room("CHANNEL", c.p(0), c.user); requireServer(servers.get(ch.serverId), c.user, WEBHOOKS);
            return ch.webhooks;
        });
        http.on("POST", "/v1/channels/{}/webhooks", c -> {
            Room ch = room("CHANNEL", c.p(0), c.user); requireServer(servers.get(ch.serverId), c.user, WEBHOOKS);
            Map<String, Object> hook = map("id", id(), "name", name(c, 80), "token", id() + id(), "channelId", ch.id, "createdAt", now());
            ch.webhooks.add(hook);
            return hook;
        });
        http.on("DELETE", "/v1/webhooks/{}", c -> {
            for (Room ch : rooms.values()) for (Map<String, Object> hook : ch.webhooks) if (hook.get("id").equals(c.p(0))) {
                requireServer(serverOf(ch.serverId, c.user), c.user, WEBHOOKS);
                ch.webhooks.remove(hook); return null;
            }
            throw new Fail(404, "Unknown webhook");
        });
        http.open("POST", "/v1/webhooks/{}/{}", c -> {
            for (Room ch : rooms.values()) for (Map<String, Object> hook : ch.webhooks)
                if (hook.get("id").equals(c.p(0)) && MessageDigest.isEqual(String.valueOf(hook.get("token")).getBytes(), c.p(1).getBytes())) {
                    if (c.str("content").trim().isEmpty()) throw form(400, "Empty message");
                    Message m = new Message(id(), "webhook:" + hook.get("id"));
                    m.webhookName = c.str("username").isEmpty() ? String.valueOf(hook.get("name")) : c.str("username");
                    m.content = c.str("content"); m.createdAt = now();
                    ch.messages.add(m);
                    roomEvent(ch, "message:new", message(ch, m));
                    return message(ch, m);
                }
            throw new Fail(404, "Unknown webhook");
        });
    }

    private boolean live(Map<String, Object> invite) {
        Object expires = invite.get("expiresAt");
        int max = invite.get("maxUses") == null ? 0 : ((Number) invite.get("maxUses")).intValue();
        return (expires == null || TIME.format(Instant.now()).compareTo(String.valueOf(expires)) < 0)
                && (max <= 0 || ((Number) invite.get("uses")).intValue() < max);
    }
    private void removeMember(Server s, String user, String type) {
        s.members.remove(user);
        gateway.publish("server:members", "serverId", s.id, "server:member:leave", map("serverId", s.id, "userId", user));
        notifyUser(user, type, map("serverId", s.id));
    }
    private Object memberRole(Call c, boolean add) {
        Server s = serverOf(c.p(0), c.user); requireServer(s, c.user, ROLES);
        List<String> held = s.members.get(c.p(1));
        if (held == null) throw new Fail(404, "Not a member");
        Role r = role(s, c.p(2));
        if (r.isDefault) throw form(400, "Everyone has the default role");
        if (add && !held.contains(r.id)) held.add(r.id);
        if (!add) held.remove(r.id);
        gateway.publish("server:members", "serverId", s.id, "server:member:update", map("serverId", s.id, "userId", c.p(1), "roleIds", held));
        return null;
    }
    private Role role(Server s, String id) {
        for (Role r : s.roles) if (r.id.equals(id)) return r;
        throw new Fail(404, "Unknown role");
    }
    /** Role permissions may only hold bits the caller has. */
    private BigInteger grant(Server s, Call c) {
        String text = String.valueOf(c.body().get("permissions") == null ? "0" : c.body().get("permissions"));
        if (!text.matches("[0-9]{1,40}")) throw form(400, "Bad permissions");
        BigInteger grant = new BigInteger(text);
        if (grant.andNot(permissions(s, c.user)).signum() != 0) throw new Fail(403, "You cannot grant permissions you lack");
        return grant.and(ALL);
    }
    private List<Object> overwrites(Server s, Call c) {
        List<Object> out = new ArrayList<>();
        Object list = c.body().get("overwrites");
        if (list instanceof List) for (Object item : (List<?>) list) {
            Map<?, ?> row = (Map<?, ?>) item;
            role(s, String.valueOf(row.get("roleId")));
            String allow = String.valueOf(row.get("allow")), deny = String.valueOf(row.get("deny"));
            if (!allow.matches("[0-9]{1,40}") || !deny.matches("[0-9]{1,40}")) throw form(400, "Bad permissions");
            out.add(map("roleId", row.get("roleId"), "allow", allow, "deny", deny));
        }
        return out;
    }
    private Object[] category(String id, String user) {
        for (Server s : servers.values()) for (Map<String, Object> category : s.categories) if (category.get("id").equals(id)) {
            serverOf(s.id, user); requireServer(s, user, CHANNELS);
            return new Object[] {s, category};
        }
        throw new Fail(404, "Unknown category");
    }
    private Map<String, Object> emoji(Server s, String id) {
        for (Map<String, Object> e : s.emojis) if (e.get("id").equals(id)) return e;
        throw new Fail(404, "Unknown emoji");
    }
    private void emojiChanged(Server s, Map<String, Object> emoji) {
        serverEvent(s, "server:emojis:update", map("emoji", emoji));
        for (String member : s.members.keySet()) gateway.publish("user:emojis", "userId", member, "emoji:update", map("emoji", emoji));
    }

    // ---- media -------------------------------------------------------------------------------

    private void mediaRoutes(Http http) {
        http.on("POST", "/v1/attachments", c -> {
            if (c.raw.length == 0) throw form(400, "Empty file");
            if (c.raw.length > (25 << 20)) throw form(413, "Files are up to 25 MB");
            String name = java.net.URLDecoder.decode(c.header("X-File-Name"), StandardCharsets.UTF_8);
            Map<String, Object> file = map("id", id(), "filename", name.isEmpty() ? "file" : name, "size", c.raw.length,
                    "mimeType", c.header("Content-Type"), "ownerId", c.user);
            attachments.put((String) file.get("id"), file); attachmentData.put((String) file.get("id"), c.raw);
            return file;
        });
        http.on("GET", "/v1/attachments/{}", c -> {
            byte[] data = attachmentData.get(c.p(0));
            if (data == null || !visible(c.p(0), c.user)) throw new Fail(404, "Unknown attachment");
            return new Raw(data, String.valueOf(attachments.get(c.p(0)).get("mimeType")));
        });
        http.on("POST", "/v1/attachments/{}/link", c -> {
            if (!attachmentData.containsKey(c.p(0)) || !visible(c.p(0), c.user)) throw new Fail(404, "Unknown attachment");
            String token = id() + id(); files.put(token, attachmentData.get(c.p(0)));
            return map("url", "/v1/files/" + token);
        });
        http.open("GET", "/v1/files/{}", c -> {
            byte[] data = files.get(c.p(0));
            if (data == null) throw new Fail(404, "Link expired");
            return new Raw(data, "application/octet-stream");
        });
        http.on("GET", "/v1/avatars/{}", c -> image(c.p(0)));
        http.on("GET", "/v1/emojis/images/{}", c -> image(c.p(0)));
        http.on("GET", "/v1/emojis/", c -> {
            List<Object> out = new ArrayList<>();
            for (Server s : servers.values()) if (s.members.containsKey(c.user)) out.addAll(s.emojis);
            return map("emojis", out);
        });
        http.on("POST", "/v1/emojis/resolve", c -> {
            List<Object> out = new ArrayList<>();
            for (String id : strings(c.body().get("ids"))) {
                Map<String, Object> found = null;
                for (Server s : servers.values()) for (Map<String, Object> e : s.emojis) if (e.get("id").equals(id)) found = e;
                out.add(found != null ? found : map("id", id, "deleted", true));
            }
            return map("emojis", out);
        });
        http.on("GET", "/v1/gifs/search", c -> {
            String q = c.q("q").trim().toLowerCase(Locale.ROOT);
            int page = Math.max(1, c.q("page").isEmpty() ? 1 : Integer.parseInt(c.q("page")));
            int per = Math.max(1, Math.min(50, c.q("perPage").isEmpty() ? 30 : Integer.parseInt(c.q("perPage"))));
            List<Map<String, Object>> hits = new ArrayList<>();
            for (Map<String, Object> gif : gifs.values()) if (q.isEmpty() || String.valueOf(gif.get("title")).toLowerCase(Locale.ROOT).contains(q)) hits.add(gif);
            int from = Math.min(hits.size(), (page - 1) * per);
            return map("items", new ArrayList<>(hits.subList(from, Math.min(hits.size(), from + per))), "total", hits.size());
        });
        http.on("GET", "/v1/gifs/collections", c -> collections.getOrDefault(c.user, List.of()));
        http.on("POST", "/v1/gifs/collections", c -> {
            List<Map<String, Object>> mine = collections.computeIfAbsent(c.user, k -> new ArrayList<>());
            if (mine.size() >= 20) throw form(400, "At most 20 collections");
            Map<String, Object> row = map("id", id(), "name", name(c, 40), "gifs", new ArrayList<String>());
            mine.add(row);
            return row;
        });
        http.on("PATCH", "/v1/gifs/collections/{}", c -> { Map<String, Object> row = collection(c); row.put("name", name(c, 40)); return row; });
        http.on("DELETE", "/v1/gifs/collections/{}", c -> { collections.get(c.user).remove(collection(c)); return null; });
        http.on("GET", "/v1/gifs/collections/{}/items", c -> map("gifs", collection(c).get("gifs")));
        http.on("POST", "/v1/gifs/collections/{}/items", c -> {
            @SuppressWarnings("unchecked") List<String> items = (List<String>) collection(c).get("gifs");
            String gif = c.str("gifId");
            if (!gifData.containsKey(gif)) throw form(404, "Unknown GIF");
            if (!items.contains(gif)) items.add(0, gif);
            return null;
        });
        http.on("DELETE", "/v1/gifs/collections/{}/items/{}", c -> { ((List<?>) collection(c).get("gifs")).remove(c.p(1)); return null; });
        // After search and collections, which the same pattern would match.
        http.open("GET", "/v1/gifs/{}", c -> {
            byte[] data = gifData.get(c.p(0));
            if (data == null) throw new Fail(404, "Unknown GIF");
            return new Raw(data, "image/gif");
        });
    }
    private boolean visible(String attachment, String user) {
        if (user.equals(attachments.get(attachment).get("ownerId"))) return true;
        for (Room r : rooms.values()) for (Message m : r.messages) if (m.attachments.contains(attachment) && canView(r, user)) return true;
        return false;
    }
    private Raw image(String hash) {
        byte[] data = images.get(hash);
        if (data == null) throw new Fail(404, "Unknown image");
        return new Raw(data, "image/" + (data.length > 3 && data[0] == 'G' ? "gif" : (data[0] & 255) == 0xFF ? "jpeg" : "png"));
    }
    private Map<String, Object> collection(Call c) {
        for (Map<String, Object> row : collections.getOrDefault(c.user, List.of())) if (row.get("id").equals(c.p(0))) return row;
        throw new Fail(404, "Unknown collection");
    }

    /** Plain placeholder GIFs: a coloured square per title, so search and collections have something to show. */
    private void seedGifs() throws IOException {
        String[] moods = {"Happy", "Sad", "Dancing", "Waving", "Laughing", "Sleepy"};
        String[] things = {"cat", "dog", "robot", "penguin", "frog", "duck"};
        int n = 0;
        for (String mood : moods) for (String thing : things) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(96, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(java.awt.Color.getHSBColor(n / 36f, 0.6f, 0.9f)); g.fillRect(0, 0, 96, 64);
            g.setColor(java.awt.Color.BLACK); g.drawString(thing, 8, 36); g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "gif", out);
            String id = "g" + (1000 + n++);
            gifs.put(id, map("id", id, "title", mood + " " + thing, "width", 96, "height", 64));
            gifData.put(id, out.toByteArray());
        }
    }
    /** One closed and one open voting round, each voting on one proposal. */
    private void seedRounds() {
        rounds.add(map("roundId", "r1", "id", "r1", "title", "Dark theme by default", "status", "CLOSED", "tldr", "Start new accounts in the dark theme.",
                "description", "New accounts would start with the dark theme.", "whatChanges", "The default theme.", "positives", "Easier on the eyes.", "negatives", "Less contrast for some."));
        rounds.add(map("roundId", "r2", "id", "r2", "title", "Longer message edits", "status", "OPEN", "tldr", "Allow edits for a week.",
                "description", "Messages could be edited up to seven days after sending.", "whatChanges", "The edit window.", "positives", "Fix typos later.", "negatives", "History changes more."));
    }

    // ---- exports, community, reports, calls --------------------------------------------------

    private void otherRoutes(Http http) {
        http.on("GET", "/v1/export", c -> map("exports", exports.getOrDefault(c.user, List.of())));
        http.on("POST", "/v1/export", c -> {
            List<Map<String, Object>> mine = exports.computeIfAbsent(c.user, k -> new ArrayList<>());
            String dayAgo = TIME.format(Instant.now().minusSeconds(24 * 3600));
            for (Map<String, Object> row : mine) if (String.valueOf(row.get("createdAt")).compareTo(dayAgo) > 0) {
                Fail wait = new Fail(429, "One export per day"); wait.retryAfter = "86400"; throw wait;
            }
            byte[] data = exportZip(c.user);
            String at = now();
            Map<String, Object> row = map("id", id(), "status", "COMPLETED", "createdAt", at, "updatedAt", at, "completedAt", at,
                    "sizeBytes", data.length, "expiresAt", TIME.format(Instant.now().plusSeconds(7L * 24 * 3600)));
            exportData.put((String) row.get("id"), data);
            mine.add(0, row);
            notifyUser(c.user, "export:progress", new LinkedHashMap<>(row));
            return row;
        });
        http.on("GET", "/v1/export/{}", c -> exportRow(c));
        http.on("DELETE", "/v1/export/{}", c -> { exports.get(c.user).remove(exportRow(c)); exportData.remove(c.p(0)); return null; });
        http.on("POST", "/v1/export/{}/link", c -> {
            exportRow(c);
            String token = id() + id(); files.put(token, exportData.get(c.p(0)));
            return map("url", "/v1/files/" + token);
        });
        http.on("GET", "/v1/voting/rounds", c -> {
            boolean past = "past".equals(c.q("state"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> round : rounds) if (past != "OPEN".equals(round.get("status"))) list.add(round);
            return paged(list, c, "rounds", row -> roundRow(row, c.user));
        });
        http.on("GET", "/v1/voting/rounds/{}", c -> roundRow(round(c.p(0)), c.user));
        http.on("PUT", "/v1/voting/rounds/{}/ballot", c -> {
            Map<String, Object> round = round(c.p(0));
            if (!"OPEN".equals(round.get("status"))) throw form(400, "This round has ended");
            String choice = c.str("choice");
            if (!choice.matches("[A-Z_]{2,16}")) throw form(400, "Choose how to vote");
            if (c.str("changeRequest").length() > 1000) throw form(400, "Use up to 1,000 characters");
            ballots.put(c.user + "|" + round.get("roundId"), map("choice", choice, "changeRequest", c.str("changeRequest"), "savedAt", now()));
            return roundRow(round, c.user);
        });
        http.on("POST", "/v1/voting/proposals", c -> {
            String title = c.str("title").trim();
            if (title.isEmpty() || title.length() > 120) throw form(400, "Titles are 1-120 characters");
            if (!Boolean.TRUE.equals(c.body().get("agreedToRewrite"))) throw form(400, "Agree that moderators may edit the proposal");
            Map<String, Object> proposal = new LinkedHashMap<>();
            for (String key : List.of("title", "tldr", "description", "whatChanges", "positives", "negatives")) proposal.put(key, c.str(key).trim());
            proposal.put("id", id()); proposal.put("authorId", c.user); proposal.put("status", "IN_REVIEW"); proposal.put("createdAt", now());
            proposals.add(proposal);
            return proposal;
        });
        http.on("GET", "/v1/support/tickets", c -> {
            String state = c.q("state").isEmpty() ? "current" : c.q("state");
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> t : tickets) if (c.user.equals(t.get("userId")) && state.equals("past") == "CLOSED".equals(t.get("status"))) mine.add(t);
            return paged(mine, c, "tickets", row -> row);
        });
        http.on("POST", "/v1/support/tickets", c -> {
            String subject = c.str("subject").trim(), text = c.str("message").trim(), category = c.str("category");
            if (subject.isEmpty() || subject.length() > 200 || text.isEmpty() || text.length() > 4000) throw form(400, "Enter a subject and a message");
            if (!List.of("QUESTION", "SUPPORT", "DATA_DELETION", "VOTE_DISPUTE", "OTHER").contains(category)) throw form(400, "Choose a category");
            Map<String, Object> ticket = map("id", id(), "userId", c.user, "subject", subject, "category", category, "status", "OPEN", "createdAt", now(),
                    "messages", new ArrayList<>(List.of(map("id", id(), "body", text, "fromModerator", false, "createdAt", now()))));
            tickets.add(ticket);
            return ticket;
        });
        http.on("GET", "/v1/support/tickets/{}", c -> ticket(c));
        http.on("POST", "/v1/support/tickets/{}/messages", c -> {
            Map<String, Object> t = ticket(c);
            String text = c.str("body").trim();
            if (text.isEmpty() || text.length() > 4000) throw form(400, "Enter a message");
            if ("CLOSED".equals(t.get("status"))) throw form(400, "This ticket is closed");
            @SuppressWarnings("unchecked") List<Object> messages = (List<Object>) t.get("messages");
            messages.add(map("id", id(), "body", text, "fromModerator", false, "createdAt", now()));
            return t;
        });
        http.on("POST", "/v1/reports/", c -> {
            String reason = c.str("reason").trim();
            if (reason.isEmpty()) throw form(400, "Give a reason");
            Map<String, Object> report = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : c.body().entrySet()) report.put(String.valueOf(e.getKey()), e.getValue());
            report.put("id", id()); report.put("reporterId", c.user); report.put("status", "OPEN"); report.put("createdAt", now());
            reports.add(report);
            return map("id", report.get("id"), "status", "OPEN");
        });
        calls.routes(http);
    }
    private Map<String, Object> exportRow(Call c) {
        for (Map<String, Object> row : exports.getOrDefault(c.user, List.of())) if (row.get("id").equals(c.p(0))) return row;
        throw new Fail(404, "Unknown export");
    }
    private Map<String, Object> round(String id) {
        for (Map<String, Object> round : rounds) if (round.get("roundId").equals(id)) return round;
        throw new Fail(404, "Unknown round");
    }
    private Map<String, Object> roundRow(Map<String, Object> round, String user) {
        Map<String, Object> row = new LinkedHashMap<>(round);
        row.put("myBallot", ballots.get(user + "|" + round.get("roundId")));
        return row;
    }
    private Map<String, Object> ticket(Call c) {
        for (Map<String, Object> t : tickets) if (t.get("id").equals(c.p(0)) && c.user.equals(t.get("userId"))) return t;
        throw new Fail(404, "Unknown ticket");
    }
    /** The user's data: profile and the messages they wrote, as JSON files in a ZIP. */
    private byte[] exportZip(String user) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("account.json"));
            zip.write(Json.write(me(users.get(user))).getBytes(StandardCharsets.UTF_8));
            List<Object> written = new ArrayList<>();
            for (Room r : rooms.values()) for (Message m : r.messages) if (m.authorId.equals(user)) written.add(message(r, m));
            zip.putNextEntry(new ZipEntry("messages.json"));
            zip.write(Json.write(written).getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
