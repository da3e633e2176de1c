/*
 * Draws a chat client's tool views: a grouped, searchable emoji picker, a conversation tools list
 * (profile, pins, members, mention, room settings) and a centered profile popup, all backed by the
 * shared inbox. Each draw pass lays out rows and registers hit regions. Their actions call back
 * into the inbox or switch the active tool through openTool. The views share tool, toolScroll (a
 * row offset used by whichever view is open), the query buffer and picker caches that
 * rebuildPicker refreshes lazily, so it must run before the picker is drawn or jumped. Reactor
 * paging uses optionRequest as a generation counter so late responses from superseded requests are
 * dropped.
 */
package neutron.core.features.senden;

import java.awt.AWTError;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neutron.core.net.senden.SendenChat;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.spi.port.TextClipboard;

public final class SendenPanel {
    /**
     * drawConversationTools picks its title and rows from this value: PROFILE, PINS, MENTION and
     * MEMBERS have their own branches, and any other value falls through to the room settings
     * list.
     */
    private enum Tool { NONE, GIF, EMOJI, FILE, KEY, VAULT, REACTION, CREATE, ADD_MEMBERS, MESSAGE,
        PEOPLE, PROFILE, ROOM, PINS, MEMBERS, MENTION, COLLECTIONS, SAVED_GIFS, SEARCH, REACTORS,
        PROFILE_EDIT, GROUP_ICON, SERVER_CREATE, SERVER_JOIN, SERVER_MENU, SERVER_ADMIN, SERVER_LEAVE,
        INVITE_CREATE, REPORT, VOTING, SUPPORT, DATA, IMPORT, DEVICES, CONNECTION, SOUNDS, CALL }

    // Icon font codepoints for the picker's category tabs.
    private static final String[] CATEGORY_ICONS = {
        "\uF118", "\uF007", "\uF1B0", "\uF5D1", "\uF1B9", "\uF11B", "\uF0EB", "\uF005", "\uF024"
    };
    /**
     * One button in a tool list; when hash is non-null the row is drawn with an avatar and shifted
     * right by 30 pixels.
     */
    private static final class Row {
        final String label; final Runnable action; final boolean selected; final String hash;
        Map<?, ?> person; int indent; String chevron;

        Row(String label, Runnable action, boolean selected) { this(label, action, selected, null); }

        Row(String label, Runnable action, boolean selected, String hash) {
            this.label = label; this.action = action; this.selected = selected; this.hash = hash;
        }
    }

    private final SendenInbox inbox;
    private final SendenAccountPanel account;
    private final TextClipboard clipboard;
    private final TextBuffer query;
    private UiTheme theme; private float mouseX, mouseY;
    /**
     * Positive infinity leaves hit regions uncapped; the profile bio lowers it while it paints and
     * restores it afterwards.
     */
    private float hitBottom = Float.POSITIVE_INFINITY;

    /**
     * selected holds the id of the message that the message and reactor tools act on.
     */
    private final List<Hit> hits = new ArrayList<>(); private String selected = "";
    /**
     * toolScroll counts rows, not pixels, and is clamped by each view against its own row count.
     */
    private Tool tool = Tool.NONE; private int toolScroll; private String channelListTitle;
    private String profileId = "", friendship = "", requestDirection = "", profileServer = "";
    private Map<?, ?> pinnedMessage; private String reactionEmoji = "";
    private String reactorsCursor = "";
    /**
     * optionRequest increases on every reactor load so a callback can tell whether it is still the
     * latest request.
     */
    private List<Map<?, ?>> options = Collections.emptyList(); private int optionRequest;
    private String tooltip = "";
    private String toast = "";
    private final List<Hit> messageHits = new ArrayList<>();

    private final Map<String, List<SendenEmoji.Entry>> pickerGroups = new LinkedHashMap<>();
    private final List<SendenEmoji.Entry> pickerItems = new ArrayList<>();
    /**
     * pickerRows runs parallel to pickerItems and gives each item's absolute row; being
     * non-decreasing, it can be binary searched.
     */
    private final List<Integer> pickerRows = new ArrayList<>();
    /**
     * Maps each non-empty group to the row index of its header.
     */
    private final Map<String, Integer> pickerStarts = new LinkedHashMap<>();
    private int pickerHeight, pickerSelection, pickerVisible;
    /**
     * pickerQuery, pickerOwn and pickerServer are the cache keys compared at the start of
     * rebuildPicker.
     */
    private String pickerQuery; private List<SendenEmoji.Entry> pickerOwn, pickerServer;

