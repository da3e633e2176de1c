/*
 * A paged server administration screen, redrawn in full on every frame through draw. Each frame
 * builds a Rows layout, and the current page's renderer adds rows whose buttons are wrapped by
 * guarded. Navigation through go increments generation, which voids pending responses, open
 * confirmations and stale button callbacks. Network work goes through admin.send with callbacks
 * that compare the generation they captured. Editors snapshot the map they were loaded from and
 * compare it with live data (by identity for admin.detail, by equals for rooms and roles) to
 * notice remote changes.
 */
package neutron.core.features.senden;

import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neutron.core.net.senden.SendenEmojiUpload;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.spi.port.TextClipboard;

/** Compact portable administration; guarded actions recheck the page, server data and busy state before running. */
final class SendenAdminPanel {
    /**
     * The title is drawn in the header unless a confirmation is open. back() maps each child page
     * to its parent, and go() treats some pages specially when deciding which caches to keep.
     */
    private enum Page { HOME("Server settings"), DETAILS("Server details"),
        HOOK_CHANNELS("Webhook channels"), HOOKS("Channel webhooks"), HOOK("Manage webhook"),
        ROOMS("Channels and categories"), ROOM("Channel settings"), PARENTS("Choose a category"),
        OVERRIDES("Permission overrides"), OVERRIDE("Permission overrides"), ROLES("Roles"),
        ROLE("Edit role"), MEMBERS("Members"), MEMBER("Manage member"),
        INVITES("Active invites"),
        EMOJIS("Server emojis"), EMOJI("Edit emoji"), BANS("Bans");
        final String title; Page(String title) { this.title = title; } }
    /**
     * The index doubles as the selected value passed to choices: 0 clears the permission bit and 1
     * sets it.
     */
    private static final String[] ROLE_CHOICES = { "Not allowed", "Allowed" };
    /**
     * The order matters: overrides() reads index 0 as the deny bit set, 2 as the allow bit set,
     * and 1 as neither (inherit).
     */
    private static final String[] OVERRIDE_CHOICES = { "Deny", "Inherit", "Allow" };
    /**
     * The text buffers are shared across pages. name serves server details, rooms and roles alike,
     * so every editor resets it on entry.
     */
    private final SendenPanel panel; private final SendenInbox inbox; private final TextBuffer name, color, reason,
        description, typedName, hookName; private List<SendenAdmin.Webhook> hooks = Collections.emptyList();
    /**
     * hookDetail is the admin.detail map the loaded hooks belong to. nextHooks is a
     * System.nanoTime deadline for the next automatic reload, where 0 means reload on the next
     * frame.
     */
    private SendenAdmin.Webhook selectedHook; private Map<?, ?> hookDetail; private String hookChannel = ""; private long nextHooks;
    /**
     * An empty roomId means a new room is being created. type only matters when creating a
     * channel, because the type control is shown only then.
     */
    private SendenAdmin admin; private String server = "", roomId = "", parent = "", roleId = "", memberId = "",
        type = "TEXT"; private final TextBuffer emojiName; private List<SendenEmoji.Entry> emojis = Collections.emptyList();
    /**
     * emojiLimit of -1 means the emoji list has not arrived yet. zoom, cropX and cropY are the
     * crop settings passed both to upload.crop and to the upload request.
     */
    private SendenEmojiUpload upload; private BufferedImage crop; private String emojiId = ""; private int emojiLimit = -1, zoom, cropX, cropY;
    /**
     * permissions holds the role being edited. allow and deny hold the override being edited, and
     * the two originals keep the loaded values so unchanged edits can be detected.
     */
    private long emojiRefresh; private boolean category; private BigInteger permissions, allow, deny, originalAllow, originalDeny;
    /**
     * original and originalRole are the maps the editors were loaded from. Rooms and roles compare
     * them with equals, while server details compare original by identity with admin.detail.
     */
    private Map<?, ?> original = Collections.emptyMap(), originalRole = Collections.emptyMap();
    /**
     * generation increases on every navigation, every confirmation prompt, every cancel and every
     * webhook load. Captured copies of it make later callbacks do nothing once it has moved on.
     */
    private Page page = Page.HOME; private long generation; private String confirmLabel;
    /**
     * confirmed is the pending action while a prompt is shown. confirmationDetail and
     * confirmationMember are the snapshots the prompt was opened against, so draw can drop it when
     * they change.
     */
    private Runnable confirmed; private Map<?, ?> confirmationDetail, confirmationMember; private final List<Map<?, ?>> bans = new ArrayList<>();
    /**
     * Invites are keyed by id in arrival order, so repeated pages skip duplicates and a revoke
     * removes by id.
     */
    private final Map<String, SendenAdmin.Invite> invites = new LinkedHashMap<>(); private boolean invitesRequested;
    private String inviteCursor = ""; private String banCursor = ""; private long nextBans;
    /**
     * seenRoster is the roster revision at the last ban load. orderSnapshot is the detail map that
     * the cached moveUp and moveDown requests were built against.
     */
    private long seenRoster; private int scroll, maxScroll; private Map<?, ?> orderSnapshot;
    private SendenAdmin.Request moveUp, moveDown;

