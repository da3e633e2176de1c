/*
 * Draws one contextual tool at a time inside a given rectangle, chosen by the tool field, and
 * redraws it every frame. drawTool routes each tool to its own drawer, and the remaining pickers
 * share a title, Back button and status line. Buttons take lambdas that run on click, so their
 * results arrive after the frame that drew them. Asynchronous callbacks capture optionRequest and
 * act only if it is unchanged, which drops results meant for a tool that has since been left. The
 * query buffer and toolScroll are shared by every tool that needs a text field or a scrolled list.
 */
package neutron.core.features.senden;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import neutron.core.net.senden.SendenDiscordImport;
import neutron.core.net.senden.SendenSession;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

/** Contextual emoji, GIF, file picker and message tools. */
public final class SendenPanel {

    /**
     * Which tool the panel is showing; NONE means none. drawTool maps each value either to a
     * dedicated drawer or to the shared picker layout.
     */
    private enum Tool {
        NONE,
        GIF,
        EMOJI,
        FILE,
        KEY,
        VAULT,
        REACTION,
        CREATE,
        ADD_MEMBERS,
        MESSAGE,
        PEOPLE,
        PROFILE,
        ROOM,
        PINS,
        MEMBERS,
        MENTION,
        COLLECTIONS,
        SAVED_GIFS,
        SEARCH,
        REACTORS,
        PROFILE_EDIT,
        GROUP_ICON,
        SERVER_CREATE,
        SERVER_JOIN,
        SERVER_MENU,
        SERVER_ADMIN,
        SERVER_LEAVE,
        INVITE_CREATE,
        REPORT,
        VOTING,
        SUPPORT,
        DATA,
        IMPORT,
        DEVICES,
        CONNECTION,
        SOUNDS,
        CALL
    }

    private UiTheme theme;
    private final SendenInbox inbox;
    private final SendenAdminPanel adminPanel;
    /**
     * One text buffer reused as the invite code, server name, report reason and Discord chat
     * filter, depending on the tool.
     */
    private final TextBuffer query;
    /**
     * Heading for the server menu and invite screens, and the server name in the leave prompt.
     */
    private String channelListTitle;
    /**
     * inviteInput is the code last sent for preview. createdInvite, once non-empty, replaces the
     * invite form with the new link.
     */
    private String inviteInput = "", createdInvite = "";
    /**
     * Indexes into EXPIRY_HOURS and MAX_USES. The option buttons cycle them modulo the array
     * length.
     */
    private int expiryIndex;
    private int usesIndex;
    /**
     * Parallel to EXPIRY_LABELS, so both must keep the same length and order; 0 pairs with
     * "Never".
     */
    private static final int[] EXPIRY_HOURS = {0,1,24,168,720};
    /**
     * 0 is shown as "Unlimited".
     */
    private static final int[] MAX_USES = {0,1,5,10,25,100};
    private static final String[] EXPIRY_LABELS = {"Never", "1 hour", "1 day", "7 days", "30 days"};
    private Tool tool = Tool.NONE;
    private TextBuffer focus;
    /**
     * toolScroll is the first visible list row and is re-clamped every frame. optionRequest is the
     * token that callbacks compare against before acting.
     */
    private int toolScroll, optionRequest;
    /**
     * Set when the search tool is opened from the storage screen's "Chat index" button.
     */
    private boolean searchSettings;
    private final SendenFileInput fileInput = new SendenFileInput();
    /**
     * Cleared whenever blur is toggled, so earlier reveals do not outlive the setting change.
     */
    private final Map<String, Boolean> revealedMedia = boundedCache();
    /**
     * When either flag's form or a community is open, Back in Voting or Support returns to
     * openCommunity instead of closing.
     */
    private boolean communityPast, newCommunityForm;
    private String communityId = "", toast = "";
    /**
     * reportCategory indexes REPORT_CATEGORIES. reportPriority cycles through 0 to 5 and starts at
     * 3.
     */
    private int reportCategory, reportPriority = 3;
    /**
     * -1 means no leave or invite request is in flight. Otherwise it holds the optionRequest that
     * started the request.
     */
    private int serviceRequest = -1;
    /**
     * Underscores become spaces only for display; the stored names keep them.
     */
    private static final String[] REPORT_CATEGORIES = {"SPAM", "HARASSMENT", "HATE_SPEECH", "VIOLENCE_THREATS", "CHILD_SAFETY", "SEXUAL_CONTENT", "SELF_HARM", "ILLEGAL_ACTIVITY", "IMPERSONATION", "MALWARE_PHISHING", "OTHER"};