    private void rebuildPicker() {
        String needle = query.value().trim().toLowerCase(Locale.ROOT);
        List<SendenEmoji.Entry> items = inbox.roomEmoji();
        // The emoji lists are compared by reference, so a rebuild happens only when the inbox
        // swaps in a new list or the trimmed, lower-cased query changes; pickerQuery starts null,
        // so the first call always builds.
        if (needle.equals(pickerQuery) && pickerOwn == inbox.ownEmoji && pickerServer == items) return;
        pickerOwn = inbox.ownEmoji; pickerServer = items; pickerQuery = needle;
        pickerGroups.clear();
        if (!pickerOwn.isEmpty()) pickerGroups.put("Your emojis", pickerOwn);
        if (!items.isEmpty()) pickerGroups.put("Server emojis", items);
        if (needle.isEmpty()) pickerGroups.putAll(SendenEmoji.GROUPED);
        else {
            // While searching, only the own and server groups are present, and each is filtered to
            // names containing the needle; the built-in groups are replaced by a single Results
            // group at the end.
            pickerGroups.replaceAll((name, values) -> {
                List<SendenEmoji.Entry> matches = new ArrayList<>();
                for (SendenEmoji.Entry entry : values) if (entry.name.contains(needle)) matches.add(entry);
                return matches;
            });
            pickerGroups.put("Results", SendenEmoji.search(needle));
        }
        // Each group takes a header row followed by rows of eight entries.
        pickerItems.clear(); pickerRows.clear(); pickerStarts.clear(); pickerHeight = 0;
        for (Map.Entry<String, List<SendenEmoji.Entry>> group : pickerGroups.entrySet()) {
            List<SendenEmoji.Entry> values = group.getValue();
            // Empty groups get no header and no entry in pickerStarts, so tabs and jumps treat
            // them as absent.
            if (values.isEmpty()) continue;
            pickerStarts.put(group.getKey(), pickerHeight++);
            // Example: a 10-entry group starting at height 0 puts its header at row 0, entries 0–7
            // at row 1 and entries 8–9 at row 2, and height ends at 1 + 17/8 = 3.
            for (int i = 0; i < values.size(); i++) pickerRows.add(pickerHeight + i / 8);
            pickerItems.addAll(values);
            pickerHeight += (values.size() + 7) / 8;
        }
        // New content invalidates the old selection and scroll, so both return to the top.
        pickerSelection = 0; toolScroll = 0;
    }

    /**
     * Clears the query so every group is present, scrolls to the group's header and selects the
     * first item on the row just below it; an unknown group scrolls to 0, and a missing row makes
     * indexOf return -1, which becomes 0.
     */
    private void jumpEmoji(String group) {
        query.reset(""); rebuildPicker();
        toolScroll = pickerStarts.getOrDefault(group, 0);
        pickerSelection = Math.max(0, pickerRows.indexOf(toolScroll + 1));
    }

