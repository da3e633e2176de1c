/*
 * Turns a Discord export ZIP into importable chats, then sends one of them to a room. `read` loads
 * the optional index of chat names, scans every entry for a channel.json, and keeps only direct
 * and group chats. For each one it reads messages.json, or messages.csv when there is no JSON.
 * `add` turns each message into a row, and chats with no usable rows are dropped. `upload` later
 * posts the rows exactly as `read` built them. Every archive read goes through `text`, which caps
 * an entry at 64 MB.
 */
package neutron.core.net.senden;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;


/**
 * One direct message or group chat from a Discord data export ZIP (messages/c<id>/channel.json with
 * messages.json or the older messages.csv, names from messages/index.json), uploaded to a Senden
 * room through the service's import route, which adds the messages as the user's own with their
 * original times.
 */
public final class SendenDiscordImport {
    /** Largest archive entry read. */
    static final long MAX_ENTRY = 64L << 20;
    /**
     * The chat name comes from the index entry for the channel id, then from channel.json's own
     * name, and otherwise is "Chat " plus the id.
     */
    public final String name;
    /**
     * Each row holds id, timestamp and content, plus attachments when it has any; the list is
     * unmodifiable and sorted by timestamp text.
     */
    private final List<Map<String, Object>> messages;

    private SendenDiscordImport(String name, List<Map<String, Object>> messages) { this.name = name; this.messages = messages; }

    public int messageCount() { return messages.size(); }

