/*
 * Draws and handles the interactive parts of a chat panel: laid-out message bodies with links,
 * mentions and emoji, reaction chips, a per-message context menu, a delete prompt, a link
 * confirmation dialog and tooltips. Drawing methods pair on-screen rectangles with actions through
 * hit, and skip content outside the vertical band hitTop..hitBottom. Modal overlays clear hits and
 * messageHits before adding their own areas, so only the overlay responds while it is shown.
 * Following a link may finish asynchronously, so optionRequest is bumped per request and each
 * callback compares its captured value to drop stale results. dismiss resets transient state and
 * clears secret inputs; dispose releases the file input.
 */
package neutron.core.features.senden;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import neutron.core.net.senden.SendenChat;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.text.TextClusters;
import neutron.core.ui.theme.Theme;

/**
 * Holds the panel's view state; the fields are read and written by both drawing code and click
 * actions.
 */
public final class SendenPanel {
    private final SendenWindow window;
    private enum Tab { DIRECT, SERVERS }
    private enum Tool { NONE, GIF, EMOJI, FILE, KEY, VAULT, REACTION, CREATE, ADD_MEMBERS, MESSAGE, PEOPLE,
        PROFILE, ROOM, PINS, MEMBERS, MENTION, COLLECTIONS, SAVED_GIFS, SEARCH, REACTORS, PROFILE_EDIT, GROUP_ICON,
        SERVER_CREATE, SERVER_JOIN, SERVER_MENU, SERVER_ADMIN, SERVER_LEAVE, INVITE_CREATE, REPORT, VOTING,
        SUPPORT, DATA, IMPORT, DEVICES, CONNECTION, SOUNDS, CALL }
    private UiTheme theme;
    private float mouseX, mouseY;
    private Draft composition;
    private final SendenInbox inbox;
    private final TextBuffer email;
    private final TextBuffer password;
    private final TextBuffer query;
    private final TextBuffer backupPass;
    private final TextBuffer key;
    /**
     * Vertical band where content is drawn and hoverable; the infinite defaults mean nothing is
     * culled until a caller narrows it.
     */
    private float hitTop = Float.NEGATIVE_INFINITY;
    private float hitBottom = Float.POSITIVE_INFINITY;
    private final List<Hit> hits = new ArrayList<>();
    private Tab tab = Tab.DIRECT;
    private String channelListTitle;
    private TextBuffer focus;
    private String selected = "";
    private String revealedKey = "";
    private int sidebarScroll;
    /**
     * Counter bumped for each message-link request; async callbacks capture it and stop if it has
     * moved on.
     */
    private int optionRequest;
    private final SendenFileInput fileInput = new SendenFileInput();
    private MediaRef viewer;
    /**
     * Link waiting for the user's confirmation, used by drawConfirmation; null when there is none.
     */
    private SendenLinks destination;
    private String tooltip = "";
    /**
     * Index of the first visible wrapped address line in the confirmation dialog; clamped on every
     * draw.
     */
    private int promptScroll;
    /**
     * Id of the message whose context menu is open; null means the menu is closed.
     */
    private String menuId;
    /**
     * Id of the message awaiting delete confirmation; null when no prompt is pending.
     */
    private String deleting;
    private boolean accountMenu;
    private String toast = "";
    private int reportCategory;
    private int reportPriority = 3;
    private float menuX, menuY;
    private final List<Hit> messageHits = new ArrayList<>();
    private float timelineWidth;
    private boolean narrowList;
    private String unreadAt = "";
    private long drawNumber;

    /**
     * Describes one attachment; type() returns "Image" for pictures, then "Video" or "Audio" by
     * mime prefix, the mime itself for a non-picture "image/" type, else "File".
     */
    private static final class MediaRef {
        final String id, name;
        final boolean gif;
        String outboxId;
        String mime = "image/gif";
        String revealKey;
        long bytes = -1L;
        boolean picture = true;
        int fileIndex;

        boolean visual() { return picture || mime.startsWith("video/"); }
        String type() { return picture ? "Image" : mime.startsWith("video/") ? "Video"
            : mime.startsWith("audio/") ? "Audio" : mime.startsWith("image/") ? mime : "File"; }
        String icon() { return mime.startsWith("video/") ? "\uF03D" : mime.startsWith("audio/") ? "\uF001"
            : "\uF15B"; }
        MediaRef(String id, String name, boolean gif) {
            this.id = id;
            this.name = name;
            this.gif = gif;
        }
    }

