/*
 * Draws the chat surface each frame in immediate mode: the server and group rail, the sidebar of
 * channels or conversations, the account menu and the composer picker. Drawing reads hover from
 * mouseX and mouseY and passes each clickable rectangle with its action to hit. Shared fields such
 * as tab, tool, channelListTitle, the scroll offsets and tooltip are set by those actions and read
 * on the next draw. Overlays empty hits and messageHits before drawing their own controls, so they
 * must be drawn after the main layout. rowHeight needs measuring and timelineWidth set first; with
 * measuring null, caption text adds no height.
 */
package neutron.core.features.senden;
import java.awt.Color;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

/** The chat surface. */
public final class SendenPanel {
    /** Flat navigation for Direct Messages and Servers. */
    private enum Tab { DIRECT, SERVERS }
    /** Which transient tool pane is open. */
    private enum Tool { NONE, GIF, EMOJI, FILE, KEY, VAULT, REACTION, CREATE, ADD_MEMBERS, MESSAGE, PEOPLE, PROFILE,
        ROOM, PINS, MEMBERS, MENTION, COLLECTIONS, SAVED_GIFS, SEARCH, REACTORS, PROFILE_EDIT, GROUP_ICON,
        SERVER_CREATE, SERVER_JOIN, SERVER_MENU, SERVER_ADMIN, SERVER_LEAVE, INVITE_CREATE, REPORT, VOTING,
        SUPPORT, DATA, IMPORT, DEVICES, CONNECTION, SOUNDS, CALL }
    private UiTheme theme;
    /**
     * Pointer position in frame pixels, used for every hover test while drawing.
     */
    private float mouseX;
    private float mouseY;
    private final SendenInbox inbox;
    private final SendenAccountPanel account;
    private final Runnable logout;
    private final Runnable settings;
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Width and height of media, keyed "gif/" or "file/" plus the media id as inlineSize reads
     * them; the true argument makes iteration follow access order, so reads keep an entry alive.
     */
    private final Map<String, int[]> mediaDimensions =
            new LinkedHashMap<String, int[]>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, int[]> eldest) {
                    // Called after each insert: once a put makes 513 entries, the least recently
                    // used one is dropped, so the cache holds at most 512 sizes.
                    return size() > 512;
                }
            };
    private Tab tab = Tab.DIRECT;
    /**
     * Null shows the brand title; otherwise it is the header text, and the channel list is drawn
     * only when it is non-null and tab is SERVERS.
     */
    private String channelListTitle;
    private Tool tool = Tool.NONE;
    /**
     * Index of the first visible sidebar row; drawNavigation clamps it every frame, so any value
     * set here is safe to read back.
     */
    private int sidebarScroll;
    /**
     * Right edge of the sidebar, used by drawAccountMenu to right-align the menu.
     */
    private float sidebarEnd;
    /**
     * Label of the hovered icon or rail entry; the picker resets it to empty.
     */
    private String tooltip = "";
    private boolean accountMenu;
    private String toast = "";
    /**
     * Index of the first visible rail entry, clamped the same way as sidebarScroll.
     */
    private int railScroll;
    private final List<Hit> messageHits = new ArrayList<>();
    /**
     * Width that rowHeight wraps captions to and fits media into.
     */
    private float timelineWidth;
    /**
     * Frame used only for measuring text in rowHeight; while null, captions measure as zero
     * height.
     */
    private UiFrame measuring;
    /**
     * Id of the message above which the unread divider is drawn; that row is 22 pixels taller.
     */
    private String unreadAt = "";
    /**
     * System.nanoTime deadline for the toast, set by toast(String).
     */
    private long toastExpiry;
    /**
     * Set true when the brand mark or a server is chosen.
     */
    private boolean narrowList;

    /** One attachment or GIF referenced by a message. */
    private static final class MediaRef {
        final String id;
        final String name;
        final boolean gif;
        String outboxId;
        String mime = "image/gif";
        String revealKey;
        long bytes = -1L;
        /**
         * Pictures are sized from mediaDimensions; anything else gets a fixed 48-pixel-high strip
         * in inlineSize.
         */
        boolean picture = true;
        int fileIndex;

        /**
         * True for pictures and for any video type, whatever picture says.
         */
        boolean visual() {
            return picture || mime.startsWith("video/");
        }

        /**
         * picture is checked before the type, so a picture is always "Image"; a non-picture
         * "image/svg+xml" returns that type string itself, and "application/pdf" returns "File".
         */
        String type() {
            if (picture) {
                return "Image";
            }
            if (mime.startsWith("video/")) {
                return "Video";
            }
            if (mime.startsWith("audio/")) {
                return "Audio";
            }
            return mime.startsWith("image/") ? mime : "File";
        }

        /**
         * Only video and audio get their own glyph; every other type shares the file glyph.
         */
        String icon() {
            return mime.startsWith("video/") ? "\uf03d" : mime.startsWith("audio/") ? "\uf001" : "\uf15b";
        }

        MediaRef(String id, String name, boolean gif) {
            this.id = id;
            this.name = name;
            this.gif = gif;
        }
    }

    /** One entry of the rail or the sidebar list; a null action marks a plain caption. */
    private static final class Row {
        final String label;
        final Runnable action;
        /**
         * Icon hash; null means the row draws no icon and its text starts at the content edge.
         */
        final String hash;
        /**
         * When set next to a hash, the sidebar draws personTile from this map instead of roomIcon.
         */
        Map<?, ?> person;
        /**
         * Extra left offset in pixels; voice channel occupants use 22.
         */
        int indent;
        /**
         * Glyph for category headers; when present it shifts the icon and label 20 pixels right.
         */
        String chevron;
        final boolean selected;

        Row(String label, Runnable action, boolean selected) {
            this(label, action, selected, null);
        }

        Row(String label, Runnable action, boolean selected, String hash) {
            this.hash = hash;
            this.label = label;
            this.action = action;
            this.selected = selected;
        }
    }

    /**
     * Measures the text in the action icon font and starts it half that width left of centerX, so
     * the glyph is centred on both axes.
     */
    private void glyph(UiFrame frame, String text, float centerX, float centerY, int ink) {
        float width = frame.canvas.textWidth(UiFont.ACTION_ICON.face, UiFont.ACTION_ICON.size, text);
        frame.textCenteredY(UiFont.ACTION_ICON, text, centerX - width / 2, centerY, ink);
    }

    /** One compact icon-only control with a hover tooltip. */
    private void icon(UiFrame frame, float x, float y, float width, float height,
                      String text, String name, Runnable action) {
        PixelRect rect = new PixelRect(x, y, width, height);
        // The highlight and tooltip appear only on hover, but the hit is registered either way.
        boolean hover = rect.contains(mouseX, mouseY);
        if (hover) {
            frame.canvas.rounded(x, y, width, height, 4, 0x0AFFFFFF);
            tooltip = name;
        }
        glyph(frame, text, x + width / 2, y + height / 2,
                hover ? 0xFFFFFFFF : 0xFFAAAAAA);
        hit(x, y, width, height, action);
    }

    /** A labelled navigation row for menus and tool rails. */
    private void navRow(UiFrame frame, float x, float y, float width, float height,
                        String symbol, String label, Runnable action) {
        PixelRect rect = new PixelRect(x, y, width, height);
        if (rect.contains(mouseX, mouseY)) {
            frame.canvas.rounded(x, y, width, height, 3, 0x0AFFFFFF);
        }
        // The symbol is centred 16 pixels in and the label starts at 34; the label is shortened to
        // width minus 39 so it stays inside the row.
        glyph(frame, symbol, x + 16, y + height / 2, 0xFFAAAAAA);
        frame.textCenteredY(UiFont.BODY, frame.ellipsis(UiFont.BODY, label, width - 39), x + 34,
                y + height / 2, 0xFFFFFFFF);
        hit(x, y, width, height, action);
    }

    /**
     * Fills a square, then picks black ink when the relative luminance (0.2126, 0.7152, 0.0722
     * weights) is above 140, else white. For 0xFF101010 every channel is 16, so luminance is 16
     * and the ink is white. The mark is drawn on a 16 by 16 unit grid: a top bar, five stepped
     * strokes one unit apart, and a bottom bar.
     */
    private static void brandMark(UiFrame frame, float x, float y, float side, int color) {
        frame.canvas.rect(x, y, side, side, color);
        float unit = side / 16;
        Color measured = new Color(color);
        int ink = 0.2126 * measured.getRed() + 0.7152 * measured.getGreen()
                + 0.0722 * measured.getBlue() > 140 ? 0xFF000000 : 0xFFFFFFFF;
        frame.canvas.rect(x + unit * 6, y + unit * 4, unit * 6, unit * 2, ink);
        for (int row = 0; row < 5; row++) {
            frame.canvas.rect(x + unit * (4 + row), y + unit * (5 + row), unit * 4, unit, ink);
        }
        frame.canvas.rect(x + unit * 4, y + unit * 10, unit * 6, unit * 2, ink);
    }

    /** Adds one channel and, for a voice channel, the people holding it. */
    private void addChannel(List<Row> rooms, SendenInbox.Target channel) {
        // A channel is selected only when both its id and its scope match the current target.
        rooms.add(new Row((channel.voice ? "  Voice · " : "  # ") + channel.name
                + inbox.unreadLabel(channel), () -> open(channel), inbox.target != null
                && channel.id.equals(inbox.target.id) && channel.scope == inbox.target.scope));
        if (!channel.voice) {
            return;
        }
        for (Map<?, ?> peer : inbox.voice.occupants(channel.id)) {
            String who = SendenInbox.string(peer, "id");
            // With no calls object the status is empty and no " · " suffix is added; the last
            // argument tells channelVoiceStatus whether the entry is the local user.
            String state = inbox.calls == null ? "" : inbox.calls.channelVoiceStatus(
                    channel.id, who, who.equals(inbox.self));
            String note = SendenInbox.label(peer) + (state.isEmpty() ? "" : " · " + state);
            // Clicking an occupant first stores the peer in inbox.people, then opens their profile
            // in the channel's server.
            Row row = new Row(note, () -> {
                inbox.people.remember(peer);
                profile(who, "", "", channel.server);
            }, false, SendenInbox.string(peer, "avatarHash"));
            row.person = peer;
            row.indent = 22;
            rooms.add(row);
        }
    }

    /**
     * width is the sidebar width only; the rail is a fixed 48 pixels to its left, and the last 48
     * pixels above top hold the own-account strip.
     */
    private void drawNavigation(UiFrame frame, float width, float top) {
        float railWidth = 48;
        float sidebarWidth = width;
        float bottom = top - 48;
        // OR-ing in 0xFF000000 makes the backdrop opaque whatever alpha the theme colour carries.
        frame.canvas.rect(0, 0, railWidth + sidebarWidth, top, theme.window | 0xFF000000);
        frame.canvas.rect(railWidth - 1, 0, 1, top, theme.border);
        frame.canvas.rect(railWidth + sidebarWidth - 1, 0, 1, top, theme.border);
        frame.canvas.rect(0, 47, railWidth + sidebarWidth, 1, theme.border);

        if (tab == Tab.DIRECT) {
            frame.canvas.rect(0, 1, 3, 45, theme.accent);
        }
        brandMark(frame, 8, 8, 32, 0xFF101010);
        // The brand square returns to direct messages and clears the server title, which switches
        // the sidebar back to the direct list.
        hit(0, 0, 47, 47, () -> {
            tab = Tab.DIRECT;
            channelListTitle = null;
            narrowList = true;
            closeTool();
        });
        frame.textCenteredY(UiFont.BRAND,
                channelListTitle == null ? "Senden"
                : frame.ellipsis(UiFont.BRAND, singleLine(channelListTitle), sidebarWidth - 36),
                railWidth + 16, 24, 0xFFFFFFFF);

        List<Row> rail = new ArrayList<>();
        // Groups come first in the rail, then servers; a server is marked only while the servers
        // tab shows that same server id.
        for (SendenInbox.Target group : inbox.groups) {
            rail.add(new Row(group.name, () -> {
                tab = Tab.DIRECT;
                channelListTitle = null;
                open(group);
            }, group == inbox.target, group.iconHash));
        }
        for (Map<?, ?> server : inbox.servers) {
            rail.add(new Row(SendenInbox.label(server), () -> {
                showChannels(server);
                narrowList = true;
                closeTool();
            }, tab == Tab.SERVERS && SendenInbox.string(server, "id").equals(inbox.serverId),
                    SendenInbox.string(server, "iconHash")));
        }
        float y = 50;
        // Each rail entry takes 42 pixels, and 82 are kept below for the create and join icons.
        // With top 600, bottom is 552 and (552 - 50 - 82) / 42 gives 10 entries.
        int visible = Math.max(0, (int) ((bottom - y - 82) / 42));
        // The scroll may not pass the point where the last entry is visible; when everything fits
        // the limit is 0.
        railScroll = clamp(railScroll, 0, Math.max(0, rail.size() - visible));
        for (int i = railScroll; i < Math.min(rail.size(), railScroll + visible); i++, y += 42) {
            Row row = rail.get(i);
            roomIcon(frame, row.hash, 8, y + 4, 32);
            if (row.selected) frame.canvas.rect(0, y + 8, 3, 24, theme.accent);
            if (new PixelRect(0, y, 47, 40).contains(mouseX, mouseY)) tooltip = row.label;
            hit(0, y, 47, 40, row.action);
        }
        // y has advanced past the last drawn entry, so these two icons follow the list directly.
        icon(frame, 4, y, 40, 40, "\uf067", "Create a server", () -> openTool(Tool.SERVER_CREATE));
        icon(frame, 4, y + 42, 40, 40, "\uf2f6", "Join a server", () -> openTool(Tool.SERVER_JOIN));

        y = 55;
        List<Row> rooms = new ArrayList<>();
        if (tab == Tab.SERVERS && channelListTitle != null) {
            icon(frame, railWidth + sidebarWidth - 42, 7, 32, 32, "\uf078",
                    "Server options", () -> openTool(Tool.SERVER_MENU));
            // The header hit stops 42 pixels short of the right edge, leaving the options icon its
            // own area.
            hit(railWidth, 0, sidebarWidth - 42, 47, () -> openTool(Tool.SERVER_MENU));
            frame.text(UiFont.CAPTION, "Channels", railWidth + 12, y, 0xFFAAAAAA);
            y += 30;
            // Channels are bucketed by categoryId; the "" bucket holds uncategorized channels,
            // listed above every header.
            Map<String, List<SendenInbox.Target>> grouped = new HashMap<>();
            for (SendenInbox.Target channel : inbox.channels) {
                grouped.computeIfAbsent(channel.categoryId, ignored -> new ArrayList<>()).add(channel);
            }
            for (SendenInbox.Target channel : grouped.getOrDefault("", Collections.emptyList())) {
                addChannel(rooms, channel);
            }
            String serverId = inbox.serverId;
            for (Map<?, ?> category : inbox.channelCategories) {
                String categoryId = SendenInbox.string(category, "id");
                // Categories with an empty id are skipped so the uncategorized bucket is not
                // listed twice.
                if (categoryId.isEmpty()) {
                    continue;
                }
                boolean hidden = inbox.collapsed(categoryId);
                // The lambda captures the local serverId, so the toggle applies to the server
                // shown when the row was built.
                Row header = new Row(SendenInbox.label(category),
                        () -> inbox.toggleCategory(serverId, categoryId), false);
                header.chevron = hidden ? "\uf054" : "\uf078";
                rooms.add(header);
                for (SendenInbox.Target channel
                        : grouped.getOrDefault(categoryId, Collections.emptyList())) {
                    // A collapsed category still lists channels for which visibleInCollapsed is
                    // true.
                    if (hidden && !inbox.visibleInCollapsed(channel)) {
                        continue;
                    }
                    addChannel(rooms, channel);
                }
            }
        } else {
            navRow(frame, railWidth + 3, 51, sidebarWidth - 7, 40, "\uf500", "Friends", () -> openTool(Tool.PEOPLE));
            navRow(frame, railWidth + 3, 92, sidebarWidth - 7, 40, "\uf772", "Voting", () -> openCommunity(Tool.VOTING, false));
            navRow(frame, railWidth + 3, 133, sidebarWidth - 7, 40, "\uf1cd", "Support", () -> openCommunity(Tool.SUPPORT, false));
            frame.textCenteredY(UiFont.CAPTION, "Direct Messages", railWidth + 12, 192, 0xFFAAAAAA);
            icon(frame, railWidth + sidebarWidth - 36, 176, 30, 32, "\uf067",
                    "New message", () -> { tab = Tab.DIRECT; openTool(Tool.CREATE); });
            y = 212;
            // A null action makes this a grey caption with no hit.
            if (inbox.direct.isEmpty() && inbox.groups.isEmpty()) rooms.add(new Row("No conversations yet", null, false));
            for (SendenInbox.Target dm : inbox.direct) {
                Map<?, ?> other = inbox.people.profile(dm.peerId);
                Row row = new Row(dm.name + inbox.unreadLabel(dm), () -> open(dm), dm == inbox.target,
                        SendenInbox.string(other, "avatarHash"));
                row.person = other;
                rooms.add(row);
            }
            for (SendenInbox.Target group : inbox.groups) {
                rooms.add(new Row(group.name + inbox.unreadLabel(group), () -> open(group), group == inbox.target,
                        group.iconHash));
            }
        }
        // Sidebar rows are 38 pixels tall from y to bottom; on the direct tab with bottom 552,
        // (552 - 212) / 38 gives 8 rows.
        int count = Math.max(0, (int) ((bottom - y) / 38));
        sidebarScroll = clamp(sidebarScroll, 0, Math.max(0, rooms.size() - count));
        for (int i = sidebarScroll; i < Math.min(rooms.size(), sidebarScroll + count); i++) {
            Row row = rooms.get(i);
            float rowY = y + (i - sidebarScroll) * 38;
            PixelRect rowRect = new PixelRect(railWidth, rowY, sidebarWidth - 1, 38);
            // Caption rows get no highlight and no hit.
            if (row.action == null) {
                frame.textCenteredY(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, singleLine(row.label), sidebarWidth - 24),
                        railWidth + 12, rowY + 19, 0xFFAAAAAA);
            } else {
                // Selected rows use the tile colour; otherwise a faint overlay shows only on
                // hover.
                if (row.selected || rowRect.contains(mouseX, mouseY)) {
                    frame.canvas.rect(railWidth, rowY, sidebarWidth - 1, 38,
                            row.selected ? theme.tile : 0x0AFFFFFF);
                }
                float contentX = railWidth + 12 + row.indent;
                if (row.chevron != null) {
                    glyph(frame, row.chevron, contentX + 6, rowY + 19, 0xFFAAAAAA);
                    contentX += 20;
                }
                if (row.hash != null) {
                    if (row.person == null) roomIcon(frame, row.hash, contentX, rowY + 9, 20);
                    else personTile(frame, row.person, contentX, rowY + 9, 20);
                    contentX += 28;
                }
                frame.textCenteredY(UiFont.BODY, frame.ellipsis(UiFont.BODY, singleLine(row.label),
                        railWidth + sidebarWidth - contentX - 12), contentX, rowY + 19, 0xFFFFFFFF);
                hit(railWidth, rowY, sidebarWidth - 1, 38, row.action);
            }
        }

        frame.canvas.rect(0, bottom, railWidth + sidebarWidth, 1, theme.border);
        Map<?, ?> self = inbox.people.profile(inbox.self);
        String me = SendenInbox.label(self);
        // The footer strip sits in the sidebar column; its hit opens the own profile while the
        // settings icon sits below the rail.
        personTile(frame, self, railWidth + 12, bottom + 14, 20);
        frame.textCenteredY(UiFont.LABEL,
                frame.ellipsis(UiFont.LABEL, me, sidebarWidth - 93), railWidth + 40,
                bottom + 24, 0xFFFFFFFF);
        hit(railWidth, bottom + 1, sidebarWidth - 1, 47, () -> profile(inbox.self, "", ""));
        // The settings icon opens the account menu rather than calling settings directly.
        icon(frame, 5, bottom + 6, 38, 36, "\uf013", "Settings", () -> accountMenu = true);
    }

    /** Compact account commands above their vertical rail entry. */
    private void drawAccountMenu(UiFrame frame) {
        // Emptying both hit lists drops the controls drawn underneath, so only menu rows and the
        // closing hit remain.
        hits.clear();
        messageHits.clear();
        float width = 192;
        // Right-aligned 5 pixels inside sidebarEnd, but never closer than 4 pixels to the left
        // edge.
        float x = Math.max(4, sidebarEnd - width - 5);
        float height = 229;
        // A 229-pixel menu starting at height minus 281 ends at height minus 52, just above the
        // 48-pixel account strip.
        float y = frame.bounds.height - 281;
        frame.canvas.rounded(x, y, width, height, 5, theme.tile | 0xFF000000);
        navRow(frame, x + 4, y + 3, width - 8, 31, "\uf007", "My profile", () -> {
            accountMenu = false;
            profile(inbox.self, "", "");
        });
        navRow(frame, x + 4, y + 35, width - 8, 31, "\uf007", "My Account", () -> { accountMenu = false; openTool(Tool.PROFILE_EDIT); });
        // Without a settings callback the row is skipped and its slot stays empty, so the other
        // rows keep their positions.
        if (settings != null) {
            navRow(frame, x + 4, y + 67, width - 8, 31, "\uf013", "Settings", () -> { accountMenu = false; settings.run(); });
        }
        navRow(frame, x + 4, y + 99, width - 8, 31, "\uf023", "Chat key vault", () -> { accountMenu = false; openTool(Tool.VAULT); });
        navRow(frame, x + 4, y + 131, width - 8, 31, "\uf028", "Sounds", () -> { accountMenu = false; openTool(Tool.SOUNDS); });
        navRow(frame, x + 4, y + 163, width - 8, 31, "\uf1c0", "Storage and data", () -> { accountMenu = false; openTool(Tool.DATA); });
        navRow(frame, x + 4, y + 195, width - 8, 31, "\uf2f5", "Sign out", () -> { accountMenu = false; logout.run(); });
        // Registered after the rows, this whole-frame hit closes the menu.
        hit(0, 0, frame.bounds.width, frame.bounds.height, () -> accountMenu = false);
    }

    /** Shows a short status message for two seconds. */
    private void toast(String message) {
        toast = message;
        // 2,000,000,000 nanoseconds is two seconds on the monotonic clock, so wall-clock changes
        // do not move the deadline.
        toastExpiry = System.nanoTime() + 2_000_000_000L;
    }

    /** Whether a tool the composer dock can grow upward is open. */
    private boolean pickerOpen() {
        return tool == Tool.GIF || tool == Tool.EMOJI || tool == Tool.REACTION;
    }

    /**
     * Anchors the picker to the right edge of the composer and just above it. With width 500, y
     * 100 and composerTop 700, it is 364 wide and min(406, 592) = 406 high, at pickerX = x + 136
     * and pickerY = 700 - 406 - 4 = 290.
     */
    private void drawComposerPicker(UiFrame frame, float x, float width, float y, float composerTop) {
        if (!pickerOpen()) {
            return;
        }
        float pickerWidth = Math.min(364, width);
        float pickerHeight = Math.min(406, composerTop - y - 8);
        float pickerX = x + width - pickerWidth;
        float pickerY = composerTop - pickerHeight - 4;
        hits.clear();
        messageHits.clear();
        tooltip = "";
        // A hairline frame holds the rounded panel against a dark timeline.
        frame.canvas.rounded(pickerX - 1, pickerY - 1, pickerWidth + 2, pickerHeight + 2,
                theme.tileRadius, theme.border);
        frame.canvas.rounded(pickerX, pickerY, pickerWidth, pickerHeight, theme.tileRadius, theme.window | 0xFF000000);
        drawTool(frame, pickerX + 8, pickerY + 8, pickerWidth - 16, pickerHeight - 16);
        // The panel claims its own area with a no-op action, separate from the whole-frame hit
        // that closes the tool.
        hit(pickerX, pickerY, pickerWidth, pickerHeight, () -> {});
        hit(0, 0, frame.bounds.width, frame.bounds.height, this::closeTool);
    }

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * Built once when the class loads, from the default format locale.
     */
    private static final DateTimeFormatter DAY = longDateFormat(Locale.getDefault(Locale.Category.FORMAT));

    /** Long dates in the locale's order with an unpadded day; plain English uses the UK order. */
    static DateTimeFormatter longDateFormat(Locale locale) {
        // Only the bare English locale is switched; a locale with a country, such as en_US, keeps
        // its own order.
        if (Locale.ENGLISH.equals(locale)) {
            locale = Locale.UK;
        }
        String pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                FormatStyle.LONG, null, IsoChronology.INSTANCE, locale);
        // Replaces a run of exactly two d letters with one, so "dd MMMM y" becomes "d MMMM y"
        // while a longer run of d is left unchanged.
        return DateTimeFormatter.ofPattern(pattern.replaceAll("(?<!d)dd(?!d)", "d"), locale);
    }

    /**
     * Converts createdAt to the system time zone; a value that cannot be parsed gives null instead
     * of an exception.
     */
    private static ZonedDateTime localDate(Map<?, ?> message) {
        try {
            return Instant.parse(SendenInbox.string(message, "createdAt"))
                    .atZone(ZoneId.systemDefault());
        } catch (DateTimeException unparsed) {
            return null;
        }
    }

    /**
     * Returns the long date only for the first message of a local calendar day, else "". Index 0
     * is always labelled when parseable, and so is a message whose predecessor's time cannot be
     * parsed.
     */
    private String dayAt(int index) {
        ZonedDateTime day = localDate((Map<?, ?>) inbox.timeline().get(index));
        if (day == null) {
            return "";
        }
        ZonedDateTime before = index == 0 ? null : localDate((Map<?, ?>) inbox.timeline().get(index - 1));
        return before == null || !day.toLocalDate().equals(before.toLocalDate()) ? day.format(DAY) : "";
    }

    /**
     * Edited means updatedAt is present and differs from createdAt.
     */
    private static boolean edited(Map<?, ?> message) {
        String edit = SendenInbox.string(message, "updatedAt");
        return !edit.isEmpty() && !edit.equals(message.get("createdAt"));
    }

    /**
     * Merges a message into the one before when the author is the same and non-empty, no day label
     * falls between them, it is not a reply, the previous message is not a call or system entry,
     * and it came 0 to 179 seconds later. With the first at 12:00:00, a message at 12:02:59 is
     * grouped but one at 12:03:00 is not.
     */
    private boolean grouped(int index) {
        if (index == 0) {
            return false;
        }
        Map<?, ?> message = (Map<?, ?>) inbox.timeline().get(index);
        Map<?, ?> previous = (Map<?, ?>) inbox.timeline().get(index - 1);
        String author = SendenInbox.string(message, "authorId");
        if (author.isEmpty() || !author.equals(previous.get("authorId"))
                || !dayAt(index).isEmpty() || message.get("replyToId") != null
                || "CALL".equals(previous.get("messageType"))
                || "SYSTEM".equals(previous.get("messageType"))) {
            return false;
        }
        try {
            long seconds = Duration.between(
                    Instant.parse(SendenInbox.string(previous, "createdAt")),
                    Instant.parse(SendenInbox.string(message, "createdAt"))).getSeconds();
            return seconds >= 0 && seconds < 180;
        } catch (DateTimeException unparsed) {
            return false;
        }
    }

    private float rowHeight(int index) {
        Map<?, ?> message = (Map<?, ?>) inbox.timeline().get(index);
        if (CallMessage.isCall(message)) {
            // Call rows have a fixed height of 47, plus 22 for a day label or the unread divider.
            return 47 + (dayAt(index).isEmpty() && !unreadAt.equals(message.get("id")) ? 0 : 22);
        }
        String text = inbox.content(message);
        List<MediaRef> media = mediaRefs(message, text);
        String caption = caption(text);
        float textBlock = measuring == null || caption.isEmpty() ? 0
                : layoutText(measuring, caption, timelineWidth).height;
        // A grouped row leaves out the 32-pixel author header and adds just 1 pixel.
        float height = grouped(index) ? 1 : 32;
        if (message.get("replyToId") != null) {
            height += 22;
        }
        // Each invite found in the text adds a fixed 122-pixel card.
        height += textBlock + 122 * SendenInvites.inMessage(text).size();
        for (MediaRef ref : media) {
            // Each media item adds its inline height plus a 4-pixel gap, or 6 when caption text is
            // present.
            height += (textBlock == 0 ? 4 : 6) + inlineSize(ref, timelineWidth).height;
        }
        SendenOutbox.Entry pending = inbox.outbox.get(SendenInbox.string(message, "id"));
        if (pending != null && pending.failed) {
            // A failed outbox entry adds a 32-pixel notice, or 52 when it carries a rejection
            // text.
            height += pending.rejection.isEmpty() ? 32 : 52;
        }
        int reactions = SendenReactions.chips(message).size();
        if (reactions > 0) {
            // Reaction chips wrap into rows of 28 pixels by ceiling division: 5 chips in 3 columns
            // gives (5 + 2) / 3 = 2 rows, so 6 + 56 = 62 pixels. With no reactions and no media
            // the row gets 4 pixels instead; a plain ungrouped message with 40 pixels of text is
            // therefore 32 + 40 + 4 = 76.
            height += 6 + 28 * ((reactions + chipColumns(timelineWidth) - 1) / chipColumns(timelineWidth));
        } else if (media.isEmpty()) {
            height += 4;
        }
        if (!dayAt(index).isEmpty() || unreadAt.equals(message.get("id"))) {
            height += 22;
        }
        return height;
    }

    private PixelRect inlineSize(MediaRef ref, float maxWidth) {
        if (!ref.picture) {
            // Non-picture media always use a strip 48 high and at most 320 wide.
            return new PixelRect(0, 0, Math.min(320, maxWidth), 48);
        }
        // Unknown dimensions fall back to a 224 x 112 placeholder.
        int[] size = mediaDimensions.get((ref.gif ? "gif/" : "file/") + ref.id);
        int sourceWidth = size == null ? 224 : size[0];
        int sourceHeight = size == null ? 112 : size[1];
        // The box passed to fitImage is never larger than the source image, 320 wide or 240 high;
        // for unknown sizes that is 224 by 112.
        return fitImage(0, 0, Math.min(sourceWidth, Math.min(maxWidth, 320)),
                        Math.min(sourceHeight, 240), sourceWidth, sourceHeight);
    }

}