    private void drawEmojiOptions(UiFrame p, float x, float y, float w, float bottom) {
        rebuildPicker();
        List<String> groups = new ArrayList<>();
        if (!pickerOwn.isEmpty()) groups.add("Your emojis");
        if (!pickerServer.isEmpty()) groups.add("Server emojis");
        groups.addAll(Arrays.asList(SendenEmoji.GROUPS));
        float tabWidth = w / groups.size();
        for (int i = 0; i < groups.size(); i++) {
            String group = groups.get(i);
            // Tabs list the optional own and server groups before the built-in groups, so this is
            // negative for those extra tabs; with both extra tabs shown, tab 2 maps to category 0.
            int category = i - (groups.size() - SendenEmoji.GROUPS.length);
            Integer start = pickerStarts.get(group);
            // Highlights the tab whose section contains the scroll row, only when not searching; a
            // missing next start counts as unbounded.
            if (pickerQuery.isEmpty() && start != null && toolScroll >= start
                && (i + 1 == groups.size() || toolScroll < pickerStarts.getOrDefault(groups.get(i + 1), Integer.MAX_VALUE))) {
                p.canvas.rounded(x + i * tabWidth, y, tabWidth, 24, 4, 0x0AFFFFFF);
            }
            icon(p, x + i * tabWidth, y, tabWidth, 24, category >= 0 ? CATEGORY_ICONS[category] : group.equals("Your emojis") ? "\uF007" : "\uF233",
                group, () -> jumpEmoji(group));
        }
        y += 26;
        // The quick emoji strip shares the grid's eight-column width.
        for (int i = 0; i < inbox.quickEmoji.size(); i++) {
            String value = inbox.quickEmoji.get(i);
            emojiCell(p, x + i * (w / 8), y, w / 8, value, value, false);
        }
        // Example: 300 pixels left below the strip shows 300 / 28 = 10 rows.
        y += 29; pickerVisible = Math.max(0, (int) ((bottom - y) / 28));
        // The upper bound keeps the last page full instead of scrolling past the final row.
        toolScroll = clamp(toolScroll, 0, Math.max(0, pickerHeight - pickerVisible));
        if (pickerItems.isEmpty()) clipped(p, "No emoji found", x, y, w, 0xFFAAAAAA);
        for (Map.Entry<String, Integer> group : pickerStarts.entrySet()) {
            int row = group.getValue() - toolScroll;
            // The server emoji header shows channelListTitle when it is set.
            if (row >= 0 && row < pickerVisible) clipped(p, group.getKey().equals("Server emojis") && channelListTitle != null ? channelListTitle : group.getKey(), x + 4, y + row * 28 + 4, w - 8, 0xFFAAAAAA);
        }
        // binarySearch may land on any item of a row, or return an insertion point when the scroll
        // row holds only a header; the loop below steps back to the first item of that row.
        int first = Collections.binarySearch(pickerRows, toolScroll);
        if (first < 0) first = -first - 1;
        while (first > 0 && pickerRows.get(first - 1) >= toolScroll) first--;
        int column = 0, previous = -1;
        for (int i = first; i < pickerItems.size(); i++) {
            int row = pickerRows.get(i);
            if (row < toolScroll) continue;
            if (row >= toolScroll + pickerVisible) break;
            // The column restarts at 0 each time the row changes, so each row of eight is laid out
            // left to right.
            column = row == previous ? column : 0;
            previous = row;
            SendenEmoji.Entry item = pickerItems.get(i);
            // pickerSelection is an index into pickerItems, not a position on screen.
            emojiCell(p, x + column++ * (w / 8), y + (row - toolScroll) * 28, w / 8, item.value, item.name, i == pickerSelection);
        }
    }

    private void emojiCell(UiFrame p, float x, float y, float w, String value, String name, boolean selectedCell) {
        // Hovering sets the tooltip and forces the highlight whatever the caller passed.
        if (new PixelRect(x, y, w, 26).contains(mouseX, mouseY)) { tooltip = name; selectedCell = true; }
        if (selectedCell) p.canvas.rounded(x, y, w, 26, 4, 0x0AFFFFFF);
        // Values starting with "<:" are drawn as an image thumbnail whose id is the text between
        // the prefix and the last character, so "<:abc>" gives "abc".
        if (value.startsWith("<:")) thumbnail(p, value.substring(2, value.length() - 1), false, x + (w - 22) / 2, y + 2, 22, 22);
        else emojiGlyph(p, value, x + w / 2, y + 13, 22);
        hit(x, y, w, 26, () -> chooseEmoji(value));
    }

    /**
     * Returns an empty string when there is no room or when any id fails
     * SendenLinks.Message.canCopy; DMs and groups use a fixed path segment, other scopes need a
     * copyable server id, and every id passes through SendenInbox.part.
     */
    static String messageLink(SendenInbox.Target room, String messageId) {
        if (room == null || !SendenLinks.Message.canCopy(room.id) || !SendenLinks.Message.canCopy(messageId)) return "";
        String path;
        if (room.scope == SendenChat.Scope.DM) path = "chat/";
        else if (room.scope == SendenChat.Scope.GROUP) path = "group/";
        else if (!SendenLinks.Message.canCopy(room.server)) return "";
        else path = "server/" + SendenInbox.part(room.server) + "/channel/";
        return "https://senden.chat/app/" + path + SendenInbox.part(room.id) + "/" + SendenInbox.part(messageId);
    }

    /**
     * The toast appears only after a successful write; AWT errors and runtime exceptions, such as
     * when no system clipboard can be reached, set the inbox status instead.
     */
    void copy(String text) {
        try {
            // Prefer the supplied clipboard; fall back to the desktop clipboard.
            if (clipboard != null) clipboard.writeText(text);
            else Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            toast("Copied");
        } catch (RuntimeException | AWTError ignored) { inbox.status = "Clipboard unavailable"; }
    }

    /**
     * The server defaults to the current target's server, or an empty string when there is no
     * target, which keeps the roles line off.
     */
    private void profile(String id, String friendship, String direction) {
        profile(id, friendship, direction, inbox.target != null ? inbox.target.server : "");
    }