    /**
     * One menu or navigation row; hash is passed to navRow alongside the label as its glyph.
     */
    private static final class Row {
        final String label, hash;
        final Runnable action;
        final boolean selected;
        Map<?, ?> person;
        int indent;
        String chevron;
        Row(String label, Runnable action, boolean selected) { this(label, action, selected, null); }
        Row(String label, Runnable action, boolean selected, String hash) {
            this.hash = hash;
            this.label = label;
            this.action = action;
            this.selected = selected;
        }
    }

    /**
     * Paints a laid-out body clipped to its own box, so nothing spills past body.width; a body
     * with no height draws nothing.
     */
    private void paintBody(UiFrame p, SendenMessageLayout body, float x, float y) {
        if (body.height <= 0) return;
        p.canvas.pushClip(x, y, body.width, body.height);
        try {
            // Surfaces and runs outside the visible band are skipped.
            for (SendenMessageLayout.Surface box : body.surfaces) {
                if (y + box.top + box.height <= hitTop || y + box.top >= hitBottom) continue;
                codeSurface(p, x + box.left, y + box.top, box.width, box.height);
            }
            for (SendenMessageLayout.Run run : body.runs) {
                float left = x + run.left, top = y + run.top;
                if (top + run.height <= hitTop || top >= hitBottom) continue;
                SendenMessageLayout.Piece piece = run.piece;
                PixelRect box = new PixelRect(left, top, run.width, run.height);
                // Hover also requires the pointer inside the band, so a run hidden outside it
                // cannot react to the mouse.
                boolean hover = box.contains(mouseX, mouseY) && mouseY >= hitTop && mouseY < hitBottom;
                float center = top + run.height / 2f;
                if (piece.mention) p.canvas.rect(left, top + 1f, run.width, run.height - 2f,
                    Theme.alpha(theme.accent, hover ? 0.38f : 0.22f));
                if (piece.emoji != null) {
                    // Emoji are drawn as a square whose side is the smaller of content width and
                    // run height, centred vertically.
                    float side = Math.min(run.contentWidth, run.height);
                    if (side > 0) thumbnail(p, piece.emoji, false, left + run.inset, center - side / 2f, side, side);
                } else {
                    // Links use the accent color except while hovered.
                    int color = piece.link != null && !hover ? theme.accent : -1;
                    // Mention labels are truncated to the run's width.
                    String label = piece.mention ? UiFrame.ellipsis(p.canvas, run.face, run.size, run.text,
                        run.contentWidth + 1f) : run.text;
                    p.canvas.centeredTextY(run.face, run.size, label, left + run.inset, center, color);
                    if (piece.link != null) {
                        p.canvas.rect(left, center + run.size * 0.52f, run.width, 1f, color);
                        if (hover) tooltip = piece.link.uri.toString();
                        // Clicking a link goes through confirmLink instead of opening it directly.
                        hit(left, top, run.width, run.height, () -> confirmLink(piece.link.uri.toString()));
                    }
                    if (piece.person != null) hit(left, top, run.width, run.height,
                        () -> profile(piece.person, "", ""));
                }
                // Style bit 4 draws a strike-through line.
                if ((piece.style & 4) != 0)
                    p.canvas.rect(left + run.inset, center, run.contentWidth, 1f, -1);
            }
        } finally {
            p.canvas.popClip();
        }
    }

    /**
     * Fills a box with the tile color and outlines it with a 1 px border ring.
     */
    private void codeSurface(UiFrame p, float x, float y, float width, float height) {
        p.canvas.rect(x, y, width, height, theme.tile);
        p.canvas.ring(x, y, width, height, 0f, 1f, theme.border);
    }

    /**
     * Linear scan of inbox.messages; an empty map, never null, is returned when no row matches, so
     * callers test isEmpty.
     */
    private Map<?, ?> messageById(String id) {
        for (Map<?, ?> row : inbox.messages) if (id.equals(row.get("id"))) return row;
        return Collections.emptyMap();
    }

    /**
     * Builds a one-line quote as "author · preview", substituting "Message" for a missing author
     * and "Attachment" for empty content.
     */
    private String quote(Map<?, ?> message) {
        if (message.isEmpty()) return "Original message unavailable";
        String author = SendenInbox.label(SendenInbox.object(message.get("author")));
        String content = inbox.content(message);
        return (author.isEmpty() ? "Message" : author) + " \u00B7 "
            + (content.isEmpty() ? "Attachment" : preview(content, true));
    }