    /**
     * -1 until measured, shown as "Measuring…".
     */
    private long indexBytes = -1;
    /**
     * An empty list means no archive has been read yet, so the import screen offers the ZIP
     * chooser.
     */
    private List<SendenDiscordImport> importChats = Collections.emptyList();
    private SendenDiscordImport importChoice;
    /**
     * The room the import was opened for. drawImport closes the tool once inbox.target no longer
     * matches it.
     */
    private SendenInbox.Target importRoom;
    /**
     * While set, these hide the Choose ZIP and Import buttons so a job cannot be started twice.
     */
    private boolean readingArchive, uploadingArchive;
    /**
     * Local unread marker, cleared when the open room's server is marked read.
     */
    private String unreadAt = "";
    private int unreadCount;

    /**
     * Draws an invite card: 144 high as a dialog, which has a description row, or 116 otherwise.
     * The preview is requested every frame with false, and Retry passes true.
     */
    private void drawInvite(UiFrame p, String code, float x, float y, float w, boolean dialog) {
        SendenInvites.Preview preview = inbox.invites.preview(code, false);
        float h = dialog ? 144 : 116;
        p.canvas.rounded(x, y, w, h, theme.tileRadius, theme.tile);
        float left = x + 10;
        // With no server data, the card shows only the loading text or the error, plus Retry once
        // resolving ends.
        if (preview.server == null) {
            clipped(p, preview.resolving() ? "Loading invite…" : preview.error, left, y + 10, w - 20, 0xffffffff);
            if (!preview.resolving()) button(p, left, y + 47, 74, "Retry", () -> inbox.invites.preview(code, true), false);
            return;
        }
        Map<?,?> server = preview.server;
        boolean member = inbox.invites.member(preview);
        clipped(p, member ? "You're a member of" : "You've been invited to join", left, y + 5, w - 20, 0xffaaaaaa);
        String icon = SendenInbox.string(server, "iconHash");
        // With no icon hash, shows initials from the first words of the name, stopping at two code
        // points. For example, "green tea club" gives "GT". Working in code points keeps
        // characters outside the basic plane whole.
        if (icon.isEmpty()) {
            String name = SendenInbox.label(server).trim();
            StringBuilder initials = new StringBuilder();
            for (String word : name.split("\\s+", 3)) {
                if (!word.isEmpty()) initials.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
                if (initials.codePointCount(0, initials.length()) >= 2) break;
            }
            // The tile colour is derived from the name, so a server keeps the same colour across
            // frames.
            p.canvas.rounded(left, y + 31, 32, 32, theme.tileRadius, defaultAvatarColor(name));
            p.textCenteredY(UiFont.SEMIBOLD, initials.toString(), left + 4, y + 47, 0xffffffff);
        } else roomIcon(p, icon, left, y + 31, 32);
        clipped(p, SendenInbox.label(server), left + 41, y + 25, w - 60, 0xffffffff);
        Object count = server.get("memberCount");
        clipped(p, count + ("1".equals(String.valueOf(count)) ? " member" : " members"), left + 41, y + 46, w - 60, 0xffaaaaaa);
        // Status rows start at y + 70. A dialog first draws the description there and pushes them
        // down by 23.
        float at = y + 70;
        if (dialog) {
            clipped(p, SendenInbox.string(server, "description"), left, at, w - 20, 0xffaaaaaa);
            at += 23;
        }
        // A ban takes precedence over an error, and an error over the join button. The error is
        // drawn 5 higher so Retry fits below it.
        if (preview.banned()) {
            clipped(p, "You are banned from this server.", left, at, w - 20, 0xffffffff);
        } else if (!preview.error.isEmpty()) {
            clipped(p, preview.error, left, at - 5, w - 20, 0xffffffff);
            button(p, left, at + 15, 70, "Retry", () -> inbox.invites.preview(code, true), false);
        } else {
            boolean joining = inbox.invites.joining(preview);
            // The button is highlighted only for non-members. Members get "Open", which still goes
            // through enterInvite.
            button(p, left, at, 85, joining ? "Joining…" : member ? "Open" : "Join", () -> enterInvite(code), !member);
        }
    }