    /** The DM and group chats of an export, largest first; other channels are skipped. */
    public static List<SendenDiscordImport> read(Path zip) throws IOException {
        List<SendenDiscordImport> chats = new ArrayList<>();
        try (ZipFile archive = new ZipFile(zip.toFile())) {
            // Without an index every name lookup gives null, which `string` turns into "", so the
            // fallbacks below apply.
            Map<?, ?> names = Collections.emptyMap();
            // `find` matches by suffix, so an index under a top-level folder is found too; the
            // first match in archive order wins.
            ZipEntry index = find(archive, "messages/index.json");
            if (index != null) names = SendenSession.object(SendenSession.parse(text(archive, index)));
            Enumeration<? extends ZipEntry> entries = archive.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String path = entry.getName().replace('\\', '/');
                // Allows any leading folder and an optional "c" before the digits; for example
                // "export/messages/c123/channel.json" matches.
                if (!path.matches("(.*/)?messages/c?[0-9]+/channel\\.json")) continue;
                Map<?, ?> channel = SendenSession.object(SendenSession.parse(text(archive, entry)));
                Object type = channel.get("type");
                // Types 1 and 3 are the numeric forms and "DM" and "GROUP_DM" the text forms; any
                // other value, or no type, skips the channel.
                boolean direct = type instanceof Number && (((Number) type).intValue() == 1 || ((Number) type).intValue() == 3)
                        || "DM".equals(type) || "GROUP_DM".equals(type);
                if (!direct) continue;
                // The folder keeps its trailing slash, such as "messages/c123/", so the file names
                // can be appended directly.
                String folder = path.substring(0, path.length() - "channel.json".length());
                List<Map<String, Object>> rows = new ArrayList<>();
                // messages.json wins when both files exist; the CSV is read only when the JSON is
                // absent.
                ZipEntry json = archive.getEntry(folder + "messages.json"), csv = archive.getEntry(folder + "messages.csv");
                if (json != null) {
                    Object list = SendenSession.parse(text(archive, json));
                    if (list instanceof List) for (Object item : (List<?>) list) {
                        Map<?, ?> row = SendenSession.object(item);
                        add(rows, string(row.get("ID")), string(row.get("Timestamp")), string(row.get("Contents")), string(row.get("Attachments")));
                    }
                } else if (csv != null) {
                    List<List<String>> table = csv(text(archive, csv));
                    // Starting at 1 skips the header row. Columns are taken by position as id,
                    // time, content and attachments, and a missing fourth column counts as no
                    // attachments.
                    for (int i = 1; i < table.size(); i++) {
                        List<String> row = table.get(i);
                        if (row.size() >= 3) add(rows, row.get(0), row.get(1), row.get(2), row.size() > 3 ? row.get(3) : "");
                    }
                }
                if (rows.isEmpty()) continue;
                // This is a text comparison, so the order is chronological only when every
                // timestamp has the same fixed-width format.
                rows.sort(Comparator.comparing(row -> String.valueOf(row.get("timestamp"))));
                String id = string(channel.get("id"));
                String name = string(names.get(id));
                if (name.isEmpty()) name = string(channel.get("name"));
                if (name.isEmpty()) name = "Chat " + id;
                chats.add(new SendenDiscordImport(name, Collections.unmodifiableList(rows)));
            }
        } catch (java.util.zip.ZipException notZip) { throw new IOException("Not a ZIP archive"); }
        // `List.sort` is stable, so chats with equal counts keep archive order.
        chats.sort(Comparator.comparingInt(SendenDiscordImport::messageCount).reversed());
        return chats;
    }

    /** Sends the messages to the room; the service runs the import and reports import:progress. */
    public Object upload(SendenSession session, SendenChat.Scope scope, String room) throws IOException {
        if (scope == SendenChat.Scope.CHANNEL) throw new IOException("Imports go to direct messages and groups");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("source", "discord"); body.put("name", name); body.put("messages", messages);
        return session.request("POST", scope.path(room) + "/import", body);
    }

    private static void add(List<Map<String, Object>> rows, String id, String time, String content, String attachments) {
        // `&&` binds tighter than `||`: a row is skipped when it has no time, or when it has
        // neither content nor attachments.
        if (time.isEmpty() || content.isEmpty() && attachments.isEmpty()) return;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id); row.put("timestamp", time); row.put("content", content);
        // Attachment URLs are split on whitespace, so "a.png b.png" becomes two entries.
        if (!attachments.isEmpty()) row.put("attachments", List.of(attachments.split("\\s+")));
        rows.add(row);
    }

    private static ZipEntry find(ZipFile archive, String suffix) {
        Enumeration<? extends ZipEntry> entries = archive.entries();
        while (entries.hasMoreElements()) { ZipEntry entry = entries.nextElement(); if (entry.getName().replace('\\', '/').endsWith(suffix)) return entry; }
        return null;
    }

    private static String text(ZipFile archive, ZipEntry entry) throws IOException {
        // `getSize` may be -1 when unknown, so the read below is capped at `MAX_ENTRY` + 1 bytes
        // and checked again; reading one byte past the limit proves the entry is too large.
        if (entry.getSize() > MAX_ENTRY) throw new IOException("Archive entry too large");
        try (InputStream in = archive.getInputStream(entry)) {
            byte[] data = in.readNBytes((int) MAX_ENTRY + 1);
            if (data.length > MAX_ENTRY) throw new IOException("Archive entry too large");
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static String string(Object value) { return value == null ? "" : String.valueOf(value); }

    /** RFC 4180 CSV: quoted fields may hold commas, quotes ("") and line breaks. */
    static List<List<String>> csv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                // Inside quotes a doubled quote adds one literal quote, and a single quote ends
                // the quoted part.
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') { field.append('"'); i++; }
                else if (c == '"') quoted = false;
                else field.append(c);
            } else if (c == '"') quoted = true;
            else if (c == ',') { row.add(field.toString()); field.setLength(0); }
            else if (c == '\n' || c == '\r') {
                // CRLF counts as one line break, so Windows files yield no empty rows.
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                row.add(field.toString()); field.setLength(0); rows.add(row); row = new ArrayList<>();
            } else field.append(c);
        }
        // This flushes a last row that lacks a trailing newline, while a trailing newline adds no
        // extra empty row.
        if (field.length() > 0 || !row.isEmpty()) { row.add(field.toString()); rows.add(row); }
        return rows;
    }

}