    /**
     * Reply and edit are exclusive, so editId is cleared and focus moves to the composer text.
     */
    private void reply(String id) {
        composition.replyId = id;
        composition.editId = null;
        focus = composition.text;
    }

    /**
     * Finds whether self already reacted with the same glyph and passes that flag to react; only
     * adding a non-custom emoji (not "<:") updates picker settings.
     */
    private void toggle(String id, String emoji) {
        String wire = SendenEmoji.glyph(emoji);
        boolean mine = false;
        for (SendenReactions chip : SendenReactions.chips(messageById(id))) {
            if (chip.emoji.equals(wire)) mine = chip.users.containsKey(inbox.self);
        }
        if (!mine && !wire.startsWith("<:")) inbox.updatePickerSettings(null, null, emoji);
        inbox.react(id, wire, mine);
    }

    private void emojiGlyph(UiFrame p, String emoji, float cx, float cy, float size) {
        String text = SendenEmoji.glyph(emoji);
        p.canvas.centeredTextY(UiFont.BODY.face, size, text, cx - p.canvas.textWidth(
            UiFont.BODY.face, size, text) / 2f, cy, -1);
    }

    /**
     * Each chip takes a 54 px slot; a width of 200 gives 3 columns, and any width below 54 still
     * gives 1.
     */
    private static int chipColumns(float width) { return Math.max(1, (int) (width / 54f)); }

    /**
     * Lays chips in a grid with a 54 px by 28 px pitch and 48 by 26 boxes; rows outside the band
     * are skipped but still counted.
     */
    private void drawChips(UiFrame p, String id, List<SendenReactions> chips, float x, float y, float width) {
        int cols = chipColumns(width);
        for (int i = 0; i < chips.size(); i++) {
            SendenReactions chip = chips.get(i);
            float px = x + (i % cols) * 54, py = y + (i / cols) * 28;
            if (py >= hitBottom || py + 25 <= hitTop) continue;
            PixelRect box = new PixelRect(px, py, 48, 26);
            boolean mine = chip.users.containsKey(inbox.self);
            p.canvas.rounded(px, py, 48, 26, 4, mine ? Theme.alpha(theme.accent, 0.35f) : theme.tile);
            if (!chip.emoji.startsWith("<:")) emojiGlyph(p, chip.emoji, px + 14, py + 13, 18);
            else richLine(p, chip.emoji, px + 6, py + 2, 28);
            p.text(UiFont.LABEL, Integer.toString(chip.users.size()), px + 28, py + 4, mine ? theme.accent : -1);
            if (box.contains(mouseX, mouseY)) {
                List<String> names = new ArrayList<>();
                for (Map.Entry<String, String> entry : chip.users.entrySet()) {
                    String name = entry.getValue();
                    // Name falls back from the stored value to the profile label, then to the raw
                    // user id; self always shows as "You".
                    if (name.isEmpty() && inbox.people != null)
                        name = SendenInbox.label(inbox.people.profile(entry.getKey()));
                    names.add(entry.getKey().equals(inbox.self) ? "You"
                        : name.isEmpty() ? entry.getKey() : SendenAlerts.senderLabel(name));
                    // At most five names are listed; with 8 reactors the tooltip reads five names
                    // followed by " +3".
                    if (names.size() == 5) break;
                }
                tooltip = String.join(", ", names) + (chip.users.size() > names.size()
                    ? " +" + (chip.users.size() - names.size()) : "");
            }
            // Chips are clickable only when the target passes the same allows(11) check that gates
            // "Add reaction" in the menu.
            if (inbox.target.allows(11)) hit(px, py, 48, 26, () -> toggle(id, chip.emoji));
        }
    }

    /**
     * Opening the menu also selects the message and records the click point for placement.
     */
    private void context(String id, float x, float y) { selected = id; menuId = id; menuX = x; menuY = y; }