    /**
     * An empty id does nothing; otherwise the profile state is set before the tool opens and the
     * user's data is requested.
     */
    private void profile(String id, String friendship, String direction, String server) {
        if (id.isEmpty()) return;
        this.profileServer = server;
        profileId = id;
        this.friendship = friendship;
        requestDirection = direction;
        openTool(Tool.PROFILE);
        inbox.people.load(id);
    }

    private void drawProfilePopup(UiFrame p) {
        hits.clear(); messageHits.clear(); tooltip = "";
        // Example: a 300-pixel-wide window gives a panel 276 pixels wide, centered with 12 pixels
        // to each side.
        float w = Math.min(360, p.bounds.width - 24), h = Math.min(460, p.bounds.height - 24);
        float x = (p.bounds.width - w) / 2, y = (p.bounds.height - h) / 2;
        p.canvas.rect(0, 0, p.bounds.width, p.bounds.height, theme.scrim);
        p.canvas.rounded(x, y, w, h, theme.tileRadius, theme.window | 0xFF000000);
        drawConversationTools(p, x + 12, y + 12, w - 24, h - 24);
        // Hits are registered in this order: a no-op region over the panel, then a full-window
        // region that closes the tool.
        hit(x, y, w, h, () -> {}); hit(0, 0, p.bounds.width, p.bounds.height, this::closeTool);
    }

