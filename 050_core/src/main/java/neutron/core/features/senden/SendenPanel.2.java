/*
 * Draws one frame of the Senden chat panel and registers the click areas for that frame. When
 * signed out it shows a centred sign-in form. A pending account deletion or the profile editor
 * takes the whole panel. Otherwise it draws a navigation list, a conversation header, a timeline
 * that only measures and paints the visible rows, and a composer. Each drawn control adds a Hit
 * whose Runnable runs later on input, so the lambdas read and change the same fields (tool, tab,
 * focus, selected, historyScroll). Timeline position is cached across frames in historyFirst and
 * historyHeight.
 */
package neutron.core.features.senden;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import neutron.core.net.senden.SendenChat;
import neutron.core.portable.menu.MenuControls;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;

public final class SendenPanel {
    /**
     * SERVERS is only kept while inbox.serverId is non-empty; draw drops back to DIRECT otherwise.
     */
    private enum Tab { DIRECT, SERVERS }
    /**
     * The single active tool. NONE, PROFILE or an open picker still lets the conversation draw;
     * any other value replaces it with drawTool.
     */
    private enum Tool { NONE, GIF, EMOJI, FILE, KEY, VAULT, REACTION, CREATE, ADD_MEMBERS,
        MESSAGE, PEOPLE, PROFILE, ROOM, PINS, MEMBERS, MENTION, COLLECTIONS, SAVED_GIFS,
        SEARCH, REACTORS, PROFILE_EDIT, GROUP_ICON, SERVER_CREATE, SERVER_JOIN, SERVER_MENU,
        SERVER_ADMIN, SERVER_LEAVE, INVITE_CREATE, REPORT, VOTING, SUPPORT, DATA, IMPORT,
        DEVICES, CONNECTION, SOUNDS, CALL }
    private UiTheme theme;
    private boolean classic;
    private float mouseX;
    private float mouseY;
    /**
     * A clickable rectangle in panel coordinates paired with the action to run when it is hit.
     */
    private static final class Hit {
        final float x;
        final float y;
        final float w;
        final float h;
        final Runnable action;
        Hit(float x, float y, float w, float h, Runnable action) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }
    }
    /**
     * The message being composed; its text, files, replyId and editId shape the footer layout in
     * draw.
     */
    private Draft composition;
    private final SendenInbox inbox;
    private final SendenAccountPanel account;
    private final Runnable exit;
    private final Runnable logout;
    private final Runnable settings;
    private final TextBuffer email;
    private final TextBuffer password;
    /**
     * Set to the timeline's visible top and bottom while rows are drawn, and reset to unbounded in
     * a finally block so later controls are not limited by them.
     */
    private float hitTop = Float.NEGATIVE_INFINITY;
    private float hitBottom = Float.POSITIVE_INFINITY;
    /**
     * Order matters: draw moves the message action bar and the floating Latest/Unread/Newer
     * buttons to index 0 after adding them.
     */
    private final List<Hit> hits = new ArrayList<>();
    private Tab tab = Tab.DIRECT;
    private String channelListTitle;
    private Tool tool = Tool.NONE;
    private TextBuffer focus;
    /**
     * Id of the chosen message, set by a row click, the reaction button or a completed jump.
     */
    private String selected = "";
    /**
     * Pixels scrolled up from the newest message; 0 means the latest rows are in view, which is
     * the only state that marks messages read.
     */
    private int historyScroll;
    /**
     * Right edge of the navigation list, or -1 when the list is hidden.
     */
    private float sidebarEnd;
    /**
     * Left edge of the member column, or positive infinity when the column is not drawn this
     * frame.
     */
    private float memberStart;
    /**
     * System.nanoTime deadline for the jump highlight, 1.2 seconds after a jump lands.
     */
    private long flashUntil;
    private String flashId = "";
    /**
     * Either of these being non-null makes draw paint only that screen and skip the conversation.
     */
    private MediaRef viewer;
    private SendenLinks destination;
    /**
     * While non-null, only the row with this id counts as active, instead of whichever row is
     * under the mouse.
     */
    private String menuId;
    /**
     * Non-null suppresses the hover action bar on every row.
     */
    private String deleting;
    /**
     * One entry per visible message row, clipped to the timeline area, that opens the context menu
     * at the row's top-right corner.
     */
    private final List<Hit> messageHits = new ArrayList<>();
    private float timelineWidth;
    /**
     * Cached index of the first row drawn last frame; -1 forces the search to start again from the
     * newest message.
     */
    private int historyFirst = -1;
    /**
     * Summed rowHeight of rows historyFirst through the last message, valid only while
     * historyFirst is not -1.
     */
    private float historyHeight;
    /**
     * unreadAt as it was when the cache was built; a different value invalidates historyFirst.
     */
    private String historyUnreadAt = "";
    /**
     * One attachment or GIF shown under a message, with its MIME type, byte count (-1 until set)
     * and whether it is drawn as a picture.
     */
    private static final class MediaRef {
        final String id;
        final String name;
        final boolean gif;
        String outboxId;
        String mime = "image/gif";
        String revealKey;
        long bytes = -1;
        boolean picture = true;

        /**
         * True for pictures and for any video/ MIME type, false for audio and other files.
         */
        boolean visual() {
            return picture || mime.startsWith("video/");
        }

        /**
         * Picks a label from the MIME prefix unless picture is set; for example picture false with
         * "audio/ogg" gives "Audio", and with "image/webp" gives the MIME string itself.
         */
        String type() {
            if (picture) return "Image";
            return mime.startsWith("video/") ? "Video"
                    : mime.startsWith("audio/") ? "Audio" : mime.startsWith("image/") ? mime : "File";
        }

        /**
         * Chooses a glyph by MIME prefix: one for video, one for audio, and a shared one for
         * everything else.
         */
        String icon() {
            return mime.startsWith("video/") ? "\uf03d" : mime.startsWith("audio/") ? "\uf001" : "\uf15b";
        }
        int fileIndex;
        MediaRef(String id, String name, boolean gif) { this.id = id; this.name = name; this.gif = gif; }
    }
    /**
     * Lets the first signed-in frame move focus to the composer and open the vault tool once when
     * the vault is locked or damaged.
     */
    private boolean lastSignedIn;
    /**
     * In the narrow layout, forces the conversation list to show; set by the Back button.
     */
    private boolean narrowList;
    private boolean membersShown = true;
    /**
     * Id of the first unread message, which gets a "New messages" divider; empty when none.
     */
    private String unreadAt = "";
    /**
     * Message id to scroll to on the next frame; draw consumes it whether or not the id is found.
     */
    private String pendingJump;
    private int unreadCount;

    /**
     * 24-hour clock used for message times.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    private void draw(UiFrame p) {
        float areaWidth = p.bounds.width;
        float areaHeight = p.bounds.height;
        boolean signedIn = inbox.signedIn();
        // Signed out, the panel is a fixed 432 by 254 box centred in the frame; signed in, it
        // fills the frame.
        float w = signedIn ? areaWidth : 432.0F;
        float h = signedIn ? areaHeight : 254.0F;
        float x = (areaWidth - w) / 2;
        float y = (areaHeight - h) / 2;
        if (!signedIn) {
            p.text(UiFont.TITLE, "Senden", x + 16, y + 10, -1);
            button(p, x + w - 66, y + 12, 50, "Close", exit, false);
            if (settings != null) {
                float gearX = x + w - 161;
                PixelRect gear = new PixelRect(gearX, y + 12, 88, 26);
                MenuControls.action(p, theme, classic, "", gear, false, mouseX, mouseY);
                p.textCenteredY(UiFont.ACTION_ICON, "\uf013", gearX + 8, gear.y + 13, theme.accent);
                p.textCenteredY(UiFont.LABEL, "Settings", gearX + 27, gear.y + 13, -1);
                hit(gear.x, gear.y, gear.width, gear.height, settings);
            }
            PixelRect form = new PixelRect(x + 16, y + 50, w - 32, h - 66);
            p.tile(form, theme);
            float fx = form.x + 16, fy = form.y + 12, fw = form.width - 32;
            // Clearing focus while the session restores keeps typed keys out of both fields.
            if (inbox.restoringSession()) {
                focus = null;
                p.text(UiFont.BRAND, "Restoring Senden session\u2026", fx, fy + 31, -1);
                return;
            }
            if (focus == null) focus = email;
            p.text(UiFont.BRAND, "Sign in to Senden", fx, fy, -1);
            field(p, email, "Email", fx, fy + 31, fw, false);
            field(p, password, "Password", fx, fy + 67, fw, true);
            button(p, fx, fy + 105, 88, "Sign in", this::signIn, true);
            clipped(p, inbox.status, fx, fy + 141, fw, 0xffaaaaaa);
            return;
        }
        // A pending deletion pins the profile editor open and shows only the pending screen, so no
        // other view can be reached.
        if (inbox.deletionPending()) {
            if (tool != Tool.PROFILE_EDIT) openTool(Tool.PROFILE_EDIT);
            account.drawPending(p, logout);
            return;
        }
        if (tool == Tool.PROFILE_EDIT) {
            account.draw(p);
            return;
        }
        syncDraft();
        // Leaving a server tab without a server also closes the tools that only make sense inside
        // a server.
        if (tab == Tab.SERVERS && inbox.serverId.isEmpty()) {
            channelListTitle = null;
            tab = Tab.DIRECT;
            if (tool == Tool.SERVER_MENU || tool == Tool.SERVER_ADMIN
                    || tool == Tool.SERVER_LEAVE || tool == Tool.INVITE_CREATE) closeTool();
        }
        if (tab == Tab.SERVERS) {
            Map<?, ?> current = inbox.server(inbox.serverId);
            if (current != null) channelListTitle = SendenInbox.label(current);
        }
        if (destination != null) { drawConfirmation(p); return; }
        if (viewer != null) { drawViewer(p); return; }
        if (!lastSignedIn) {
            lastSignedIn = true;
            focus = composition.text;
            if (inbox.vault() == SendenChat.Vault.LOCKED
                    || inbox.vault() == SendenChat.Vault.DAMAGED) openTool(Tool.VAULT);
        }
        boolean narrow = w < 768;
        // && binds tighter than ||, so the list shows whenever the layout is wide, and when narrow
        // only with no tool open and either narrowList set or no conversation chosen.
        boolean list = !narrow || tool == Tool.NONE && (narrowList || inbox.target == null);
        // Example with w = 1000: sw = 250, cx = 48 + 250 + 12 = 310, cw = 1000 - 310 - 12 = 678.
        // With w = 600 the list spans 552 and the conversation starts at cx = 12.
        float sx = 48, sw = narrow ? w - sx : 250, cx = narrow ? 12 : sx + sw + 12, cw = w - cx - 12, top = 48, bottom = h;
        sidebarEnd = list ? sx + sw : -1;
        memberStart = Float.POSITIVE_INFINITY;
        if (list) drawNavigation(p, sw, h);
        if (!narrow || list) icon(p, w - 25, 4, 22, 23, "\uf00d", "Close", exit);
        // On narrow screens the list and the conversation are exclusive, so a list-only frame ends
        // here.
        if (narrow && list && tool == Tool.NONE) return;
        if (narrow) icon(p, 3, 8, 30, 32, "\uf060", "Back", () -> {
            closeTool(); narrowList = true;
        });
        // Narrow layouts leave 48 pixels at the top for the Back icon.
        if (tool != Tool.NONE && tool != Tool.PROFILE && !pickerOpen()) {
            drawTool(p, cx, y + (narrow ? 48 : 10), cw, h - (narrow ? 64 : 24));
            return;
        }
        if (inbox.target == null) {
            if (inbox.calls != null) {
                button(p, cx, y + 9, 110, inbox.calls.ringing() ? "Incoming call" : "Voice", () -> openTool(Tool.CALL), false);
            }
            clipped(p, "Choose a conversation", cx, y + 60, cw, -1);
            clipped(p, inbox.status, cx, bottom - 24, cw, 0xffaaaaaa);
            return;
        }
        List<Map<?, ?>> members = inbox.target.members;
        // A direct chat with no member list falls back to the peer's and own profile so the member
        // column still has two entries.
        if (members.isEmpty() && inbox.target.scope == SendenChat.Scope.DM && inbox.people != null)
            members = Arrays.asList(inbox.people.profile(inbox.target.peerId), inbox.people.profile(inbox.self));
        // Example: cw = 678 passes the 555 check, so memberStart = 750 and cw shrinks to 750 - 310
        // - 12 = 428.
        if (membersShown && !members.isEmpty() && !narrow && cw >= 555) {
            memberStart = w - 250;
            drawMembers(p, members, memberStart, top, 250, bottom);
            cw = memberStart - cx - 12;
        }
        p.canvas.rect(narrow ? 0 : sx + sw, top - 1, w - (narrow ? 0 : sx + sw), 1, theme.border);
        String roomTitle = inbox.target.name;
        String peerId = inbox.target.peerId;
        String roomHash = inbox.target.iconHash;
        String roomSeed = roomTitle;
        if (!peerId.isEmpty()) {
            Map<?, ?> peer = inbox.people.profile(peerId);
            if (!SendenInbox.label(peer).isEmpty()) roomTitle = SendenInbox.label(peer);
            roomHash = SendenInbox.string(peer, "avatarHash");
            roomSeed = seed(peer);
        }
        float titleX = narrow ? 37 : cx;
        // Header icons are laid out right to left from here; 24 pixels are kept for the close icon
        // when the member column is absent in the wide layout.
        float actionRight = cx + cw - (narrow ? 0 : memberStart == Float.POSITIVE_INFINITY ? 24 : 0);
        // When allows(16) holds, search is a full-width bar atop the member column if that column
        // is shown, otherwise a header icon except in voice rooms.
        if (inbox.target.allows(16) && memberStart != Float.POSITIVE_INFINITY) {
            float fx = memberStart + 10, fw = w - fx - 31;
            p.canvas.rounded(fx, 9, fw, 30, 5, theme.tile);
            glyph(p, "\uf002", fx + 14, 24, 0xffaaaaaa);
            p.textCenteredY(UiFont.LABEL, "Search", fx + 30, 24, 0xffaaaaaa);
            hit(fx, 9, fw, 30, () -> openTool(Tool.SEARCH));
        } else if (inbox.target.allows(16) && !inbox.target.voice) {
            actionRight -= 34;
            icon(p, actionRight, 8, 32, 32, "\uf002", "Search", () -> openTool(Tool.SEARCH));
        }
        if (!narrow && !members.isEmpty()) {
            actionRight -= 34;
            icon(p, actionRight, 8, 32, 32, "\uf500", "Members",
                    () -> membersShown = !membersShown);
        }
        actionRight -= 34;
        icon(p, actionRight, 8, 32, 32, "\uf08d", "Pins", () -> openTool(Tool.PINS));
        if (inbox.calls != null) {
            actionRight -= 34;
            icon(p, actionRight, 8, 32, 32, "\uf095", "Voice", () -> openTool(Tool.CALL));
        }
        if (peerId.isEmpty()) roomIcon(p, roomHash, titleX, 12, 24);
        else portrait(p, roomHash, roomSeed, titleX, 12, 24);
        // 56 pixels are kept for the room icon and chevron, and at least 12 for the name.
        String nameLabel = p.ellipsis(UiFont.SEMIBOLD, singleLine(roomTitle),
                Math.max(12, actionRight - titleX - 56));
        p.textCenteredY(UiFont.SEMIBOLD, nameLabel, titleX + 32, 24, -1);
        float chevronX = titleX + 43 + p.canvas.textWidth(UiFont.SEMIBOLD.face, UiFont.SEMIBOLD.size, nameLabel);
        glyph(p, "\uf054", chevronX, 24, 0xffaaaaaa);
        // The header click area spans icon, title and chevron, at least 32 wide, and opens the
        // room tool.
        hit(titleX, 4, Math.max(32, chevronX - titleX + 14), 40, () -> openTool(Tool.ROOM));
        // Voice rooms get a controls button instead of a timeline and composer.
        if (inbox.target.voice) {
            button(p, cx, y + 96, 130, "Voice controls", () -> openTool(Tool.CALL), true);
            return;
        }
        if (!inbox.importProgress.isEmpty()) {
            clipped(p, inbox.importProgress, cx, y + 84, cw, -1);
            clipped(p, "This chat reopens when the import finishes.", cx, y + 110, cw, 0xffaaaaaa);
            return;
        }
        // allows(9) gates the composer, the Reply action and Retry on failed sends.
        boolean writable = inbox.target.allows(9);
        float composer = bottom - 48;
        p.canvas.rect(cx - 12, composer - 1, cw + 24, 1, theme.border);
        float areaTop = top + 8;
        if (inbox.hasOlder()) {
            button(p, cx, areaTop, 95, "Load older", () -> inbox.history(true), false);
            areaTop += 29;
        }
        float pendingHeight = composition.files.isEmpty() ? 0 : 56;
        float replyHeight = composition.replyId == null ? 0 : 32;
        String info = inbox.status.isEmpty() ? inbox.typingLabel : inbox.status;
        if (info.isEmpty() && composition.editId != null) info = "Editing message";
        float statusHeight = info.isEmpty() ? 0 : 20;
        // The footer stacks upward from the composer. Example with a status line and a reply but
        // no files: footerTop = composer - 31 - 20 - 0 - 32 = composer - 83.
        float footerTop = composer - 31 - statusHeight - pendingHeight - replyHeight;
        // Detached history reserves 29 pixels above the footer for the Latest and Newer buttons.
        float areaBottom = inbox.detachedHistory ? footerTop - 29 : footerTop;
        float bodyWidth = Math.max(12, cw - (narrow ? 46 : 80));
        // A new width invalidates the cached position, since row heights are measured at
        // timelineWidth.
        if (timelineWidth != bodyWidth) historyFirst = -1;
        timelineWidth = bodyWidth;
        float available = Math.max(0, areaBottom - areaTop);
        // Walks from the newest message, summing row heights, then centres the target row.
        // Example: 300 pixels of rows below it, its height 60, available 400 gives round(300 + (60
        // - 400) / 2) = 130.
        if (pendingJump != null) {
            float offset = 0;
            for (int i = inbox.timeline().size() - 1; i >= 0; i--) {
                if (pendingJump.equals(inbox.timeline().get(i).get("id"))) {
                    historyScroll = Math.max(0, Math.round(offset + (rowHeight(i) - available) / 2));
                    selected = flashId = pendingJump;
                    flashUntil = System.nanoTime() + 1_200_000_000L;
                    break;
                }
                offset += rowHeight(i);
            }
            pendingJump = null;
        }
        List<Map<?, ?>> messages = inbox.timeline();
        // Example: 50 messages and 3 unread mark index 47; an unread count above the list size
        // clamps to index 0.
        if (unreadAt.isEmpty() && unreadCount > 0 && !messages.isEmpty())
            unreadAt = SendenInbox.string(
                    messages.get(Math.max(0, messages.size() - unreadCount)), "id");
        if (!unreadAt.equals(historyUnreadAt) || historyFirst > messages.size())
            historyFirst = -1;
        historyUnreadAt = unreadAt;
        // total always equals the height of rows first through the end; starting at
        // messages.size() means no rows and total 0.
        int first = historyFirst < 0 ? messages.size() : historyFirst;
        float total = historyFirst < 0 ? 0 : historyHeight;
        // Distance from the bottom of the history to the top edge of the visible area.
        float topOffset = historyScroll + available;
        // When the cached total exceeds twice topOffset, summing up from the newest row is shorter
        // than walking the cache down. Example: total 5000 with topOffset 600 restarts.
        if (topOffset < total - topOffset) {
            first = messages.size();
            total = 0;
        }
        while (first > 0 && total < topOffset) total += rowHeight(--first);
        // Drops rows off the top while the rest still reach the top edge, leaving first as the row
        // that crosses it.
        while (first < messages.size() && total > topOffset) {
            float next = total - rowHeight(first);
            if (next < topOffset) break;
            total = next;
            first++;
        }
        historyFirst = first;
        historyHeight = total;
        // At the oldest message the scroll cannot exceed what overflows. Example: total 900 and
        // available 400 cap historyScroll at 500.
        if (first == 0) historyScroll = Math.min(historyScroll,
                Math.max(0, (int) Math.ceil(total - available)));
        if (available > 0 && historyScroll == 0) inbox.markVisibleRead();
        // Top of row first; with areaBottom 700, total 1000 and scroll 0 it starts at -300, so
        // part of that row lies above the clip.
        float my = areaBottom - total + historyScroll;
        hitTop = areaTop;
        hitBottom = areaBottom;
        // The clip height is kept at least 1 even when the area has collapsed.
        p.canvas.pushClip(cx - 12, areaTop, cw + 24, Math.max(1, available));
        try {
            for (int i = first; i < messages.size() && my < areaBottom; i++) {
                float heightHere = rowHeight(i);
                float rowEnd = my + heightHere;
                // Rows that end above the visible area are only stepped over.
                if (rowEnd <= areaTop) {
                    my = rowEnd;
                    continue;
                }
                Map<?, ?> m = inbox.timeline().get(i);
                String id = SendenInbox.string(m, "id");
                String author = SendenInbox.label(SendenInbox.object(m.get("author")));
                String day = dayAt(i);
                boolean group = grouped(i);
                if (!day.isEmpty() || id.equals(unreadAt)) {
                    String divider = id.equals(unreadAt) ? "New messages" : day;
                    float dw = p.canvas.textWidth(UiFont.CAPTION.face, UiFont.CAPTION.size, divider);
                    // Centres the label over timelineWidth plus the 44-pixel avatar gutter, with a
                    // rule on each side.
                    float mid = cx + (timelineWidth + 44 - dw) / 2;
                    p.canvas.rect(cx, my + 9, mid - cx - 6, 1, theme.border);
                    p.canvas.rect(mid + dw + 6, my + 9, mid - cx - 6, 1, theme.border);
                    p.text(UiFont.CAPTION, divider, mid, my,
                            id.equals(unreadAt) ? theme.accent : 0xffaaaaaa);
                    my += 22;
                }
                // Call records use a compact row with their own layout and skip the avatar, body,
                // reactions and actions.
                if (CallMessage.isCall(m)) {
                    ZonedDateTime sentAt = localDate(m);
                    glyph(p, "\uf095", cx + 8, my + 16, theme.accent);
                    clipped(p, CallMessage.initiator(m), cx + 30, my + 5,
                            cw - 90, -1);
                    clipped(p, CallMessage.text(m, Instant.now()), cx + 30, my + 23,
                            cw - 32, 0xffaaaaaa);
                    if (sentAt != null)
                        p.text(UiFont.CAPTION, sentAt.format(CLOCK), cx + cw - 52, my + 8, 0xffaaaaaa);
                    my = rowEnd;
                    continue;
                }
                PixelRect row = new PixelRect(cx, my, cw, rowEnd - my);
                // Grouped follow-up rows sit 1 pixel below the previous one instead of 16.
                my += group ? 1 : 16;
                boolean activeRow = menuId == null ? row.contains(mouseX, mouseY) : id.equals(menuId);
                // The jump highlight takes precedence over the hover tint.
                if (id.equals(flashId) && System.nanoTime() < flashUntil)
                    p.canvas.rect(cx - 12, row.y, cw + 24, row.height,
                            Theme.fade(theme.accent, 0.30F));
                else if (activeRow)
                    p.canvas.rect(cx - 12, row.y, cw + 24, row.height, 0x0affffff);
                float authorX = cx;
                Map<?, ?> user = SendenInbox.object(m.get("author"));
                String hash = SendenInbox.string(user, "avatarHash");
                // Without an avatar hash on the embedded author, the profile cache for authorId is
                // tried.
                if (hash.isEmpty() && inbox.people != null)
                    hash = SendenInbox.string(
                            inbox.people.profile(SendenInbox.string(m, "authorId")), "avatarHash");
                if (!group) portrait(p, hash, seed(user), authorX, my + 3, 32);
                authorX += 44;
                float textWidth = timelineWidth;
                String byline = singleLine(author);
                String name = p.ellipsis(UiFont.SEMIBOLD, byline, textWidth);
                if (!group) {
                    p.text(UiFont.SEMIBOLD, name, authorX, my, -1);
                    String authorId = SendenInbox.string(m, "authorId");
                    String personId = authorId.isEmpty() ? SendenInbox.string(user, "id") : authorId;
                    if (!personId.isEmpty()) {
                        Runnable show = () -> {
                            inbox.people.remember(user);
                            profile(personId, "", "");
                        };
                        hit(cx, my + 3, 32, 32, show);
                        hit(authorX, my, p.canvas.textWidth(UiFont.SEMIBOLD.face, UiFont.SEMIBOLD.size, name), 16, show);
                    }
                }
                ZonedDateTime sentAt = localDate(m);
                // Grouped rows show their time in the avatar gutter only while active.
                if (group && activeRow && sentAt != null)
                    p.text(UiFont.KEY, sentAt.format(CLOCK), cx + 3, my + 2, 0xffaaaaaa);
                if (!group && sentAt != null) {
                    float timeX = authorX + p.canvas.textWidth(UiFont.SEMIBOLD.face,
                            UiFont.SEMIBOLD.size, name) + 9;
                    // The time is left out unless 47 pixels fit before the right edge.
                    if (timeX + 47 < cx + cw)
                        p.text(UiFont.CAPTION, sentAt.format(CLOCK) + (edited(m) ? " · edited" : ""),
                                timeX, my, 0xffaaaaaa);
                }
                float bodyY = my + (group ? 0 : 16);
                String replyId = SendenInbox.string(m, "replyToId");
                if (!replyId.isEmpty()) {
                    Map<?, ?> parent = messageById(replyId);
                    // A parent not in the loaded timeline falls back to the copy embedded in the
                    // message.
                    if (parent.isEmpty()) parent = SendenInbox.object(m.get("replyTo"));
                    replyLine(p, quote(parent), authorX, bodyY, textWidth);
                    hit(authorX, bodyY, textWidth, 20, () -> jumpTo(replyId));
                    bodyY += 22;
                }
                String text = inbox.content(m);
                List<MediaRef> media = mediaRefs(m, text);
                SendenMessageLayout body = layoutText(p, caption(text), timelineWidth);
                paintBody(p, body, authorX, bodyY);
                float imageY = bodyY + body.height;
                for (MediaRef ref : media) {
                    imageY += body.height == 0 ? 4 : 6;
                    PixelRect box = inlineSize(ref, textWidth);
                    // Media and invites still advance imageY when off-screen, but are only painted
                    // when they overlap the visible area.
                    if (imageY < areaBottom && imageY + box.height > areaTop)
                        mediaTile(p, media, ref, authorX, imageY, box.width, box.height);
                    imageY += box.height;
                }
                for (String code : SendenInvites.inMessage(text)) {
                    if (imageY < areaBottom && imageY + 122 > areaTop)
                        drawInvite(p, "https://senden.chat/app/invite/s" + code, authorX, imageY + 4,
                                Math.min(360, textWidth), false);
                    imageY += 122;
                }
                java.util.List<SendenReactions> chips = SendenReactions.chips(m);
                drawChips(p, id, chips, authorX, imageY + 6, timelineWidth);
                // An outbox entry means the message is local only: it is dimmed, gets no action
                // bar or row hits, and when failed shows its rejection with Retry and Delete.
                SendenOutbox.Entry local = inbox.outbox.get(id);
                if (local != null) {
                    p.canvas.rect(row.x, row.y, row.width, imageY - row.y, Theme.alpha(theme.window, 0.40F));
                    if (local.failed) {
                        float actionY = imageY + 2;
                        if (!local.rejection.isEmpty()) {
                            clipped(p, local.rejection, authorX, actionY, textWidth, 0xffed7777);
                            actionY += 20;
                        }
                        p.text(UiFont.CAPTION, "Not sent", authorX, actionY + 3, 0xffed7777);
                        float actionX = authorX + p.canvas.textWidth(UiFont.CAPTION.face, UiFont.CAPTION.size, "Not sent") + 8;
                        // Retry needs the entry to be retryable, the room writable and, if files
                        // are attached, allows(12).
                        if (local.retryable && writable
                                && (local.files.isEmpty() || inbox.target.allows(12))) {
                            button(p, actionX, actionY, 52, "Retry", () -> retry(local), false);
                            actionX += 56;
                        }
                        button(p, actionX, actionY, 56, "Delete", () -> inbox.outbox.delete(local), false);
                    }
                    my = rowEnd;
                    continue;
                }
                if (activeRow && deleting == null) {
                    int start = hits.size();
                    float cell = 33;
                    // Example with reactions and writing allowed: 33 * (1 + 1 + 4) + 6 = 204
                    // pixels.
                    float barWidth = cell
                            * (1 + (writable ? 1 : 0) + (inbox.target.allows(11) ? 4 : 0)) + 6;
                    float left = cx + cw - barWidth;
                    // Clamped to areaTop so the bar stays visible when the row's top has scrolled
                    // off.
                    float by = Math.max(areaTop, row.y);
                    p.canvas.rounded(left, by, barWidth, 28, 4,
                            theme.tile | 0xff000000);
                    float bx = left + 3;
                    if (inbox.target.allows(11)) {
                        for (String emoji : inbox.quickEmoji.subList(0,
                                Math.min(3, inbox.quickEmoji.size()))) {
                            float buttonX = bx;
                            emojiGlyph(p, emoji, buttonX + cell / 2, by + 14, 18);
                            hit(buttonX, by, cell, 28, () -> toggle(id, emoji));
                            bx += cell;
                        }
                        icon(p, bx, by, cell, 28, "\uf118", "Add reaction",
                                () -> {
                                    selected = id;
                                    openTool(Tool.REACTION);
                                });
                        bx += cell;
                    }
                    if (writable) {
                        icon(p, bx, by, cell, 28, "\uf3e5", "Reply", () -> reply(id));
                        bx += cell;
                    }
                    float anchorX = bx + cell;
                    float anchorY = by + 28;
                    icon(p, bx, by, cell, 28, "\uf142", "More actions",
                            () -> context(id, anchorX, anchorY));
                    // Move the action bar's hit areas to the front so they win over the row behind them.
                    List<Hit> buttons = new ArrayList<>(hits.subList(start, hits.size()));
                    hits.subList(start, hits.size()).clear();
                    hits.addAll(0, buttons);
                }
                // Every non-outbox row selects itself when clicked; the action bar hits were moved
                // in front of it above.
                hit(cx, my, cw, row.height, () -> selected = id);
                float ry = Math.max(row.y, areaTop);
                float rh = Math.min(rowEnd, areaBottom) - ry;
                float menuRight = cx + cw, menuTop = ry + 23;
                // Only the visible slice of the row is registered, and rows fully below the area
                // are never reached.
                if (rh > 0) messageHits.add(new Hit(cx, ry, cw, rh,
                        () -> context(id, menuRight, menuTop)));
                my = rowEnd;
            }
        } finally {
            // Runs even if drawing throws, so the clip stack and hit bounds never leak into later
            // controls.
            p.canvas.popClip();
            hitTop = Float.NEGATIVE_INFINITY;
            hitBottom = Float.POSITIVE_INFINITY;
        }
        // Buttons added after this index float over the timeline and are moved to the front below.
        int overlayStart = hits.size();
        // Latest shows whenever the view is off the newest messages; otherwise Unread shows while
        // an unread marker exists.
        if (historyScroll > 0 || inbox.detachedHistory) {
            button(p, cx + cw - 75, footerTop - 27, 74, "Latest", () -> {
                // Detached history is replaced by reopening the conversation before the scroll
                // resets.
                if (inbox.detachedHistory) inbox.open(inbox.target);
                historyScroll = 0;
            }, false);
        } else if (!unreadAt.isEmpty()) {
            button(p, cx + cw - 75, areaTop, 74, "Unread", () -> jumpTo(unreadAt), false);
        }
        if (inbox.detachedHistory) {
            button(p, cx + cw - 154, footerTop - 27, 74, "Newer", () -> {
                inbox.history(false);
                historyScroll = 0;
            }, false);
        }
        if (hits.size() > overlayStart) {
            List<Hit> overlays = new ArrayList<>(hits.subList(overlayStart, hits.size()));
            hits.subList(overlayStart, hits.size()).clear();
            hits.addAll(0, overlays);
        }
        if (!info.isEmpty()) clipped(p, info, cx, composer - 22, cw, 0xffaaaaaa);
        // The reply bar sits at footerTop, and the pending files strip follows beneath it.
        if (replyHeight > 0) {
            p.canvas.rounded(cx, footerTop, cw, 29, theme.tileRadius, theme.tile);
            clipped(p, "Reply to " + quote(messageById(composition.replyId)), cx + 8, footerTop + 5,
                    cw - 42, theme.accent);
            button(p, cx + cw - 31, footerTop + 1, 29, "×", () -> composition.replyId = null, false);
        }
        if (pendingHeight > 0) drawPending(p, cx, footerTop + replyHeight, cw);
        if (writable) {
            p.canvas.rounded(cx - 5, composer + 5, cw + 10, 38, 6, theme.tile);
            float fieldX = cx + 2;
            // allows(12) gates the attach button, and with it the file tool.
            if (inbox.target.allows(12)) {
                icon(p, fieldX, composer + 8, 30, 32, "\uf0c6", "Attach file", () -> openTool(Tool.FILE));
                fieldX += 30;
            }
            // 64 pixels on the right are kept for the GIF and emoji icons.
            PixelRect input = new PixelRect(fieldX, composer + 8, cx + cw - fieldX - 64, 32);
            drawComposerInput(p, input, "Message " + roomTitle);
            icon(p, cx + cw - 63, composer + 8, 32, 32, "\uf008", "GIF", () -> openTool(Tool.GIF));
            icon(p, cx + cw - 31, composer + 8, 32, 32, "\uf118", "Emoji", () -> openTool(Tool.EMOJI));
        } else {
            clipped(p, "Read-only channel", cx, composer + 12, cw, 0xffaaaaaa);
        }
        // Drawn after everything else so the picker paints over the timeline and footer.
        drawComposerPicker(p, cx, cw, top, composer);
    }

}