    /**
     * The buffer capacities bound the input. color takes 7 characters, exactly "#RRGGBB".
     * emojiName takes 10, the upper limit of the emoji name pattern.
     */
    SendenAdminPanel(SendenPanel panel, SendenInbox inbox, TextClipboard clipboard) {
        this.panel = panel; this.inbox = inbox; name = new TextBuffer("", 100, false, clipboard);
        color = new TextBuffer("", 7, false, clipboard); description = new TextBuffer("", 1024, false, clipboard, true);
        typedName = new TextBuffer("", 100, false, clipboard); hookName = new TextBuffer("", 80, false, clipboard);
        emojiName = new TextBuffer("", 10, false, clipboard);
        reason = new TextBuffer("", 512, false, clipboard); }
    /**
     * open adopts the inbox's current admin and server. draw renders nothing below the header
     * unless server still equals inbox.serverId.
     */
    void open() { admin = inbox.admin; server = inbox.serverId; go(Page.HOME); }
    /**
     * Going HOME first increments generation, so responses still in flight for this panel are
     * ignored. It also clears the edit snapshots and the ban list.
     */
    void close() { go(Page.HOME); server = ""; original = originalRole = Collections.emptyMap(); bans.clear(); }
    /**
     * Every navigation increments generation, cancels any confirmation, and resets page caches.
     * upload survives only on EMOJI, and hooks survive moving between HOOKS and HOOK. Invites and
     * the move-request cache are always cleared, and the emoji list is reset only when entering
     * EMOJIS.
     */
    private void go(Page next) {
        generation += 1L; confirmed = null; confirmationDetail = null; page = next;
        if (next != Page.EMOJI) { upload = null; crop = null; } if (next == Page.EMOJIS) { emojis = Collections.emptyList();
            emojiLimit = -1; emojiRefresh = 0L; } invites.clear(); invitesRequested = false; inviteCursor = ""; orderSnapshot = null;
        if (next != Page.HOOK && next != Page.HOOKS) { hooks = Collections.emptyList(); selectedHook = null; hookDetail = null; }
        if (next == Page.HOOKS) { nextHooks = 0L; hookName.reset(""); }
        maxScroll = 0; scroll = 0; panel.clearFieldFocus(); inbox.status = "";
        if (next == Page.BANS) { bans.clear(); banCursor = ""; nextBans = 0L; } }
    /**
     * An open confirmation is cancelled without leaving the page. Incrementing generation voids
     * the guarded Confirm button captured on the last frame.
     */
    void back() { if (confirmed != null) { generation += 1L; confirmed = null;
            confirmationDetail = null; panel.clearFieldFocus(); return; }
        switch (page) { case HOME -> panel.adminBack(); case EMOJI -> go(Page.EMOJIS); case HOOK -> go(Page.HOOKS); case HOOKS -> go(Page.HOOK_CHANNELS);
            case ROOM -> go(Page.ROOMS); case PARENTS, OVERRIDES -> go(Page.ROOM); case OVERRIDE -> go(Page.OVERRIDES);
            case ROLE -> go(Page.ROLES); case MEMBER -> go(Page.MEMBERS); default -> go(Page.HOME); } }
    /**
     * scroll counts the rows hidden above the view, and a positive direction moves toward the top.
     * With maxScroll 5 and scroll 0, direction -1 gives 1, and the result is clamped to
     * 0..maxScroll.
     */
    void scroll(int direction) { scroll = Math.min(maxScroll, Math.max(0, scroll - direction)); }
    /**
     * The response is ignored except as a signal. The panel moves to next only if no navigation or
     * prompt happened since the request was sent.
     */
    private void submit(java.util.function.Supplier<SendenAdmin.Request> request, Page next) {
        long visit = generation; admin.send(request, ignored -> { if (visit == generation) go(next); }); }
    /**
     * Incrementing generation makes every button captured before the prompt inert. The member
     * snapshot is taken only on the MEMBER page, and reason and typedName are cleared so each
     * prompt starts blank.
     */
    private void confirm(String label, Runnable action) { generation += 1L; confirmed = action; confirmLabel = label;
        confirmationDetail = admin.detail; confirmationMember = page == Page.MEMBER ? admin.members.get(memberId) : null;
        reason.reset(""); typedName.reset(""); scroll = 0; panel.clearFieldFocus(); }
    /**
     * Captures the detail map, generation and roster revision when the row is drawn. At click time
     * the action runs only if none of these changed, the server is still the inbox's, and admin is
     * idle. On the MEMBER page any roster change also blocks it. Because rows are rebuilt every
     * frame, this catches changes made between the draw and the click.
     */
    private Runnable guarded(Runnable action) { Map<?, ?> stamp = admin.detail; long visit = generation;
        long roster = inbox.rosterRevision; return () -> {
            if (page == Page.MEMBER && roster != inbox.rosterRevision) return;
            if (visit == generation && stamp == admin.detail && server.equals(inbox.serverId) && !admin.busy()) action.run(); }; }
    /**
     * Rows lays out fixed 34 px lines, with at least one visible. index counts every requested
     * row, hidden ones included, so draw can compute maxScroll from it. For example, a height of
     * 200 gives count 5.
     */
    private final class Rows { final UiFrame frame; final float x, y, width; final int count; int index;
        Rows(UiFrame frame, float x, float y, float width, float height) { this.frame = frame;
            this.x = x; this.y = y; this.width = width; count = Math.max(1, (int) (height / 34f)); }
        /**
         * Returns the y position of row index minus scroll, or -1 when that row is off screen.
         * With scroll 2, index 2 maps to the top line, while index 1 and index 2+count return -1.
         */
        float next() { int line = index++ - scroll; return line < 0 || line >= count ? -1f : y + line * 34f; }
        void action(String label, Runnable action) { float at = next(); if (at >= 0f) panel.button(frame, x, at, width,
            frame.ellipsis(UiFont.LABEL, clean(label), width - 18f), guarded(action), false); }
        void text(String label) { float at = next(); if (at >= 0f) frame.text(UiFont.LABEL,
            frame.ellipsis(UiFont.LABEL, clean(label), width), x + 3f, at + 6f, 0xFFAAAAAA); }
        void field(TextBuffer buffer, String placeholder) { float at = next(); if (at >= 0f)
            panel.field(frame, buffer, placeholder, x, at, width, false); }
        /**
         * Each button is capped at 92 px for two choices or 72 px otherwise, and all buttons
         * together at 54% of the row width, right-aligned. For width 300 with 3 choices, bw is
         * min(72, 54) = 54, so the buttons start at x + 138. A null change prints only the
         * selected label as read-only text.
         */
        void choices(String label, String[] choices, int selected, java.util.function.IntConsumer change) {
            float at = next(); if (at < 0f) return;
            float bw = Math.min(choices.length == 2 ? 92f : 72f, width * 0.54f / choices.length);
            float start = x + width - bw * choices.length;
            frame.text(UiFont.LABEL, frame.ellipsis(UiFont.LABEL, label, start - x - 8f), x + 3f, at + 6f, 0xFFFFFFFF);
            for (int i = 0; i < choices.length; i++) { final int choice = i;
                if (change == null) { if (i == selected) frame.text(UiFont.CAPTION, choices[i],
                    start + i * bw, at + 6f, 0xFFAAAAAA);
                } else panel.button(frame, start + i * bw, at, bw - 2f, choices[i],
                    guarded(() -> change.accept(choice)), i == selected); } }
        /**
         * The value button is at most 100 px or 40% of the width. A null change shows the value as
         * plain text instead.
         */
        void adjust(String label, String value, Runnable change) { float at = next(); if (at < 0f) return;
            float bw = Math.min(100f, width * 0.4f);
            frame.text(UiFont.LABEL, frame.ellipsis(UiFont.LABEL, label, width - bw - 8f), x + 3f, at + 6f, 0xFFFFFFFF);
            if (change == null) frame.text(UiFont.LABEL, value, x + width - bw, at + 6f, 0xFFAAAAAA);
            else panel.button(frame, x + width - bw, at, bw, value, guarded(change), true); } }
    /**
     * Line breaks are flattened to spaces so labels stay on one drawn line.
     */
    private static String clean(String value) { return SendenInbox.displayText(value).replace('\n', ' ').replace('\r', ' '); }
    /**
     * The header and the Back/Cancel button are drawn before the server check, so the user can
     * always leave even while the data is mismatched.
     */
    void draw(UiFrame frame, float x, float y, float w, float h) {
        String title = confirmed != null ? "Confirm action"
                : page == Page.ROOM && category ? "Category settings" : page.title;
        frame.text(UiFont.TITLE, frame.ellipsis(UiFont.TITLE, title, w - 76f), x, y + 4f, 0xFFFFFFFF);
        panel.button(frame, x + w - 66f, y, 66f, confirmed == null ? "Back" : "Cancel", this::back, false);
        Rows rows = new Rows(frame, x, y + 42f, w, h - 78f);
        if (!server.equals(inbox.serverId) || admin == null) return;
        // A prompt opened against an older detail map, or an older member entry on the MEMBER
        // page, is discarded rather than confirmed against changed data.
        if (confirmed != null && (confirmationDetail != admin.detail
                || page == Page.MEMBER && confirmationMember != admin.members.get(memberId))) {
            confirmed = null; panel.clearFieldFocus(); }
        if (admin.detail.isEmpty()) rows.text("Waiting for server details\u2026");
        else if (confirmed != null) { rows.text(confirmLabel + "?");
            // The delete button appears only while the typed text exactly equals the server name
            // in the live detail map.
            if (page == Page.DETAILS) { rows.text("All channels and messages will be permanently deleted.");
                rows.field(typedName, "Type the exact server name");
                if (SendenInbox.string(admin.detail, "name").equals(typedName.value()))
                    rows.action("Delete server", confirmed); }
            else { if (confirmLabel.startsWith("Ban ")) rows.field(reason, "Reason (optional)"); rows.action("Confirm", confirmed); } }
        else render(rows);
        // maxScroll is derived after rendering. With 12 rows and a count of 8 it is 4, and scroll
        // is pulled back if the content shrank.
        maxScroll = Math.max(0, rows.index - rows.count); scroll = Math.min(scroll, maxScroll);
        // A non-empty inbox status takes precedence. Otherwise, with scroll 4, count 8 and 12
        // rows, the caption reads "5–12 of 12".
        String status = inbox.status; if (status.isEmpty() && maxScroll > 0) status = "Scroll for more  \u00b7  "
                + (scroll + 1) + "\u2013" + Math.min(rows.index, scroll + rows.count) + " of " + rows.index;
        frame.text(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, clean(status), w), x, y + h - 20f, 0xFFAAAAAA); }
    /**
     * Permissions are rechecked every frame, so losing one hides the controls immediately.
     * admin.can takes the same bit indices used with SendenAdmin.LABELS.
     */
    private void render(Rows rows) {
        switch (page) {
            case HOME -> { rows.text(SendenInbox.label(admin.detail));
                if (admin.can(1)) rows.action("Server details", this::editDetails);
                if (admin.managesInvites()) rows.action("Invites", () -> go(Page.INVITES));
                if (admin.can(4)) rows.action("Webhooks", () -> go(Page.HOOK_CHANNELS));
                if (admin.can(2)) rows.action("Channels and categories", () -> go(Page.ROOMS));
                if (admin.can(3)) rows.action("Roles", () -> go(Page.ROLES));
                if (admin.can(3) || admin.can(6) || admin.can(7))
                    rows.action("Members", () -> go(Page.MEMBERS));
                if (admin.can(7)) rows.action("Bans", () -> go(Page.BANS));
                if (admin.managesEmoji()) rows.action("Server emojis", () -> go(Page.EMOJIS)); }
            case DETAILS -> { if (admin.can(1)) details(rows); else rows.text("Server Management permission required."); }
            // When the permission is lost the cached webhooks are dropped, so nothing stale is
            // shown if it returns.
            case HOOK_CHANNELS, HOOKS, HOOK -> { if (admin.can(4)) webhooks(rows);
                else { hooks = Collections.emptyList(); selectedHook = null; hookDetail = null;
                    rows.text("Manage Webhooks permission required."); } }
            case ROOMS, ROOM, PARENTS, OVERRIDES, OVERRIDE -> { if (admin.can(2)) rooms(rows); else rows.text("Channel management permission required."); }
            case ROLES, ROLE -> { if (admin.can(3)) roles(rows); else rows.text("Role management permission required."); }
            case MEMBERS, MEMBER -> { if (admin.can(3) || admin.can(7)
                || admin.can(6)) members(rows);
                else rows.text("Member management permission required."); }
            // The request flag is reset so the invite list reloads from the first page if the
            // permission returns.
            case INVITES -> { if (admin.managesInvites()) inviteList(rows); else { invites.clear();
                invitesRequested = false; inviteCursor = ""; rows.text("Server Management permission required."); } }
            case EMOJIS, EMOJI -> { if (admin.managesEmoji()) emojiPage(rows); else rows.text("Manage Emojis permission required."); }
            case BANS -> { if (admin.can(7)) banList(rows); else rows.text("Ban Members permission required."); } } }
    /**
     * True only while the server details editor is shown without a prompt and the given buffer is
     * the description field.
     */
    boolean editingDescription(TextBuffer field) { return page == Page.DETAILS && confirmed == null && field == description; }
    /**
     * Snapshots the current detail map as original and loads the buffers from it before
     * navigating.
     */
    private void editDetails() { original = admin.detail; name.reset(SendenInbox.string(original, "name"));
        description.reset(SendenInbox.string(original, "description")); go(Page.DETAILS); }
    /**
     * A replaced detail map reloads the buffers, discarding unsaved edits. The status is set after
     * editDetails because go clears it.
     */
    private void details(Rows rows) { if (original != admin.detail) { editDetails(); inbox.status = "Server details refreshed."; }
        rows.text("Name"); rows.field(name, "Server name"); rows.text("Description");
        rows.field(description, "Server description"); String title = SendenAdmin.trimmed(name.value()),
            about = SendenAdmin.trimmed(description.value());
        // Saving requires a trimmed name of at least 2 characters that differs in either name or
        // description, although the raw buffer values are what get sent.
        if (title.length() >= 2 && (!title.equals(SendenInbox.string(original, "name"))
                || !about.equals(SendenInbox.string(original, "description"))))
            rows.action("Save changes", () -> submit(() -> admin.settings(name.value(), description.value()), Page.HOME));
        // The icon row is drawn by hand with a 26 px icon and a caption, and it still consumes one
        // row index.
        float iconRow = rows.next(); if (iconRow >= 0f) { panel.roomIcon(rows.frame, SendenInbox.string(original, "iconHash"),
            rows.x, iconRow, 26f); rows.frame.text(UiFont.LABEL, "Server icon", rows.x + 36f, iconRow + 6f, 0xFFAAAAAA); }
        // The chooser answers later, so the callback rechecks generation, the detail snapshot and
        // the server before submitting. The second callback reports a rejected file through
        // guarded.
        rows.action("Upload icon", () -> { long visit = generation; Map<?, ?> snapshot = admin.detail;
            panel.chooseIcon(file -> { if (visit == generation && admin.detail == snapshot && server.equals(inbox.serverId))
                submit(() -> admin.icon(file), Page.DETAILS); }, guarded(() -> inbox.status = "Choose one image up to 10 MB.")); });
        if (!SendenInbox.string(original, "iconHash").isEmpty())
            rows.action("Remove icon", () -> submit(() -> admin.icon(null), Page.DETAILS));
        // Only the owner sees this. The confirmed action passes the typed name and the snapshot
        // the prompt was opened against.
        if (admin.owner()) rows.action("Delete server", () -> confirm("Delete " + SendenInbox.string(original, "name"),
                () -> admin.confirmDeleteServer(typedName.value(), confirmationDetail))); }
    private void emojiPage(Rows rows) {
        if (page == Page.EMOJIS) {
            // While idle, the list is polled every 15 s. The deadline is set before sending so
            // later frames do not resend while the request is pending.
            if (!admin.busy() && System.nanoTime() >= emojiRefresh) { long visit = generation;
                emojiRefresh = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(15L);
                admin.send(admin::emojiList, response -> { if (visit != generation) return; Map<?, ?> list = SendenInbox.object(response);
                    // A response arriving after navigation is dropped. A missing limit falls back
                    // to 25.
                    emojis = SendenInbox.emojiEntries(list.get("emojis")); emojiLimit = list.get("limit") instanceof Number number ? number.intValue() : 25; }); }
            if (emojiLimit < 0) { rows.text("Loading server emojis\u2026"); return; }
            // Add emoji is offered only while fewer emojis exist than the limit.
            rows.text(emojis.size() + "/" + emojiLimit + " slots used"); if (emojis.size() < emojiLimit)
                rows.action("Add emoji", this::chooseEmojiFile);
            // Hidden rows still advance index through rows.next, which keeps the scroll totals
            // correct.
            for (SendenEmoji.Entry entry : emojis) { float at = rows.next(); if (at < 0f) continue;
                // The emoji id is the part of entry.value between its first two characters and its
                // last one.
                String id = entry.value.substring(2, entry.value.length() - 1);
                panel.thumbnail(rows.frame, id, false, rows.x, at, 25f, 25f);
                panel.button(rows.frame, rows.x + 32f, at, rows.width - 32f, ":" + entry.name + ":",
                        guarded(() -> { emojiId = id; emojiName.reset(entry.name); go(Page.EMOJI); }), false); } }
        else { rows.field(emojiName, "Emoji name"); String name = emojiName.value().trim();
            boolean valid = name.matches("[a-z0-9_]{2,10}");
            if (!valid) rows.text("Use 2\u201310 lowercase letters, numbers or underscores.");
            // A null upload means an existing emoji is being edited, so only rename and delete are
            // offered.
            if (upload == null) { if (valid) rows.action("Rename emoji",
                    () -> submit(() -> admin.editEmoji(emojiId, name), Page.EMOJIS));
                rows.action("Delete emoji", () -> confirm("Delete :" + name + ":",
                        () -> submit(() -> admin.editEmoji(emojiId, null), Page.EMOJIS))); }
            else { float at = rows.next(); if (at >= 0f) { BufferedImage preview = upload.animated
                        ? upload.preview.frame(System.currentTimeMillis()) : crop;
                    float factor = 30f / Math.max(preview.getWidth(), preview.getHeight());
                    rows.frame.canvas.thumbnail(preview, rows.x, at,
                            preview.getWidth() * factor, preview.getHeight() * factor); } if (!upload.animated) {
                    // Zoom cycles 1 through 8, and 8 % 8 + 1 wraps back to 1. The crop is
                    // recomputed after every change.
                    rows.adjust("Zoom", zoom + "\u00d7", () -> { zoom = zoom % 8 + 1;
                        crop = upload.crop(zoom, cropX, cropY); });
                    // Positions step by 10 through 0 to 100 and wrap, since (100 + 10) % 110 is 0.
                    // They start at 50 from chooseEmojiFile.
                    rows.adjust("Horizontal position", cropX + "%", () -> { cropX = (cropX + 10) % 110;
                        crop = upload.crop(zoom, cropX, cropY); });
                    rows.adjust("Vertical position", cropY + "%", () -> { cropY = (cropY + 10) % 110;
                        crop = upload.crop(zoom, cropX, cropY); }); }
                if (valid) rows.action("Upload emoji", () -> submit(
                        () -> admin.uploadEmoji(upload, name, zoom, cropX, cropY), Page.EMOJIS)); } } }
    /**
     * Works in two asynchronous stages: the file chooser, then a background read through
     * inbox.run. Each stage rechecks generation, the server and the emoji permission. go(EMOJI)
     * keeps the upload, because go only drops it when leaving for another page.
     */
    private void chooseEmojiFile() { long visit = generation;
        panel.chooseIcon(file -> { if (visit != generation || !server.equals(inbox.serverId) || !admin.managesEmoji()) return;
            inbox.run("Emoji preview", () -> SendenEmojiUpload.read(file), image -> {
                if (visit != generation || !server.equals(inbox.serverId) || !admin.managesEmoji()) return;
                upload = image; zoom = 1; cropX = cropY = 50;
                crop = image.animated ? null : image.crop(zoom, cropX, cropY);
                emojiName.reset(image.suggestedName); go(Page.EMOJI); }); },
                guarded(() -> inbox.status = "Choose a PNG, JPEG, GIF or WebP image up to 16 MB.")); }
    /**
     * Skips the load while admin is busy or the channel is not a valid webhook channel, and
     * schedules the next automatic reload in 30 s. A response is kept only if generation and the
     * detail map are unchanged. Incrementing generation afterwards voids buttons drawn from the
     * old list.
     */
    private void loadHooks() { if (admin.busy() || !admin.webhookChannel(hookChannel)) return;
        long visit = generation; Map<?, ?> detail = admin.detail;
        nextHooks = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(30L);
        admin.send(() -> admin.webhooks(hookChannel), response -> { if (visit != generation || detail != admin.detail)
            return; List<SendenAdmin.Webhook> list = new ArrayList<>(); for (Object value : (List<?>) response)
                list.add((SendenAdmin.Webhook) value); hooks = list; hookDetail = detail; generation += 1L; }); }
    /**
     * The channel picker lists every channel with an id that is not of type VOICE.
     */
    private void webhooks(Rows rows) { if (page == Page.HOOK_CHANNELS) {
            for (Map<?, ?> row : admin.ordered("channels")) { String id = SendenInbox.string(row, "id");
                if (!id.isEmpty() && !"VOICE".equals(row.get("type")))
                    rows.action("# " + SendenInbox.label(row), () -> { hookChannel = id; go(Page.HOOKS); }); }
            return; } if (!admin.webhookChannel(hookChannel)) { rows.text("Channel unavailable."); return; }
        // When the detail map changes, the hooks are dropped and HOOK falls back to HOOKS. A
        // reload is forced immediately if a load had already completed for the old map.
        if (hookDetail != admin.detail) { hooks = Collections.emptyList(); selectedHook = null;
            if (page == Page.HOOK) go(Page.HOOKS); if (hookDetail != null) nextHooks = 0L; hookDetail = null; }
        // Comparing by subtraction keeps the nanoTime deadline check correct across counter
        // wraparound. A zero deadline loads immediately.
        if (page == Page.HOOKS) { if (nextHooks == 0L || System.nanoTime() - nextHooks >= 0L) loadHooks();
            rows.text("# " + SendenInbox.label(find(admin.ordered("channels"), hookChannel)));
            rows.field(hookName, "Webhook name");
            if (!SendenAdmin.trimmed(hookName.value()).isEmpty())
                rows.action("Create webhook", () -> submit(() -> admin.createWebhook(hookChannel, hookName.value()), Page.HOOKS));
            rows.action("Refresh webhooks", this::loadHooks);
            for (SendenAdmin.Webhook hook : hooks) rows.action(hook.name, () -> { selectedHook = hook; go(Page.HOOK); });
            // The empty message appears only after a load has finished for the current detail map.
            if (hookDetail != null && hooks.isEmpty()) rows.text("No webhooks in this channel.");
        } else if (selectedHook != null) { rows.text(selectedHook.name);
            // An empty URL from copyWebhook leaves the clipboard untouched.
            if (selectedHook.canCopy()) rows.action("Copy webhook URL", () -> {
                String url = admin.copyWebhook(hookChannel, selectedHook); if (!url.isEmpty()) panel.copy(url); });
            rows.action("Delete webhook", () -> confirm("Delete " + selectedHook.name,
                () -> submit(() -> admin.deleteWebhook(hookChannel, selectedHook), Page.HOOKS))); } }
    /**
     * A linear search by id. An empty id or a miss returns an empty map, so callers test isEmpty
     * instead of null.
     */
    private static Map<?, ?> find(List<Map<?, ?>> list, String id) { if (id.isEmpty()) return Collections.emptyMap();
        for (Map<?, ?> row : list) if (id.equals(row.get("id"))) return row; return Collections.emptyMap(); }
    /**
     * An empty room map means creation: roomId becomes empty and the type defaults to TEXT.
     */
    private void editRoom(boolean isCategory, Map<?, ?> room) { category = isCategory; original = room;
        roomId = SendenInbox.string(room, "id"); name.reset(SendenInbox.string(room, "name"));
        parent = SendenInbox.string(room, "categoryId"); type = roomId.isEmpty() ? "TEXT" : SendenInbox.string(room, "type"); go(Page.ROOM); }
    /**
     * The ROOMS page lists channels with no category first, then each category followed by its own
     * channels.
     */
    private void rooms(Rows rows) {
        List<Map<?, ?>> categories = admin.ordered("categories"), channels = admin.ordered("channels");
        if (page == Page.ROOMS) { rows.action("Create channel", () -> editRoom(false, Collections.emptyMap()));
            rows.action("Create category", () -> editRoom(true, Collections.emptyMap()));
            channelRows(rows, channels, "");
            for (Map<?, ?> cat : categories) if (!SendenInbox.string(cat, "id").isEmpty()) {
                rows.action("Category · " + SendenInbox.label(cat), () -> editRoom(true, cat));
                channelRows(rows, channels, SendenInbox.string(cat, "id")); }
            return; }
        // Sub-pages look up the live item. If its map no longer equals the snapshot, the editor
        // reloads and unsaved edits are discarded.
        Map<?, ?> room = find(category ? categories : channels, roomId);
        if (!roomId.isEmpty() && room.isEmpty()) { rows.text("This item was removed."); return; }
        if (!original.equals(room)) { boolean overridePage = page == Page.OVERRIDES || page == Page.OVERRIDE; editRoom(category, room);
            if (overridePage) go(Page.OVERRIDES); else inbox.status = "Settings changed. Showing the current values."; return; }
        // Picking a category returns to ROOM without touching the name buffer, so a typed name
        // survives the detour.
        if (page == Page.PARENTS) { rows.action("No category", () -> { parent = ""; go(Page.ROOM); });
            for (Map<?, ?> cat : categories) { String id = SendenInbox.string(cat, "id");
                if (!id.isEmpty()) rows.action(SendenInbox.label(cat), () -> { parent = id; go(Page.ROOM); }); }
        } else if (page == Page.OVERRIDES || page == Page.OVERRIDE) overrides(rows, room);
        else { rows.field(name, category ? "Category name" : "Channel name");
            // The type toggles between TEXT and VOICE, and can only be changed while creating.
            if (!category) { if (roomId.isEmpty()) rows.adjust("Channel type", type,
                    () -> type = "TEXT".equals(type) ? "VOICE" : "TEXT");
                rows.action("Category · " + (parent.isEmpty() ? "None" : SendenInbox.label(find(categories, parent))), () -> go(Page.PARENTS)); }
            String value = name.value().trim();
            // Creating needs only a non-empty name. Saving an existing item needs a changed name
            // or parent.
            if (!value.isEmpty() && (roomId.isEmpty() || !value.equals(room.get("name"))
                    || !parent.equals(SendenInbox.string(room, "categoryId"))))
                rows.action(roomId.isEmpty() ? "Create" : "Save changes", () -> submit(() ->
                    roomId.isEmpty() ? admin.createRoom(category, value, type, parent)
                            : SendenAdmin.updateRoom(category, roomId, value, parent), Page.ROOMS));
            // Existing items also get overrides, reordering and a confirmed delete.
            if (!roomId.isEmpty()) { rows.action("Permission overrides", () -> go(Page.OVERRIDES));
                movement(rows, Page.ROOMS);
                rows.action(category ? "Delete category" : "Delete channel", () -> confirm("Delete " + SendenInbox.label(room),
                    () -> submit(() -> new SendenAdmin.Request("DELETE", SendenAdmin.roomPath(category, roomId), null), Page.ROOMS))); } } }
    /**
     * Lists channels whose categoryId matches group and that have an id. Voice channels get their
     * own prefix.
     */
    private void channelRows(Rows rows, List<Map<?, ?>> channels, String group) { for (Map<?, ?> channel : channels)
        if (group.equals(SendenInbox.string(channel, "categoryId")) && !SendenInbox.string(channel, "id").isEmpty())
            rows.action(("VOICE".equals(channel.get("type")) ? "Voice · " : "# ") + SendenInbox.label(channel),
                () -> editRoom(false, channel)); }
    /**
     * The move requests are built once per detail snapshot and cached. A null from build hides
     * that button, and next selects whether roles or rooms are reordered.
     */
    private void movement(Rows rows, Page next) { if (orderSnapshot != admin.detail) { moveUp = admin.build(() ->
            next == Page.ROLES ? admin.reorderRole(roleId, -1) : admin.reorderRoom(category, roomId, -1));
        moveDown = admin.build(() -> next == Page.ROLES ? admin.reorderRole(roleId, 1) : admin.reorderRoom(category, roomId, 1));
        orderSnapshot = admin.detail; }
        if (moveUp != null) rows.action("Move up", () -> submit(() -> moveUp, next));
        if (moveDown != null) rows.action("Move down", () -> submit(() -> moveDown, next)); }
    /**
     * The default role is listed first, followed by the other roles in order.
     */
    private void overrides(Rows rows, Map<?, ?> room) { List<Map<?, ?>> roles = admin.ordered("roles");
        if (page == Page.OVERRIDES) { rows.text(SendenInbox.label(room) + " · Choose a role");
            for (Map<?, ?> role : roles) if (Boolean.TRUE.equals(role.get("isDefault"))) overrideRole(rows, room, role);
            for (Map<?, ?> role : roles) if (!Boolean.TRUE.equals(role.get("isDefault"))) overrideRole(rows, room, role); return; }
        Map<?, ?> role = find(roles, roleId); if (role.isEmpty()) { rows.text("This role was removed."); return; }
        rows.text(SendenInbox.label(room) + " · " + roleName(role));
        // When nothing changed, the save entry is shown as plain text instead of a button.
        if (allow.equals(originalAllow) && deny.equals(originalDeny)) rows.text("Save overrides");
        else rows.action("Save overrides", () -> submit(() -> SendenAdmin.overrides(category, room, roleId, allow, deny), Page.OVERRIDES));
        // Bits 13 to 15 count as voice bits, 8 and 18 as shared, and all others as text-only.
        // Categories show every bit, voice channels hide text-only bits, and other channels hide
        // voice bits.
        for (int bit : SendenAdmin.OVERRIDE_BITS) { boolean voiceBit = bit >= 13 && bit <= 15,
                textOnly = !voiceBit && bit != 8 && bit != 18;
            if (!category && ("VOICE".equals(type) ? textOnly : voiceBit)) continue;
            // Allow takes precedence over deny, so a bit set in allow shows choice 2 even if deny
            // also has it.
            int selected = allow.testBit(bit) ? 2 : deny.testBit(bit) ? 0 : 1;
            rows.choices(bit == 8 ? "View Channel" : bit == 12 ? "Attach Media" : SendenAdmin.LABELS[bit], OVERRIDE_CHOICES, selected, choice -> {
                // Each choice sets at most one of allow and deny and clears the other. Inherit
                // clears both.
                allow = choice == 2 ? allow.setBit(bit) : allow.clearBit(bit);
                deny = choice == 0 ? deny.setBit(bit) : deny.clearBit(bit); }); } }
    private void overrideRole(Rows rows, Map<?, ?> room, Map<?, ?> role) {
        if (SendenInbox.string(role, "id").isEmpty()) return;
        // Choosing a role loads its existing overwrite from the room, or zero for both if there is
        // none, and copies the result into the originals used for change detection.
        rows.action(roleName(role), () -> { roleId = SendenInbox.string(role, "id"); allow = deny = BigInteger.ZERO; for (Map<?, ?> entry : SendenInbox.rows(room.get("overwrites"))) if (roleId.equals(entry.get("roleId"))) { allow = SendenAdmin.bits(entry.get("allow")); deny = SendenAdmin.bits(entry.get("deny")); } originalAllow = allow; originalDeny = deny; go(Page.OVERRIDE); }); }
    /**
     * The default role is always displayed as "everyone".
     */
    private static String roleName(Map<?, ?> role) { return Boolean.TRUE.equals(role.get("isDefault")) ? "everyone" : SendenInbox.label(role); }
    /**
     * Snapshots the role and loads its name, color and permission bits into the editor.
     */
    private void editRole(Map<?, ?> role) { originalRole = role; roleId = SendenInbox.string(role, "id");
        name.reset(SendenInbox.string(role, "name")); color.reset(SendenInbox.string(role, "color"));
        permissions = SendenAdmin.bits(role.get("permissions")); go(Page.ROLE); }
    /**
     * Roles the admin cannot edit appear as plain text rather than buttons.
     */
    private void roles(Rows rows) {
        List<Map<?, ?>> roles = admin.ordered("roles");
        if (page == Page.ROLES) { rows.action("Create role", () -> submit(() -> admin.role("POST", "", SendenAdmin.body(
            "name", "new role")), Page.ROLES)); for (Map<?, ?> role : roles) { if (SendenInbox.string(role, "id").isEmpty()) continue;
            if (admin.editRole(role)) rows.action(roleName(role), () -> editRole(role));
            else rows.text(roleName(role) + " · Higher role"); } return; }
        // A role that has changed remotely reloads the editor and discards unsaved edits.
        Map<?, ?> role = find(roles, roleId); if (!admin.editRole(role)) { rows.text("You cannot edit this role."); return; }
        if (!originalRole.equals(role)) { editRole(role); inbox.status = "Role changed. Showing the current values."; }
        boolean everyone = Boolean.TRUE.equals(role.get("isDefault")); rows.text(roleName(role));
        if (!everyone) { rows.field(name, "Role name"); rows.field(color, "Color (#RRGGBB)"); }
        String value = name.value().trim(), hex = color.value().trim();
        // changed holds the bits that differ. A stored 0b0101 and an edited 0b0110 give 0b0011.
        BigInteger changed = permissions.xor(SendenAdmin.bits(role.get("permissions")));
        boolean rename = !everyone && !value.equals(role.get("name")),
                changedBits = changed.signum() != 0,
                paint = !everyone && !hex.equals(SendenInbox.string(role, "color")),
                maySave = admin.can(0) || changed.andNot(
                        SendenAdmin.bits(SendenInbox.object(admin.detail.get("me")).get("permissions"))).signum() == 0;
        if ((everyone || !value.isEmpty()) && (rename || paint || changedBits) && maySave) {
            if (!hex.isEmpty() && !hex.matches("#[A-Fa-f0-9]{6}")) rows.text("Use #RRGGBB for the role color.");
            else { Map<String, Object> data = new LinkedHashMap<>(); if (rename) data.put("name", value);
                if (paint || changedBits) { data.put("permissions", permissions.toString());
                    if (!everyone) data.put("color", hex.isEmpty() ? null : hex); }
                rows.action("Save changes", () -> submit(() -> admin.role("PATCH", roleId, data), Page.ROLES)); } }
        if (!everyone) { movement(rows, Page.ROLES); rows.action("Delete role", () -> confirm("Delete " + roleName(role),
            () -> submit(() -> admin.role("DELETE", roleId, null), Page.ROLES))); }
        // Toggles are editable only for bits the admin holds, and the rest are shown read-only.
        for (int bit : SendenAdmin.ROLE_BITS) rows.choices(SendenAdmin.LABELS[bit], ROLE_CHOICES,
                permissions.testBit(bit) ? 1 : 0, admin.can(bit)
                        ? choice -> permissions = choice == 1 ? permissions.setBit(bit) : permissions.clearBit(bit) : null); }
    /**
     * Uses the nested user map when present and the map itself otherwise, so both members and bans
     * can be labelled.
     */
    private static String userName(Map<?, ?> member) { return SendenInbox.label(member.containsKey("user")
            ? SendenInbox.object(member.get("user")) : member); }
    /**
     * Members come from admin.members, and further pages are fetched by the inbox.
     */
    private void members(Rows rows) { if (page == Page.MEMBERS) { for (Map.Entry<String, Map<?, ?>> entry : admin.members.entrySet()) { String id = entry.getKey();
                if (id.isEmpty()) continue;
                rows.action(userName(entry.getValue()), () -> { memberId = id; go(Page.MEMBER); }); }
            if (inbox.moreAdminMembers()) rows.action("Load more members", inbox::moreMembers); return; }
        Map<?, ?> member = admin.members.get(memberId); if (member == null) { rows.text("Member unavailable."); return; }
        String user = userName(member); rows.text(user);
        if (admin.moderate(member, 6))
            rows.action("Kick member", () -> confirm("Kick " + user, () -> submit(() -> admin.kick(memberId), Page.MEMBERS)));
        if (admin.moderate(member, 7))
            rows.action("Ban member", () -> confirm("Ban " + user, () -> submit(() -> admin.ban(memberId, reason.value().trim()), Page.MEMBERS)));
        // Role rows appear only when roleIds is a list. remove is fixed at draw time. Removal asks
        // for confirmation, while assignment is sent at once.
        Object assigned = member.get("roleIds"); if (admin.can(3) && assigned instanceof List<?>)
            for (Map<?, ?> role : admin.ordered("roles")) { String id = SendenInbox.string(role, "id");
                boolean remove = ((List<?>) assigned).contains(id);
                if (!admin.changeMemberRole(member, role, remove)) continue;
                rows.adjust(roleName(role), remove ? "Remove" : "Assign", () -> {
                    java.util.function.Supplier<SendenAdmin.Request> change = () ->
                            admin.assignment(memberId, id, remove);
                    if (remove) confirm("Remove " + roleName(role) + " from " + user,
                            () -> submit(change, Page.MEMBER));
                    else submit(change, Page.MEMBER); }); } }
    /**
     * An empty cursor fetches the first page and replaces the list. Duplicates are skipped and the
     * total is capped at 4096. The next cursor is kept only if more remain, it is at most 1024
     * characters, it differs from the current one, and the cap is not reached; otherwise it is
     * empty, which stops paging.
     */
    private void loadInvites(String cursor) {
        if (admin.busy()) return; long visit = generation; invitesRequested = true;
        admin.send(() -> admin.invites(cursor), response -> {
            if (generation != visit || !admin.managesInvites()) return; Map<?, ?> result = SendenInbox.object(response);
            if (cursor.isEmpty()) invites.clear(); Object items = result.get("invites");
            if (items instanceof List<?>) for (Object item : (List<?>) items) { Map<?, ?> row = SendenInbox.object(item);
                String id = SendenInbox.string(row, "id");
                if (invites.size() >= 4096) break;
                if (SendenAdmin.Invite.validId(id) && !invites.containsKey(id))
                    invites.put(id, new SendenAdmin.Invite(row)); }
            String next = SendenInbox.string(result, "nextCursor");
            inviteCursor = Boolean.TRUE.equals(result.get("hasMore")) && next.length() <= 1024
                    && !next.equals(cursor) && invites.size() < 4096 ? next : ""; }); }
    private void inviteList(Rows rows) {
        // The first draw triggers the load. Retry appears when the admin is idle with a status
        // message, and resumes from the saved cursor.
        if (!invitesRequested) loadInvites("");
        if (!admin.busy() && !inbox.status.isEmpty()) rows.action("Retry", () -> loadInvites(inviteCursor));
        if (invites.isEmpty() && !admin.busy() && inbox.status.isEmpty()) rows.text("No invites yet.");
        for (SendenAdmin.Invite invite : invites.values()) { float info = rows.next();
            // The displayed id is an "s" followed by at most the first 12 id characters and an
            // ellipsis.
            if (info >= 0f) { String id = "s" + invite.id.substring(0, Math.min(12, invite.id.length())) + "\u2026";
                rows.frame.text(UiFont.LABEL, id, rows.x + 3f, info, 0xFFFFFFFF);
                String meta = clean(invite.usage + " · " + invite.expires(Instant.now()));
                rows.frame.text(UiFont.CAPTION, rows.frame.ellipsis(UiFont.CAPTION, meta, rows.width - 6f),
                        rows.x + 3f, info + 16f, 0xFFAAAAAA); }
            // Each invite takes two rows, one for information and one for its action buttons, each
            // button up to 104 px wide.
            float actions = rows.next(); if (actions < 0f) continue; float width = Math.min(104f, (rows.width - 6f) / 2f);
            if (!invite.url.isEmpty()) panel.button(rows.frame, rows.x, actions, width, "Copy link",
                    guarded(() -> panel.copy(invite.url)), false);
            // A revoked invite is removed locally only if no navigation happened in the meantime.
            panel.button(rows.frame, rows.x + width + 6f, actions, width, "Revoke invite", guarded(() -> { long visit = generation;
                admin.revokeInvite(invite.id, () -> { if (generation == visit) invites.remove(invite.id); }); }), false); }
        if (!inviteCursor.isEmpty()) rows.action("Load more", () -> loadInvites(inviteCursor)); }
    /**
     * Records the roster revision and schedules the next automatic reload in 30 s. A first-page
     * load replaces the list. Each incoming ban replaces any earlier entry with the same member
     * id, moving it to the end.
     */
    private void loadBans(boolean more) { if (admin.busy()) return; long visit = generation; seenRoster = inbox.rosterRevision;
        nextBans = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(30L);
        admin.send(() -> admin.bans(more ? banCursor : ""), response -> {
            if (generation != visit) return; Map<?, ?> result = SendenInbox.object(response);
            if (!more) bans.clear(); for (Map<?, ?> ban : SendenInbox.rows(result.get("bans"))) {
                bans.removeIf(previous -> SendenAdmin.memberId(previous).equals(SendenAdmin.memberId(ban)));
                bans.add(ban);
            }
            banCursor = Boolean.TRUE.equals(result.get("hasMore")) ? SendenInbox.string(result, "nextCursor") : ""; }); }
    /**
     * Reloads when the roster has changed, when bans were never loaded, or when the deadline has
     * passed while the list is scrolled to the top, so pages appended further down are not
     * replaced mid-scroll.
     */
    private void banList(Rows rows) { if (seenRoster != inbox.rosterRevision || nextBans == 0L
                || System.nanoTime() - nextBans >= 0L && scroll == 0) loadBans(false);
        rows.action("Refresh bans", () -> loadBans(false));
        if (bans.isEmpty() && !admin.busy() && inbox.status.isEmpty()) rows.text("No banned users.");
        // Each ban uses one to three rows: the user and reason, who banned them if known, and an
        // unban button when it has an id.
        for (Map<?, ?> ban : bans) { String user = userName(ban), why = SendenInbox.string(ban, "reason");
            rows.text(user + (why.isEmpty() ? "" : " · " + why));
            String by = userName(SendenInbox.object(ban.get("bannedBy"))); if (!by.isEmpty()) rows.text("Banned by " + by);
            String id = SendenAdmin.memberId(ban); if (!id.isEmpty()) rows.action("Unban " + user,
                () -> confirm("Unban " + user, () -> submit(() -> admin.unban(id), Page.BANS))); }
        if (!banCursor.isEmpty()) rows.action("Load more bans", () -> loadBans(true)); }
}