    private void drawMembership(UiFrame p, float x, float y, float w, float h) {
        String title = tool == Tool.SERVER_JOIN ? "Join a server" : tool == Tool.SERVER_LEAVE ? "Leave server?"
            : tool == Tool.INVITE_CREATE ? "Create invite" : channelListTitle;
        p.text(UiFont.TITLE, p.ellipsis(UiFont.TITLE, singleLine(title), w - 100), x, y + 4, 0xffffffff);
        button(p, x + w - 84, y, 60, tool == Tool.SERVER_LEAVE ? "Cancel" : "Back", this::closeTool, false);
        float at = y + 42;
        if (tool == Tool.SERVER_JOIN) {
            field(p, query, "Invite link or code", x, at, w - 90, false);
            button(p, x + w - 84, at, 84, "Preview", this::previewInvite, false);
            // The card is drawn only while the trimmed field still equals the previewed code, so
            // editing the text hides it until Preview is pressed again. Width is capped at 420.
            if (!inviteInput.isEmpty() && inviteInput.equals(query.value().trim())) drawInvite(p, inviteInput, x, at + 46, Math.min(w, 420), true);
        } else if (tool == Tool.SERVER_MENU) {
            // Each allowed action stacks 40 below the last, so hidden actions leave no gaps.
            if (inbox.admin != null && inbox.admin.available()) { button(p, x, at, 132, "Server settings", () -> openTool(Tool.SERVER_ADMIN), false); at += 40; }
            if (SendenInvites.mayCreate(inbox.serverMe)) { button(p, x, at, 132, "Create invite", () -> openTool(Tool.INVITE_CREATE), false); at += 40; }
            if (!inbox.serverMe.isEmpty()) {
                button(p, x, at, 156, "Mark server as read", () -> {
                    // If the open room belongs to this server, clears the local unread marker too,
                    // so it does not remain after the server is marked read.
                    if (inbox.target != null && inbox.serverId.equals(inbox.target.server)) { unreadAt = ""; unreadCount = 0; }
                    inbox.markServerRead();
                    closeTool();
                }, false);
                at += 40;
            }
            if (inbox.mayLeaveServer()) { button(p, x, at, 132, "Leave server", () -> openTool(Tool.SERVER_LEAVE), false); at += 40; }
            // The server id is captured at draw time. A Move click after switching servers is
            // ignored rather than moving the wrong server.
            int position = inbox.servers.indexOf(inbox.server(inbox.serverId));
            String id = inbox.serverId;
            if (inbox.admin != null && !inbox.admin.detail.isEmpty() && position >= 0) {
                // Move up is offered only when the server is not first in the rail, and Move down
                // only when it is not last.
                if (position > 0) { button(p, x, at, 162, "Move up in rail", () -> { if (id.equals(inbox.serverId)) inbox.admin.moveServer(-1); }, false); at += 40; }
                if (position + 1 < inbox.servers.size()) { button(p, x, at, 162, "Move down in rail", () -> { if (id.equals(inbox.serverId)) inbox.admin.moveServer(1); }, false); }
            }
            clipped(p, inbox.status, x, y + h - 24, w, 0xffaaaaaa);
        } else if (tool == Tool.SERVER_LEAVE) {
            clipped(p, "Leave " + channelListTitle + "?", x, at, w, 0xffffffff);
            clipped(p, "You will need an invite to rejoin.", x, at + 26, w, 0xffaaaaaa);
            button(p, x, at + 66, 132, "Leave server", () -> {
                // Blocks a second click while a request from this same opening is in flight. The
                // leave callback closes the tool only if it was not reopened meanwhile, and the
                // completion callback frees serviceRequest only if it still holds this request.
                if (serviceRequest == optionRequest) return;
                int request = serviceRequest = optionRequest;
                inbox.leaveServer(() -> { if (optionRequest == request) closeTool(); },
                    () -> { if (serviceRequest == request) serviceRequest = -1; });
            }, true);
        } else if (!createdInvite.isEmpty()) {
            // The new link stays on screen. It was already copied when it arrived, and the button
            // copies it again.
            clipped(p, createdInvite, x, at, w, 0xffffffff);
            button(p, x, at + 36, 110, "Copy link", () -> copy(createdInvite), true);
        } else if (SendenInvites.mayCreate(inbox.serverMe)) {
            // Cycles the expiry: from index 4 ("30 days"), (4 + 1) % 5 = 0 gives "Never".
            button(p, x, at, Math.min(240, w), "Expires · " + EXPIRY_LABELS[expiryIndex], () -> expiryIndex = (expiryIndex + 1) % EXPIRY_HOURS.length, false);
            int uses = MAX_USES[usesIndex];
            button(p, x, at + 37, Math.min(240, w), "Max uses · " + (uses == 0 ? "Unlimited" : uses), () -> usesIndex = (usesIndex + 1) % MAX_USES.length, false);
            button(p, x, at + 80, 120, "Create link", () -> {
                if (serviceRequest == optionRequest) return;
                int request = serviceRequest = optionRequest;
                // Uses the same in-flight guard as leaving. The returned url is stored and copied
                // only if the tool was not reopened.
                inbox.invites.create(EXPIRY_HOURS[expiryIndex], MAX_USES[usesIndex], url -> {
                    if (optionRequest == request) { createdInvite = url; copy(url); }
                }, () -> { if (serviceRequest == request) serviceRequest = -1; });
            }, true);
        }
        clipped(p, inbox.status, x, y + h - 22, w, 0xffaaaaaa);
    }

