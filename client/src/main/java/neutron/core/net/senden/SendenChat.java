package neutron.core.net.senden;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import neutron.core.module.config.Json;

/**
 * The message routes of a session and the end-to-end encryption of DMs and groups. Each encrypted
 * room has a 256-bit room key that its members share out of band (export, import, backup); the
 * service only sees AES-GCM ciphertext JSON {"e2e":1,"iv":…,"ct":…}, bound to the room path.
 * Room keys live in the account's local vault file, in plain form or protected by a password
 * (PBKDF2-HMAC-SHA256, AES-GCM).
 */
public final class SendenChat {
    /** The three kinds of room and their route prefixes. */
    public enum Scope {
        DM("/v1/conversations/"), GROUP("/v1/groups/"), CHANNEL("/v1/channels/");
        private final String prefix;
        Scope(String prefix) { this.prefix = prefix; }
        public String path(String id) { return prefix + segment(id); }
    }

    /** PLAIN: keys stored unprotected; OPEN: protected and unlocked; LOCKED: protected, password needed; DAMAGED: unreadable. */
    public enum Vault { OPEN, PLAIN, LOCKED, DAMAGED }

    /** Messages around a message: oldest first, with a cursor for older pages and whether newer ones exist. */
    public static final class Window {
        public final List<Map<?, ?>> messages;
        public final String olderCursor;
        public final boolean hasNewer;
        Window(List<Map<?, ?>> messages, String olderCursor, boolean hasNewer) {
            this.messages = messages; this.olderCursor = olderCursor; this.hasNewer = hasNewer;
        }
        public boolean contains(String id) {
            for (Map<?, ?> row : messages) if (id.equals(row.get("id"))) return true;
            return false;
        }
    }

    /** A message ready to post: wire is the exact content sent (ciphertext in encrypted rooms). */
    public final class Prepared {
        public final String wire;
        private final Scope scope;
        private final String room;
        Prepared(Scope scope, String room, String wire) { this.scope = scope; this.room = room; this.wire = wire; }
        /** Posts the message; the reply is the message or {message}. */
        public Object post(String replyTo, List<String> attachmentIds, List<String> mentions) throws IOException {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("content", wire);
            if (replyTo != null && !replyTo.isEmpty()) body.put("replyToId", replyTo);
            if (attachmentIds != null && !attachmentIds.isEmpty()) body.put("attachmentIds", new ArrayList<>(attachmentIds));
            if (mentions != null && !mentions.isEmpty()) body.put("mentions", new ArrayList<>(mentions));
            return session.request("POST", scope.path(room) + "/messages", body);
        }
    }

    private static final String KEY_PREFIX = "SENDEN-KEY-";
    private static final int ITERATIONS = 120_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SendenSession session;
    private final Path file;
    /** Room path → key, while the vault is readable. */
    private final Map<String, byte[]> keys = new LinkedHashMap<>();
    private Vault state;
    /** The password-derived key and its salt while an OPEN vault is unlocked. */
    private byte[] vaultKey, vaultSalt;

    SendenChat(SendenSession session, Path file) {
        this.session = session; this.file = file;
        load();
    }