    /**
     * Closes itself if the message is gone or no target is open; otherwise rebuilds the action
     * list on every draw, with rows gated by target permissions and authorship.
     */
    private void drawContext(UiFrame p) {
        String id = menuId;
        Map<?, ?> m = messageById(id);
        if (m.isEmpty() || inbox.target == null) {
            menuId = null;
            return;
        }
        // Clearing both hit lists leaves only menu rows and the close area clickable.
        hits.clear();
        messageHits.clear();
        List<Row> actions = new ArrayList<>();
        String text = inbox.content(m);
        if (inbox.target.allows(11))
            actions.add(new Row("Add reaction", () -> openTool(Tool.REACTION), false, "\uF118"));
        if (inbox.target.allows(9)) actions.add(new Row("Reply", () -> reply(id), false, "\uF3E5"));
        actions.add(new Row("Copy text", () -> copy(inbox.rawContent(m)), false, "\uF0C5"));
        boolean pinned = m.get("pinnedAt") != null;
        if (inbox.target.allows(10))
            actions.add(new Row(pinned ? "Unpin message" : "Pin message", () -> inbox.pin(id, !pinned,
                () -> toast(pinned ? "Message unpinned" : "Message pinned")), false, "\uF08D"));
        actions.add(new Row("Mark unread", () -> inbox.unread(m, () -> unreadAt = id), false, "\uF0E0"));
        String permalink = messageLink(inbox.target, id);
        if (!permalink.isEmpty()) actions.add(new Row("Copy message link", () -> copy(permalink), false, "\uF0C1"));
        boolean mine = inbox.self.equals(m.get("authorId"));
        if (!mine) actions.add(new Row("Report message", () -> {
            reportCategory = 0;
            reportPriority = 3;
            openTool(Tool.REPORT);
        }, false, "\uF024"));
        actions.add(new Row("Copy message ID", () -> copy(id), false, "\uF577"));
        if (mine && inbox.target.allows(9))
            actions.add(new Row("Edit", () -> {
                composition.editId = id;
                composition.replyId = null;
                composition.text.reset(inbox.rawContent(m));
                focus = composition.text;
            }, false, "\uF303"));
        if (SendenReactions.canDelete(inbox.target, m, inbox.self))
            actions.add(new Row("Delete", () -> deleting = id, false, "\uF2ED"));
        // Lays the text out again only to find the first link; at most one "Copy URL" row is
        // added.
        for (SendenMessageLayout.Run run : layoutText(p, text, timelineWidth).runs)
            if (run.piece.link != null) {
                actions.add(new Row("Copy URL", () -> copy(run.piece.link.uri.toASCIIString()), false, "\uF0C1"));
                break;
            }
        List<MediaRef> media = mediaRefs(m, text);
        if (!media.isEmpty()) actions.add(new Row(media.get(0).picture ? "Open image" : "Open attachment",
            () -> openViewer(media, media.get(0)), false, "\uF03E"));
        actions.add(new Row("Message details", () -> openTool(Tool.MESSAGE), false, "\uF05A"));
        // Rows are at most 32 px and shrink to fit; 15 actions in a 300 px panel give (300 - 18) /
        // 15 = 18.8 px each.
        float w = 184, rowHeight = Math.min(32, (p.bounds.height - 18) / actions.size());
        float h = 8 + rowHeight * actions.size();
        // The menu opens to the left of the click point and is clamped to a 4 px margin inside the
        // panel.
        float x = Math.max(4, Math.min(menuX - w, p.bounds.width - w - 4));
        float y = Math.max(4, Math.min(menuY, p.bounds.height - h - 4));
        p.canvas.rounded(x - 1, y - 1, w + 2, h + 2, 5, theme.window | 0xFF000000);
        p.canvas.rounded(x, y, w, h, 5, theme.tile | 0xFF000000);
        p.canvas.ring(x, y, w, h, 5, 1, theme.border);
        float at = y + 4;
        for (Row row : actions) {
            // Each row closes the menu before running its action, so an action that opens another
            // tool starts with the menu gone.
            navRow(p, x + 3, at, w - 6, rowHeight, row.hash, row.label, () -> {
                menuId = null;
                row.action.run();
            });
            if ("Add reaction".equals(row.label))
                glyph(p, "\uF054", x + w - 16, at + rowHeight / 2f, -5592406);
            at += rowHeight;
        }
        // A whole-panel area added after the rows closes the menu when clicked.
        hit(0, 0, p.bounds.width, p.bounds.height, () -> menuId = null);
    }