    /**
     * Titles Voting, Support and Report explicitly; every other routed tool, that is
     * SERVER_CREATE, falls to "Create a server".
     */
    private void drawServiceTool(UiFrame p, float x, float y, float w, float h) {
        String title = tool == Tool.VOTING ? "Voting" : tool == Tool.SUPPORT ? "Support"
            : tool == Tool.REPORT ? "Report message" : "Create a server";
        p.text(UiFont.TITLE, title, x + 5, y + 4, 0xffffffff);
        // Inside a community or its new-entry form, Back in Voting or Support reopens the
        // community view with the same past flag; everywhere else it closes the tool.
        button(p, x + w - 61, y, 61, "Back", () -> { if ((tool == Tool.VOTING || tool == Tool.SUPPORT) && (newCommunityForm || !communityId.isEmpty())) openCommunity(tool, communityPast); else closeTool(); }, false);
        float at = y + 44;
        if (tool == Tool.SERVER_CREATE) { field(p, query, "Server name", x, at, w, false); button(p, x, at + 40, 100, "Create", this::applyTool, true); }
        else if (tool == Tool.REPORT) {
            button(p, x, at, Math.min(w, 260), "Category · " + REPORT_CATEGORIES[reportCategory].replace('_', ' '), () -> reportCategory = (reportCategory + 1) % REPORT_CATEGORIES.length, false);
            // Priority wraps modulo 6, so from the default 3 the clicks give P4, P5, then P0.
            button(p, x, at + 34, 160, "Priority · P" + reportPriority, () -> reportPriority = (reportPriority + 1) % 6, false);
            field(p, query, "Reason for this report", x, at + 71, w, false);
            clipped(p, "Sends the message reference and your reason to Senden moderation.", x, at + 108, w, 0xffaaaaaa);
            button(p, x, at + 140, 135, "Submit report", this::applyTool, false);
        } else drawCommunity(p, x, at, w, y + h - 26);
        clipped(p, inbox.status, x, y + h - 23, w, 0xffaaaaaa);
    }