    /**
     * Builds a list of rows for the active tool, drawing any fields or text above it, then paints
     * a scrolled window of 30-pixel rows with the status line at the bottom.
     */
    private void drawConversationTools(UiFrame p, float x, float y, float w, float h) {
        String title = tool == Tool.PROFILE ? "Profile" : tool == Tool.PINS ? "Pinned messages" : tool == Tool.MENTION ? "Mention someone" : tool == Tool.MEMBERS ? "Members" : "Conversation";
        p.text(UiFont.TITLE, title, x + 6, y + 3, 0xFFFFFFFF); button(p, x + w - 58, y, 58, "Back", this::closeTool, false);
        float top = y + 38; List<Row> rows = new ArrayList<>();
        if (tool == Tool.MENTION) {
            // The current peer comes first, then each friend; each row inserts a mention for that
            // user's id.
            if (inbox.target != null && !inbox.target.peerId.isEmpty()) { String id = inbox.target.peerId; rows.add(new Row(inbox.target.name, () -> mention(id), false)); }
            for (Map<?, ?> friend : inbox.people.friends) { Map<?, ?> user = inbox.people.user(friend); String id = SendenInbox.string(user, "id"); rows.add(new Row(SendenInbox.label(user), () -> mention(id), false)); }
            field(p, query, "User ID", x, top, w - 87, false); button(p, x + w - 83, top, 83, "Insert", () -> mention(query.value().trim()), false); top += 36;
        } else if (tool == Tool.PROFILE) {
            Map<?, ?> user = inbox.people.profile(profileId); String name = SendenAlerts.senderLabel(SendenInbox.label(user));
            profileBanner(p, user, x, top, w); top += 49; personTile(p, user, x, top, 36); clipped(p, name, x + 42, top, w - 42, 0xFFFFFFFF);
            String status = SendenInbox.string(user, "status");
            // On your own profile, show the status override.
            if (profileId.equals(inbox.self)) {
                String override = SendenInbox.string(user, "statusOverride");
                // An empty or "NONE" override shows as ONLINE, which matches the "NONE" value that
                // the Online row below sets.
                status = override.isEmpty() || override.equals("NONE") ? "ONLINE" : override;
            }
            String username = SendenInbox.string(user, "username");
            clipped(p, username.isEmpty() ? status : "@" + username + "  " + status, x + 42, top + 19, w - 42, 0xFFAAAAAA); top += 49;
            String bio = SendenInbox.string(user, "bio");
            // Clip the bio to the space left above the rows.
            if (!bio.isEmpty()) {
                SendenMessageLayout body = new SendenMessageLayout(p.canvas, SendenInbox.displayText(bio), w, this::mentionName, false);
                // 90 pixels are kept free at the bottom for rows and status; example: a panel
                // bottom of 500 and top of 200 allow at most 210 pixels of bio.
                float visible = Math.max(0, Math.min(body.height, y + h - 90 - top));
                if (visible > 0) {
                    p.canvas.pushClip(x, top, w, visible);
                    float previousHits = hitBottom;
                    // Keep hits to the visible part of the bio.
                    hitBottom = Math.min(hitBottom, top + visible);
                    // finally restores the hit cap and clip even when painting throws.
                    try { paintBody(p, body, x, top); } finally { hitBottom = previousHits; p.canvas.popClip(); }
                    top += visible;
                }
            }
            // Roles appear only when the profile was opened within the server that is currently
            // selected.
            if (!profileServer.isEmpty() && profileServer.equals(inbox.serverId) && !inbox.roles(profileId).isEmpty()) {
                clipped(p, String.join(", ", inbox.roles(profileId)), x, top, w, 0xFFAAAAAA); top += 22;
            }
            if (profileId.equals(inbox.self)) {
                String privacy = inbox.people.savingDmPrivacy ? "Saving…" : inbox.people.allowsAnyoneDm ? "On" : "Off";
                rows.add(new Row("Allow anyone to message me · " + privacy, inbox.people::toggleDmPrivacy, false));
                rows.add(new Row("Edit profile", () -> { openTool(Tool.PROFILE_EDIT); account.editProfile(); }, false));
                // values and labels are parallel arrays; index i of one matches index i of the
                // other.
                String[] values = {"NONE", "AWAY", "DND", "OFFLINE"}; String[] labels = {"Online", "Away", "Do not disturb", "Invisible"};
                for (int i = 0; i < values.length; i++) { String value = values[i]; rows.add(new Row(labels[i], () -> inbox.people.status(value), false)); }
            } else { if ("incoming".equals(requestDirection)) rows.add(new Row("Accept request", () -> inbox.people.action("accept", friendship, () -> openTool(Tool.PEOPLE)), false)); if (!requestDirection.isEmpty()) rows.add(new Row("incoming".equals(requestDirection) ? "Decline request" : "Cancel request", () -> inbox.people.action("decline", friendship, () -> openTool(Tool.PEOPLE)), false)); else { rows.add(new Row("Open DM", () -> inbox.create(SendenChat.Scope.DM, profileId, this::closeTool), false)); if (!friendship.isEmpty()) rows.add(new Row("Remove friend", () -> { if (confirm("Remove friend")) inbox.people.action("remove", friendship, () -> openTool(Tool.PEOPLE)); }, false)); else if (!SendenInbox.string(user, "username").isEmpty()) rows.add(new Row("Add friend", () -> inbox.people.request(SendenInbox.string(user, "username"), () -> openTool(Tool.PEOPLE), error -> inbox.status = error, () -> {}), false)); }}
        } else if (tool == Tool.PINS) {
            // In this view options holds pinned messages; choosing one sets both selected and
            // pinnedMessage before opening the message tool.
            for (Map<?, ?> entry : options) rows.add(new Row(preview(inbox.content(entry), false), () -> { selected = SendenInbox.string(entry, "id"); pinnedMessage = entry; openTool(Tool.MESSAGE); }, false));
            if (rows.isEmpty()) clipped(p, "No pinned messages", x, top, w, 0xFFAAAAAA);
        } else if (tool == Tool.MEMBERS) {
            // This branch reads inbox.target directly, so it needs a current target.
            if (inbox.target.scope == SendenChat.Scope.GROUP) {
                button(p, x, top, 128, "Add members", () -> openTool(Tool.ADD_MEMBERS), false);
                top += 38;
            }
            // Member rows show the member's avatar.
            for (Map<?, ?> member : inbox.target.members) { String id = SendenInbox.string(member, "id"); rows.add(new Row(SendenInbox.label(member), () -> profile(id, "", ""), false, SendenInbox.string(member, "avatarHash"))); }
            // The load-more row is always appended after the members already loaded.
            if (inbox.hasMoreMembers(inbox.target)) rows.add(new Row("Load more members", inbox::moreMembers, false));
        } else if (inbox.target != null) {
            SendenInbox.Target room = inbox.target;
            // The label has three states: Unavailable until typing is ready, then On or Off.
            if (room.scope != SendenChat.Scope.CHANNEL) rows.add(new Row("Typing indicators · " + (inbox.typingReady ? inbox.typingEnabled() ? "On" : "Off" : "Unavailable"), inbox::toggleTyping, false));
            if (room.scope != SendenChat.Scope.CHANNEL) rows.add(new Row(inbox.encrypted() ? "Encrypted" : "Chat key", () -> openTool(Tool.KEY), false));
            if (room.allows(9)) rows.add(new Row("Mention someone", () -> openTool(Tool.MENTION), false));
            if (room.scope == SendenChat.Scope.DM) rows.add(new Row("Hide conversation", () -> inbox.hide(this::closeTool), false));
            if (!room.peerId.isEmpty()) rows.add(new Row("View profile", () -> profile(room.peerId, "", ""), false));
            // Groups get their own Members row below.
            if (room.scope != SendenChat.Scope.GROUP && !room.members.isEmpty()) rows.add(new Row("Members", () -> openTool(Tool.MEMBERS), false));
            if (room.scope == SendenChat.Scope.GROUP) { field(p, query, "Group name", x, top, w - 86, false); button(p, x + w - 82, top, 82, "Rename", () -> inbox.group("rename", query.value(), this::closeTool), false); top += 36; rows.add(new Row("Group icon", () -> openTool(Tool.GROUP_ICON), false)); rows.add(new Row("Members", () -> openTool(Tool.MEMBERS), false)); rows.add(new Row("Leave group", () -> { if (confirm("Leave group")) inbox.group("leave", "", this::closeTool); }, false)); }
            if (!room.voice && room.allows(0x10)) rows.add(new Row("Search messages", () -> openTool(Tool.SEARCH), false)); if (!room.voice && room.allows(0x10)) rows.add(new Row("Pinned messages", () -> openTool(Tool.PINS), false));
            String[] levels = {"ALL", "MENTIONS", "NONE"}, labels = {"All messages", "Mentions only", "No alerts"};
            // The row matching the current level is highlighted, and changing level keeps the
            // room's current mute expiry.
            for (int i = 0; i < levels.length; i++) { String level = levels[i]; rows.add(new Row(labels[i], () -> inbox.notification(level, inbox.alerts.muteUntil(room.id), () -> {}), level.equals(inbox.alerts.level(room)))); }
            // A null expiry unmutes; otherwise the expiry is now plus 3600 seconds as an ISO-8601
            // instant.
            rows.add(new Row(inbox.alerts.muted(room.id) ? "Unmute" : "Mute for one hour", () -> inbox.notification(inbox.alerts.level(room), inbox.alerts.muted(room.id) ? null : Instant.now().plusSeconds(3600).toString(), () -> {}), false));
            // Extra durations are offered only while unmuted; seconds are 60 × minutes, so 480
            // gives 28800.
            if (!inbox.alerts.muted(room.id)) for (int minutes : new int[]{15, 480, 1440}) { String label = minutes == 15 ? "15 minutes" : minutes == 480 ? "8 hours" : "one day"; rows.add(new Row("Mute for " + label, () -> inbox.notification(inbox.alerts.level(room), Instant.now().plusSeconds(60L * minutes).toString(), () -> {}), false)); }
            // Passing null for both level and expiry resets the room's notification settings.
            rows.add(new Row("Reset notifications", () -> inbox.notification(null, null, () -> {}), false));
            if (room.scope != SendenChat.Scope.CHANNEL && !room.voice) rows.add(new Row("Import from Discord", () -> openTool(Tool.IMPORT), false));
        }
        // 25 pixels are kept for the status line; example: 310 pixels of space shows (310 − 25) /
        // 30 = 9 rows.
        int visible = Math.max(0, (int) ((y + h - top - 25) / 30));
        toolScroll = clamp(toolScroll, 0, Math.max(0, rows.size() - visible));
        for (int i = toolScroll; i < Math.min(rows.size(), toolScroll + visible); i++, top += 30) {
            Row row = rows.get(i); float indent = row.hash == null ? 0 : 30;
            if (indent > 0) portrait(p, row.hash, row.label, x, top + 1, 24);
            button(p, x + indent, top, w - indent, row.label, row.action, row.selected);
        }
        clipped(p, inbox.status, x, y + h - 22, w, 0xFFAAAAAA);
    }
    /**
     * Takes the stored cursor and clears it, then appends each page's users to a new options list,
     * ignoring replies from superseded requests; the next cursor is kept only if it differs from
     * the one just used, so a repeated cursor ends paging.
     */
    private void loadReactors() { int request = ++optionRequest; String current = reactorsCursor; reactorsCursor = ""; inbox.reactionUsers(selected, reactionEmoji, current, page -> { if (request != optionRequest) return; List<Map<?, ?>> combined = new ArrayList<>(options); combined.addAll(SendenInbox.rows(page.get("users"))); options = combined; String next = SendenInbox.string(page, "nextCursor"); if (!current.equals(next)) reactorsCursor = next; }); }

}