    /**
     * Centred 300 by 110 modal; clearing hits makes it the only clickable area.
     */
    private void drawDelete(UiFrame p) {
        hits.clear();
        float w = 300, x = (p.bounds.width - w) / 2f, y = (p.bounds.height - 110) / 2f;
        p.canvas.rounded(x, y, w, 110, theme.tileRadius, theme.window | 0xFF000000);
        p.text(UiFont.TITLE, "Delete this message?", x + 12, y + 12, -1);
        clipped(p, quote(messageById(deleting)), x + 12, y + 44, w - 24, -5592406);
        button(p, x + 12, y + 74, 80, "Delete", () -> {
            String id = deleting;
            deleting = null;
            // Permission is checked again at click time, since the message or rights may change
            // while the prompt is open; the selection is cleared if the deleted message was
            // selected.
            if (SendenReactions.canDelete(inbox.target, messageById(id), inbox.self))
                inbox.delete(id, () -> { if (selected.equals(id)) selected = ""; });
        }, true);
        button(p, x + w - 92, y + 74, 80, "Cancel", () -> deleting = null, false);
    }

    /**
     * Channel links need the server to be known; select switches to the servers tab and opens the
     * linked text channel, else the non-voice channel with the lowest position, else no room at
     * all.
     */
    private void followMessage(SendenLinks.Message link, Map<?, ?> message, int visit) {
        if (link.scope == SendenChat.Scope.CHANNEL) {
            if (inbox.server(link.server) == null) return;
            Runnable select = () -> {
                if (visit != optionRequest) return;
                tab = Tab.SERVERS;
                sidebarScroll = 0;
                channelListTitle = SendenInbox.label(inbox.admin.detail);
                SendenInbox.Target fallback = null;
                for (SendenInbox.Target room : inbox.channels) {
                    if (room.voice) continue;
                    if (link.room.equals(room.id)) {
                        followInRoom(room, message);
                        return;
                    }
                    if (fallback == null || room.channelPosition < fallback.channelPosition) fallback = room;
                }
                if (fallback != null) open(fallback);
                else {
                    inbox.open(null);
                    narrowList = true;
                    closeTool();
                }
            };
            // Runs at once when that server is already active with its member data loaded;
            // otherwise followServer first, with a check that stops if a newer request began.
            if (link.server.equals(inbox.serverId) && !inbox.serverMe.isEmpty()) select.run();
            else inbox.followServer(link.server, () -> visit == optionRequest, select);
        } else for (SendenInbox.Target room : link.scope == SendenChat.Scope.DM ? inbox.direct : inbox.groups) {
            if (!link.room.equals(room.id)) continue;
            tab = Tab.DIRECT;
            channelListTitle = null;
            followInRoom(room, message);
            return;
        }
    }

    /**
     * An already-open room is only un-narrowed and the tool closed; another room is opened first,
     * then the message is jumped to.
     */
    private void followInRoom(SendenInbox.Target room, Map<?, ?> message) {
        if (inbox.target != null && inbox.target.scope == room.scope && room.id.equals(inbox.target.id)) {
            narrowList = false;
            closeTool();
        } else open(room);
        inbox.jump(message, () -> jumpTo(SendenInbox.string(message, "id")), true);
    }

    /**
     * Message links are resolved asynchronously and followed, or fall back to the confirmation
     * prompt if not found; invite links open the join tool prefilled with the URL; other links
     * stay in destination for confirmation.
     */
    private void confirmLink(String url) {
        destination = SendenLinks.parse(url);
        SendenLinks.Message message = destination == null ? null
            : SendenLinks.Message.from(destination.uri);
        if (message != null) {
            SendenLinks fallback = destination;
            destination = null;
            int visit = ++optionRequest;
            inbox.resolveLinkedMessage(message.scope, message.room, message.id,
                row -> {
                if (visit != optionRequest) return;
                if (row != null) followMessage(message, row, visit);
                else {
                    destination = fallback;
                    promptScroll = 0;
                }
            });
            return;
        }
        if (destination != null && !SendenInvites.linkCode(destination.uri).isEmpty()) {
            destination = null;
            openTool(Tool.SERVER_JOIN);
            query.reset(url);
            previewInvite();
            return;
        }
        promptScroll = 0;
        if (destination == null) inbox.status = "Invalid web address";
    }