    /**
     * Dedicated tools draw themselves and return. Only GIF, EMOJI, FILE, KEY, MESSAGE and REACTION
     * reach the shared header below.
     */
    private void drawTool(UiFrame p, float x, float y, float w, float h) {
        switch (tool) {
            case VAULT -> { drawVault(p, x, y, w, h); return; }
            case CREATE, ADD_MEMBERS -> { drawFriendPicker(p, x, y, w, h); return; }
            case PEOPLE -> { drawFriends(p, x, y, w, h); return; }
            case PROFILE, ROOM, PINS, MEMBERS, MENTION -> { drawConversationTools(p, x, y, w, h); return; }
            case COLLECTIONS, SAVED_GIFS -> { drawCollections(p, x, y, w, h); return; }
            case SEARCH -> { drawSearch(p, x, y, w, h); return; }
            case REACTORS -> { drawReactors(p, x, y, w, h); return; }
            case GROUP_ICON -> { drawGroupIcon(p, x, y, w, h); return; }
            case SERVER_CREATE, REPORT, VOTING, SUPPORT -> { drawServiceTool(p, x, y, w, h); return; }
            case SERVER_JOIN, SERVER_MENU, SERVER_LEAVE, INVITE_CREATE -> { drawMembership(p, x, y, w, h); return; }
            case SERVER_ADMIN -> { adminPanel.draw(p, x, y, w, h); return; }
            case DATA -> { drawData(p, x, y, w, h); return; }
            case IMPORT -> { drawImport(p, x, y, w, h); return; }
            case DEVICES -> { drawDevices(p, x, y, w, h); return; }
            case CONNECTION -> { drawConnection(p, x, y, w); return; }
            case SOUNDS -> { drawSounds(p, x, y, w, h); return; }
            case CALL -> { drawCall(p, x, y, w, h); return; }
            default -> { /* every other tool uses the shared layout below */ }
        }
        // Any tool not matched earlier is titled "Reaction".
        String title = tool == Tool.KEY ? "Chat encryption" : tool == Tool.FILE ? "Attach a file"
            : tool == Tool.GIF ? "GIFs" : tool == Tool.EMOJI ? "Emoji" : tool == Tool.MESSAGE ? "Message" : "Reaction";
        p.text(UiFont.TITLE, title, x + 6, y + 3, 0xffffffff);
        button(p, x + w - 58, y, 58, "Back", this::closeTool, false);
        // Only MESSAGE and KEY have their own bodies; GIF, EMOJI, FILE and REACTION all use the
        // picker.
        if (tool == Tool.MESSAGE) drawMessage(p, x, y, w, h);
        else if (tool == Tool.KEY) drawKey(p, x, y, w, h);
        else drawPicker(p, x, y, w, h);
        clipped(p, inbox.status, x, y + h - 22, w, 0xffaaaaaa);
    }