    /** Encodes one URL path segment. */
    public static String segment(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // ---- reading ------------------------------------------------------------------------------

    /**
     * A page of history. With no cursor it is the newest page and nextCursor leads to older ones;
     * with newer set and a cursor (a createdAt time) it is the messages after it, and otherwise the
     * messages before the cursor. Messages are oldest first.
     */
    public Map<?, ?> history(Scope scope, String room, String cursor, boolean newer, int limit) throws IOException {
        String query = "?limit=" + Math.max(1, Math.min(100, limit));
        if (cursor != null && !cursor.isEmpty()) query += (newer ? "&after=" : "&before=") + segment(cursor);
        return SendenSession.object(session.request("GET", scope.path(room) + "/messages" + query, null));
    }

    /** The history around a message, for jumping to it. */
    public Window around(Scope scope, String room, String id, String createdAt) throws IOException {
        Map<?, ?> page = SendenSession.object(session.request("GET", scope.path(room) + "/messages?limit=50&around=" + segment(id), null));
        List<Map<?, ?>> rows = new ArrayList<>();
        if (page.get("messages") instanceof List) for (Object row : (List<?>) page.get("messages")) if (row instanceof Map) rows.add((Map<?, ?>) row);
        String older = Boolean.TRUE.equals(page.get("hasMore")) ? SendenSession.string(page, "nextCursor") : null;
        return new Window(Collections.unmodifiableList(rows), older, Boolean.TRUE.equals(page.get("hasNewer")));
    }

    /** The readable text of stored content; ciphertext is decrypted with the room key, other content is returned as is. */
    public String readContent(Scope scope, String room, String raw) throws IOException {
        if (raw == null || !raw.startsWith("{")) return raw == null ? "" : raw;
        Map<?, ?> sealed;
        try { sealed = SendenSession.object(Json.parse(raw)); } catch (Json.ParseException | RuntimeException plain) { return raw; }
        if (!(sealed.get("e2e") instanceof Number) || !(sealed.get("ct") instanceof String)) return raw;
        byte[] key;
        synchronized (this) { key = keys.get(scope.path(room)); }
        if (key == null) throw new IOException("No key for this chat");
        try {
            byte[] iv = Base64.getDecoder().decode(SendenSession.string(sealed, "iv"));
            byte[] ct = Base64.getDecoder().decode(SendenSession.string(sealed, "ct"));
            return new String(crypt(Cipher.DECRYPT_MODE, key, iv, ct, scope.path(room)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException wrong) { throw new IOException("Cannot decrypt with this key"); }
    }

    /** Whether messages to the room are encrypted: a DM or group whose key is in the open vault. */
    public synchronized boolean encrypted(Scope scope, String room) {
        return scope != Scope.CHANNEL && keys.containsKey(scope.path(room));
    }

    // ---- writing ------------------------------------------------------------------------------

    /** Seals the text when encrypt is set; without the key then it fails rather than send plain text. */
    public Prepared prepare(Scope scope, String room, String text, boolean encrypt) throws IOException {
        return new Prepared(scope, room, encrypt ? seal(scope, room, text) : text);
    }

    /** Edits a message, sealing the new text in encrypted rooms. */
    public Object edit(Scope scope, String room, String id, String text) throws IOException {
        String content = encrypted(scope, room) ? seal(scope, room, text) : text;
        return session.request("PATCH", scope.path(room) + "/messages/" + segment(id), Collections.singletonMap("content", content));
    }

    private String seal(Scope scope, String room, String text) throws IOException {
        byte[] key;
        synchronized (this) { key = keys.get(scope.path(room)); }
        if (scope == Scope.CHANNEL || key == null) throw new IOException("No key for this chat");
        byte[] iv = random(12);
        try {
            Map<String, Object> sealed = new LinkedHashMap<>();
            sealed.put("e2e", 1);
            sealed.put("iv", Base64.getEncoder().encodeToString(iv));
            sealed.put("ct", Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, key, iv, text.getBytes(StandardCharsets.UTF_8), scope.path(room))));
            return Json.toJson(sealed);
        } catch (GeneralSecurityException broken) { throw new IOException("Encryption failed", broken); }
    }

    // ---- room keys ----------------------------------------------------------------------------

    public synchronized void generateKey(Scope scope, String room) throws IOException { setKey(scope, room, random(32)); }

    /** Imports a shared or backed-up key, with or without its prefix and spacing. */
    public synchronized void importKey(Scope scope, String room, String text) throws IOException {
        String compact = text == null ? "" : text.replaceAll("\\s+", "");
        if (compact.startsWith(KEY_PREFIX)) compact = compact.substring(KEY_PREFIX.length());
        byte[] key;
        try { key = Base64.getUrlDecoder().decode(compact); } catch (IllegalArgumentException bad) { throw new IOException("Not a chat key"); }
        if (key.length != 32) throw new IOException("Not a chat key");
        setKey(scope, room, key);
    }

    public synchronized void forgetKey(Scope scope, String room) throws IOException {
        writable();
        if (keys.remove(scope.path(room)) != null) save();
    }

    /** The room key as text; readable splits it into groups of eight for reading and typing. */
    public synchronized String exportKey(Scope scope, String room, boolean readable) throws IOException {
        byte[] key = keys.get(scope.path(room));
        if (key == null) throw new IOException("This chat has no key");
        String text = Base64.getUrlEncoder().withoutPadding().encodeToString(key);
        if (!readable) return KEY_PREFIX + text;
        StringBuilder out = new StringBuilder(KEY_PREFIX);
        for (int i = 0; i < text.length(); i += 8) out.append(i == 0 ? "" : " ").append(text, i, Math.min(text.length(), i + 8));
        return out.toString();
    }

    private void setKey(Scope scope, String room, byte[] key) throws IOException {
        if (scope == Scope.CHANNEL) throw new IOException("Channels are not end-to-end encrypted");
        writable();
        keys.put(scope.path(room), key);
        save();
    }

    private void writable() throws IOException {
        if (state == Vault.LOCKED) throw new IOException("Unlock the chat key vault first");
        if (state == Vault.DAMAGED) throw new IOException("The chat key vault is damaged; reset it first");
    }

    // ---- vault --------------------------------------------------------------------------------

    public synchronized Vault vault() { return state; }

    /** Opens a protected vault; a wrong password fails and keeps it locked. */
    public synchronized void unlock(char[] password) throws IOException {
        if (state != Vault.LOCKED) return;
        try {
            Map<?, ?> stored = SendenSession.object(SendenSession.parse(Files.readString(file)));
            byte[] salt = Base64.getDecoder().decode(SendenSession.string(stored, "salt"));
            byte[] derived = derive(password, salt);
            byte[] plain = crypt(Cipher.DECRYPT_MODE, derived, Base64.getDecoder().decode(SendenSession.string(stored, "iv")),
                    Base64.getDecoder().decode(SendenSession.string(stored, "data")), "vault");
            Map<String, byte[]> opened = decodeKeys(SendenSession.object(SendenSession.parse(new String(plain, StandardCharsets.UTF_8))));
            keys.clear(); keys.putAll(opened); vaultKey = derived; vaultSalt = salt; state = Vault.OPEN;
        } catch (GeneralSecurityException | IllegalArgumentException wrong) { throw new IOException("Wrong vault password"); }
    }

    /** Protects the keys with a password, or changes the password of an open vault. */
    public synchronized void protect(char[] password) throws IOException {
        writable();
        if (password.length == 0) throw new IOException("Enter a password");
        vaultSalt = random(16); vaultKey = derive(password, vaultSalt); state = Vault.OPEN;
        save();
    }

    /** Deletes every room key and any vault password. */
    public synchronized void resetVault() throws IOException {
        keys.clear(); vaultKey = null; vaultSalt = null; state = Vault.PLAIN;
        Files.deleteIfExists(file);
    }

    private void load() {
        keys.clear();
        if (!Files.exists(file)) { state = Vault.PLAIN; return; }
        try {
            Map<?, ?> stored = SendenSession.object(SendenSession.parse(Files.readString(file)));
            if (stored.containsKey("salt")) { state = Vault.LOCKED; return; }
            keys.putAll(decodeKeys(SendenSession.object(stored.get("keys"))));
            state = Vault.PLAIN;
        } catch (IOException | RuntimeException damaged) { state = Vault.DAMAGED; }
    }

    private void save() throws IOException {
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> entry : keys.entrySet()) plain.put(entry.getKey(), Base64.getEncoder().encodeToString(entry.getValue()));
        Map<String, Object> stored = new LinkedHashMap<>();
        stored.put("version", 1);
        if (state == Vault.OPEN) {
            byte[] iv = random(12);
            try {
                byte[] data = crypt(Cipher.ENCRYPT_MODE, vaultKey, iv, Json.toJson(plain).getBytes(StandardCharsets.UTF_8), "vault");
                stored.put("salt", Base64.getEncoder().encodeToString(vaultSalt));
                stored.put("iv", Base64.getEncoder().encodeToString(iv));
                stored.put("data", Base64.getEncoder().encodeToString(data));
            } catch (GeneralSecurityException broken) { throw new IOException("Vault encryption failed", broken); }
        } else stored.put("keys", plain);
        SendenSession.writePrivate(file, Json.toJson(stored));
    }

    private static Map<String, byte[]> decodeKeys(Map<?, ?> stored) {
        Map<String, byte[]> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : stored.entrySet()) {
            byte[] key = Base64.getDecoder().decode(String.valueOf(entry.getValue()));
            if (key.length != 32) throw new IllegalArgumentException("Bad key");
            result.put(String.valueOf(entry.getKey()), key);
        }
        return result;
    }

    // ---- crypto -------------------------------------------------------------------------------

    static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data, String bound) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(bound.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(data);
    }

    static byte[] derive(char[] password, byte[] salt) throws IOException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); }
        catch (GeneralSecurityException missing) { throw new IOException("Key derivation unavailable", missing); }
        finally { spec.clearPassword(); }
    }

    static byte[] random(int length) { byte[] out = new byte[length]; RANDOM.nextBytes(out); return out; }

}