    // Breaks a value into lines at cluster boundaries; a cluster wider than the line still takes a line of its own.
    private List<String> wrapAddress(UiFrame p, String value, float width) {
        List<String> lines = new ArrayList<>();
        int[] chars = TextClusters.boundaries(value);
        int first = 0;
        while (first + 1 < chars.length) {
            int start = chars[first];
            int end = TextClusters.fittingEnd(chars, first, stop ->
                p.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size,
                    value.substring(start, stop)) <= width);
            // Forces at least one cluster per line so the loop always advances.
            if (end == start) end = chars[first + 1];
            lines.add(value.substring(start, end));
            // end is always a boundary from the array, so the search yields its index as the next
            // start.
            first = Arrays.binarySearch(chars, end);
        }
        return lines;
    }

    /**
     * Width is the text width plus 16 px padding, capped at 540 and the panel width; placed
     * below-right of the pointer and clamped inside the panel.
     */
    private void drawTooltip(UiFrame p) {
        float width = Math.min(p.bounds.width - 16,
            Math.min(540, p.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size, tooltip) + 16));
        List<String> lines = wrapAddress(p, tooltip, width - 12);
        float h = lines.size() * 20 + 10;
        float x = Math.max(4, Math.min(mouseX + 8, p.bounds.width - width - 4));
        float y = Math.max(4, Math.min(mouseY + 22, p.bounds.height - h - 4));
        p.canvas.rounded(x, y, width, h, theme.tileRadius, theme.window | 0xFF000000);
        for (String line : lines) {
            p.text(UiFont.BODY, line, x + 6, y + 4, -1);
            y += 20;
        }
    }

    /**
     * Host and address are wrapped separately; only part of the address shows when space is short,
     * scrolled by promptScroll.
     */
    private void drawConfirmation(UiFrame p) {
        hits.clear();
        float w = Math.min(620, p.bounds.width - 24);
        List<String> host = wrapAddress(p, destination.host, w - 32);
        List<String> address = wrapAddress(p, destination.uri.toASCIIString(), w - 32);
        // On a 600 px panel with a one-line host, (600 - 155) / 22 = 20 minus 1 gives at most 19
        // address lines, and never fewer than 1.
        int visible = Math.max(1, Math.min(address.size(), (int) ((p.bounds.height - 155) / 22) - host.size()));
        float h = 104 + (host.size() + visible) * 22;
        float x = (p.bounds.width - w) / 2f, y = (p.bounds.height - h) / 2f;
        p.canvas.rounded(x, y, w, h, theme.windowRadius, theme.window | 0xFF000000);
        p.text(UiFont.TITLE, "Open this link?", x + 16, y + 12, -1);
        float ty = y + 43;
        for (String line : host) {
            p.text(UiFont.SEMIBOLD, line, x + 16, ty, theme.accent);
            ty += 22;
        }
        promptScroll = clamp(promptScroll, 0, address.size() - visible);
        for (int i = promptScroll; i < promptScroll + visible; i++) {
            p.text(UiFont.BODY, address.get(i), x + 16, ty, -1);
            ty += 22;
        }
        button(p, x + 16, y + h - 40, 78, "Open", () -> {
            // destination is captured before being cleared, since the background task runs later;
            // its result is ignored.
            SendenLinks link = destination;
            destination = null;
            inbox.run("Open link", () -> {
                SendenLinks.open(link.uri);
                return null;
            }, ignored -> {
            });
        }, true);
        button(p, x + 100, y + h - 40, 78, "Copy", () -> {
            // Copy reads destination before clearing it.
            copy(destination.uri.toASCIIString());
            destination = null;
        }, false);
        button(p, x + w - 96, y + h - 40, 80, "Cancel", () -> destination = null, false);
    }

    /**
     * Greedy word wrap at single spaces with a 22 px line step; a word wider than w still gets its
     * own line, and the returned y sits 26 px below the last line.
     */
    static float wrap(UiFrame p, String words, float x, float y, float w, int color) {
        String line = "";
        for (String word : words.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && p.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size, next) > w) {
                p.text(UiFont.BODY, line, x, y, color);
                y += 22;
                line = word;
            } else line = next;
        }
        p.text(UiFont.BODY, line, x, y, color);
        return y + 26;
    }

    /**
     * Releases the file input; dismiss leaves it open.
     */
    void dispose() {
        fileInput.close();
    }

    /** Resets transient panel state and clears secret inputs. */
    public void dismiss() {
        window.cancel();
        viewer = null;
        accountMenu = false;
        deleting = null;
        menuId = null;
        destination = null;
        // drawNumber is bumped on every dismiss.
        drawNumber += 1L;
        closeTool();
        // When signed out, focus returns to the email field.
        if (!inbox.signedIn()) focus = email;
        password.reset("");
        key.reset("");
        backupPass.reset("");
        revealedKey = "";
        hits.clear();
    }
}