    /**
     * Storage screen: preview cache size, search index size, the blur setting, and the export list
     * with its request cooldown.
     */
    private void drawData(UiFrame p, float x, float y, float w, float h) {
        p.text(UiFont.TITLE, "Storage and data", x, y + 3, 0xffffffff);
        button(p, x + w - 87, y, 60, "Back", this::closeTool, false);
        SendenMedia media = inbox.previews;
        clipped(p, "Cached previews · " + fileSize(media.cachedBytes()), x, y + 40, w - 118, 0xffffffff);
        button(p, x + w - 112, y + 36, 112, "Clear cache", media::clearCache, false);
        clipped(p, "Search index · " + (indexBytes >= 0 ? fileSize(indexBytes) : "Measuring…"), x, y + 75, w - 118, 0xffffffff);
        if (inbox.target != null && !inbox.target.voice) button(p, x + w - 112, y + 71, 112, "Chat index", () -> { openTool(Tool.SEARCH); searchSettings = true; }, false);
        // Toggling blur clears every earlier reveal, so media follows the new setting. The button
        // is highlighted while blur is on.
        button(p, x, y + 106, 192, "Blur media · " + (inbox.blurMedia ? "On" : "Off"), () -> { revealedMedia.clear(); inbox.updatePickerSettings("blurMedia", !inbox.blurMedia, null); }, inbox.blurMedia);
        p.text(UiFont.TITLE, "Data export", x, y + 150, 0xffffffff);
        clipped(p, "Account ZIP with download links for attachments.", x, y + 179, w, 0xffaaaaaa);
        SendenExports exports = inbox.exports;
        // Polls first so the loaded, busy, active and entry state read below is current for this
        // frame.
        exports.poll();
        long remaining = exports.cooldown(System.currentTimeMillis());
        boolean active = !exports.activeId.isEmpty();
        if (!exports.loaded) {
            if (exports.busy) clipped(p, "Loading exports…", x, y + 211, w, 0xffaaaaaa);
            else button(p, x, y + 206, 120, "Reload exports", exports::list, false);
        } else if (active || remaining > 0) {
            // Rounds up to whole minutes, so a running cooldown never shows 0m. For example,
            // 90,001 ms gives (90,001 + 59,999) / 60,000 = 2, shown as "0h 2m".
            long minutes = (remaining + 59_999) / 60_000;
            clipped(p, active ? "Preparing export…" : "Next request in " + minutes / 60 + "h " + minutes % 60 + "m", x, y + 211, w, 0xffaaaaaa);
        } else button(p, x, y + 206, 144, "Request export", exports::request, true);
        float at = y + 245;
        // Rows are 62 high, with 26 kept for the status line; at least one row is always shown.
        int visible = Math.max(1, (int) ((y + h - 26 - at) / 62));
        // Clamps scrolling so the last page stays full. With 5 exports and 3 visible, toolScroll
        // ranges from 0 to 2.
        toolScroll = clamp(toolScroll, 0, Math.max(0, exports.entries.size() - visible));
        if (exports.loaded && exports.entries.isEmpty()) clipped(p, "No exports yet.", x, at, w, 0xffaaaaaa);
        for (int i = toolScroll; i < Math.min(exports.entries.size(), toolScroll + visible); i++) {
            Map<?,?> row = exports.entries.get(i);
            String state = SendenInbox.string(row, "status"), id = SendenInbox.string(row, "id");
            String detail = state.toLowerCase(Locale.ROOT);
            // The detail text grows by state: counts while running, size and expiry when
            // completed, the error when failed.
            if ("RUNNING".equals(state)) detail += " · " + row.get("messageCount") + " messages · " + row.get("fileCount") + " files";
            if ("COMPLETED".equals(state)) detail += " · " + fileSize(number(row, "sizeBytes")) + " · expires " + SendenInbox.string(row, "expiresAt");
            if ("FAILED".equals(state)) detail += " · " + SendenInbox.string(row, "error");
            clipped(p, SendenInbox.string(row, "createdAt") + " · " + detail, x, at, w, 0xffffffff);
            float left = x;
            // The token is captured at draw time, so a download URL arriving after the tool
            // changes is not offered for opening.
            if ("COMPLETED".equals(state)) { int request = optionRequest; button(p, left, at + 22, 97, "Download", () -> exports.download(id, url -> { if (optionRequest == request) confirmLink(url); }), false); left += 102; }
            // Both labels call remove; only active exports are labelled as a cancel.
            button(p, left, at + 22, 115, SendenExports.active(row) ? "Cancel export" : "Delete export", () -> exports.remove(id), false);
            at += 62;
        }
        clipped(p, inbox.status, x, y + h - 22, w, 0xffaaaaaa);
    }

    /**
     * Missing or non-numeric values become 0, and negative numbers are clamped to 0.
     */
    private static long number(Map<?, ?> row, String key) {
        Object value = row.get(key);
        return value instanceof Number ? Math.max(0, ((Number) value).longValue()) : 0;
    }

    /**
     * The import runs in three stages: choose a ZIP, pick a chat from it, then confirm the upload
     * into importRoom.
     */
    private void drawImport(UiFrame p, float x, float y, float w, float h) {
        SendenInbox.Target room = importRoom;
        // Closes as soon as the current room differs from the one the import was opened for, so
        // nothing lands in the wrong room.
        if (room == null || room != inbox.target) { closeTool(); return; }
        p.text(UiFont.TITLE, "Import from Discord", x, y + 3, 0xffffffff);
        button(p, x + w - 92, y, 65, "Back", this::closeTool, false);
        clipped(p, "Destination · " + room.name, x, y + 43, w, 0xffaaaaaa);
        // Captured once per frame, so every callback below can tell whether the tool was reopened.
        int request = optionRequest;
        float at = y + 77;
        if (importChoice != null) {
            SendenDiscordImport chat = importChoice;
            clipped(p, chat.messageCount() + " from " + chat.name, x, at, w, 0xffffffff);
            at = wrap(p, "Messages appear as you with their original timestamps. Senden re-uploads linked attachments in the background.", x, at + 28, w, 0xffaaaaaa);
            if (inbox.encrypted()) at = wrap(p, "This chat uses encryption. Imported messages are not end-to-end encrypted.", x, at + 4, w, 0xffffffff);
            if (uploadingArchive) clipped(p, "Uploading…", x, at + 10, w, 0xffaaaaaa);
            else {
                button(p, x, at + 10, 100, "Import", () -> {
                    // Rechecks the room and the upload flag at click time, not draw time. The
                    // session is also taken at click, so the job uploads with it.
                    if (uploadingArchive || room != inbox.target) return;
                    uploadingArchive = true;
                    SendenSession active = inbox.session();
                    // On success, closes the tool only for the same opening but always reports
                    // importStarted for the room. The last callback clears the flag whatever the
                    // outcome.
                    inbox.job("Import Discord chat", () -> chat.upload(active, room.scope, room.id), result -> {
                        if (request == optionRequest) closeTool();
                        inbox.importStarted(room);
                    }, () -> uploadingArchive = false);
                }, true);
                // Returns to the chat list; importChats is kept, so the archive is not read again.
                button(p, x + 106, at + 10, 120, "Choose chat", () -> importChoice = null, false);
            }
        } else if (!importChats.isEmpty()) {
            field(p, query, "Filter Discord chats", x, at, w, false);
            at += 38;
            List<SendenDiscordImport> matches = new ArrayList<>();
            // Matches are case-insensitive substrings, and an empty filter lists every chat.
            String term = query.value().trim().toLowerCase(Locale.ROOT);
            for (SendenDiscordImport chat : importChats) if (chat.name.toLowerCase(Locale.ROOT).contains(term)) matches.add(chat);
            // Rows are 31 high, with 24 kept at the bottom for status.
            int visible = Math.max(1, (int) ((y + h - at - 24) / 31));
            toolScroll = clamp(toolScroll, 0, Math.max(0, matches.size() - visible));
            for (int i = toolScroll; i < Math.min(matches.size(), toolScroll + visible); i++) {
                SendenDiscordImport chat = matches.get(i);
                // Clears focus and moves to the confirm stage with this chat.
                button(p, x, at, w, chat.name + " · " + chat.messageCount(), () -> { focus = null; importChoice = chat; }, false);
                at += 31;
            }
        } else {
            at = wrap(p, "Choose your Discord data export ZIP, then select the chat to import.", x, at, w, 0xffaaaaaa);
            if (readingArchive) clipped(p, "Reading archive…", x, at + 10, w, 0xffaaaaaa);
            else button(p, x, at + 10, 140, "Choose ZIP", () -> fileInput.chooseArchive(path -> {
                // Ignores a picked file if the tool was reopened or the room changed while the
                // chooser was open.
                if (request != optionRequest || room != inbox.target) return;
                readingArchive = true;
                // Reads the archive in a background job, applying the chats, the error text and
                // the flag reset only for the same opening. An empty result leaves importChats
                // empty, so the chooser shows again with a status message.
                inbox.job(() -> SendenDiscordImport.read(path), chats -> {
                    if (request != optionRequest) return;
                    importChats = chats;
                    if (chats.isEmpty()) inbox.status = "No direct messages or groups in this export";
                }, error -> { if (request == optionRequest) inbox.status = "Could not read archive · " + error.getMessage(); }, () -> {
                    if (request == optionRequest) readingArchive = false;
                });
            }, this::toast), true);
        }
        // Shared status line for import progress and read errors.
        clipped(p, inbox.status, x, y + h - 22, w, 0xffaaaaaa);
    }
}
