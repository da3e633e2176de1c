/*
 * Holds the state of the chat workspace: a draft for each conversation, the side tool that is
 * open, scroll positions, and the community voting and support forms. Opening a room goes through
 * open, then syncDraft, then closeTool, which swaps in that room's draft and resets the per-room
 * view state. Every switch of tool increments optionRequest. Asynchronous callbacks capture that
 * counter and discard their result once it has moved, so a late reply for an old tool never
 * overwrites the current one. Community loads and submits also set serviceRequest so the drawing
 * code can show loading and ignore repeated submits.
 */
package neutron.core.features.senden;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import neutron.core.net.senden.SendenDiscordImport;
import neutron.core.net.senden.SendenSearchStore;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.spi.port.TextClipboard;

/** Native Senden workspace. */
public final class SendenPanel {

    /**
     * Selects what the sidebar lists; showChannels and enterInvite switch it to SERVERS.
     */
    private enum Tab {
        DIRECT,
        SERVERS
    }

    /**
     * The side tool currently shown; NONE means no tool is open, and closeTool then hands focus
     * back to the composer.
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
    /** Preserve uncommitted drafts and file picks independently for every conversation. */
    private static final class Draft {
        final TextBuffer text;
        /**
         * Picked attachments; when syncDraft evicts a draft, each of its paths is released through
         * fileInput.
         */
        final List<Path> files = new ArrayList<>();
        /**
         * A non-null replyId alone is enough for syncDraft to keep the draft; editId is not
         * checked, so a draft holding only an edit id is dropped on room switch.
         */
        String replyId;
        String editId;
        int previewPage;

        /**
         * The second argument is the same one newCommunityForm passes as a per-field limit, here
         * 4000.
         */
        Draft(TextClipboard clipboard) {
            text = new TextBuffer("", 4000, false, clipboard, true);
        }
    }
    /**
     * Saved drafts keyed by room path. syncDraft removes a room's entry when it becomes active and
     * re-inserts it when left, so the insertion order runs from least to most recently left, and
     * the first key is the one evicted.
     */
    private final Map<String, Draft> drafts = new LinkedHashMap<>();
    /**
     * Draft of the active room; it is never also stored in drafts while active.
     */
    private Draft composition;
    /**
     * Room path that composition belongs to, or empty when no target is open.
     */
    private String draftRoom = "";
    private final SendenInbox inbox;
    private final SendenAdminPanel adminPanel;
    private final SendenAccountPanel account;
    private final TextClipboard clipboard;
    private final TextBuffer query;
    private final TextBuffer draftPath;
    private final TextBuffer backupPass, key;
    /**
     * Buffer that receives typing; null when the open tool handles its own input, such as CALL,
     * PROFILE, PROFILE_EDIT, SERVER_ADMIN, DATA or IMPORT.
     */
    private TextBuffer focus;
    private Tab tab = Tab.DIRECT;
    private String channelListTitle;
    private String inviteInput = "";
    private String createdInvite = "";
    /**
     * Picker positions for a new invite, reset to 3 and 0 each time INVITE_CREATE opens.
     */
    private int expiryIndex, usesIndex;
    private Tool tool = Tool.NONE;
    private SendenFriendPicker friendPicker;
    private final TextBuffer friendUsername;
    /**
     * Id of the selected message; cleared on every room switch.
     */
    private String selected = "";
    private String revealedKey = "";
    private int sidebarScroll;
    private int historyScroll;
    private int toolScroll;
    /**
     * Fallback that lets selectedMessage find a pinned message not present in the loaded history.
     */
    private Map<?, ?> pinnedMessage;
    private String reactorsCursor = "";
    private String collection = "";
    private Map<?, ?> quoted = Collections.emptyMap();
    /**
     * Result list shared by tools such as GIF, PINS, COLLECTIONS and community lists; replaced
     * only by callbacks whose captured request still matches optionRequest.
     */
    private List<Map<?, ?>> options = Collections.emptyList();
    private int memberScroll;
    private int memberMax;
    /**
     * Generation counter; incremented on every tool change, close, option fetch, community detail
     * and new form, which invalidates all pending callbacks.
     */
    private int optionRequest;
    private String pickerQuery;
    private boolean searchSettings;
    private boolean communityPast;
    private boolean newCommunityForm;
    private boolean rewriteConsent;
    private String communityId = "";
    private String communityCursor = "";
    private int ticketCategory;
    private Map<?, ?> communityDetail = Collections.emptyMap();
    private List<String> communityLines = Collections.emptyList();
    /**
     * Width the community lines were wrapped for; -1 forces a rewrap on the next draw.
     */
    private float communityTextWidth = -1.0F;
    private final List<TextBuffer> communityFields = new ArrayList<>();
    /**
     * Size of the search index once measured; -1 while unknown or pending.
     */
    private long indexBytes = -1L;
    private List<SendenDiscordImport> importChats = Collections.emptyList();
    private SendenDiscordImport importChoice;
    private SendenInbox.Target importRoom;
    private boolean readingArchive;
    /**
     * Set by enterInvite while it waits for a joined server's channels, and cleared whenever a
     * room is opened.
     */
    private boolean narrowList;
    private String unreadAt = "";
    private int unreadCount;
    /**
     * Indexed by ticketCategory, which the category button cycles through.
     */
    private static final String[] TICKET_TYPES = {
            "QUESTION", "SUPPORT", "DATA_DELETION", "VOTE_DISPUTE", "OTHER"};
    /**
     * Parallel to PROPOSAL_LABELS and to the six limits newCommunityForm gives the voting fields.
     */
    private static final String[] PROPOSAL_FIELDS = {
            "title", "tldr", "description", "whatChanges", "positives", "negatives"};
    private static final String[] PROPOSAL_LABELS = {
            "Title", "Summary", "Description", "What changes", "Positive points", "Negative points"};
    private final SendenFileInput fileInput = new SendenFileInput();
    /**
     * Reset to -1 whenever a room opens.
     */
    private int historyFirst = -1;

    /**
     * One sidebar entry: a label, the action run when clicked, and whether it is drawn as
     * selected.
     */
    private static final class Row {
        final String label;
        final Runnable action;
        final String hash;
        Map<?, ?> person;
        int indent;
        String chevron;
        final boolean selected;

        Row(String label, Runnable action, boolean selected) {
            // Rows built this way carry a null hash.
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
     * Uses h as a bottom coordinate, so the list height is h minus y. A 48px header comes first,
     * then 40px rows. With y 100 and h 500, visible is 352 / 40, which truncates to 8. With 20
     * members, memberMax becomes 12 and memberScroll is clamped to 0..12.
     */
    private void drawMembers(UiFrame p, List<Map<?, ?>> members, float x, float y, float w,
                             float h) {
        p.canvas.rect(x, y, 1f, h - y, theme.border);
        p.text(UiFont.CAPTION, "Members", x + 12f, y + 12f, 0xFFAAAAAA);
        int visible = Math.max(0, (int) ((h - y - 48f) / 40f));
        memberMax = Math.max(0, members.size() - visible);
        memberScroll = clamp(memberScroll, 0, memberMax);
        for (int i = memberScroll; i < Math.min(members.size(), memberScroll + visible); i++) {
            Map<?, ?> m = members.get(i);
            String id = SendenInbox.string(m, "id");
            // Prefers the profile from the people cache and falls back to the member map when the
            // cache returns an empty one.
            Map<?, ?> current = inbox.people.profile(id);
            if (current.isEmpty()) current = m;
            String name = SendenInbox.label(current);
            float ty = y + 48f + (i - memberScroll) * 40;
            personTile(p, current, x + 12f, ty + 4f, 20f);
            p.textCenteredY(UiFont.LABEL, p.ellipsis(UiFont.LABEL, singleLine(name), w - 42f),
                    x + 40f, ty + 15f, 0xFFFFFFFF);
            // The click target is 32px tall inside each 40px row.
            hit(x + 2f, ty, w - 2f, 32f, () -> profile(id, "", ""));
        }
    }
    /**
     * Searches the loaded history first, then the pinned fallback. It returns an empty map when
     * nothing matches, so callers read empty strings instead of handling null.
     */
    private Map<?, ?> selectedMessage() {
        for (Map<?, ?> m : inbox.messages) if (selected.equals(SendenInbox.string(m, "id"))) return m;
        if (pinnedMessage != null && selected.equals(SendenInbox.string(pinnedMessage, "id")))
            return pinnedMessage;
        return Collections.emptyMap();
    }

    /**
     * Resets the sidebar scroll because the channel list replaces the previous listing.
     */
    private void showChannels(Map<?, ?> server) {
        tab = Tab.SERVERS;
        sidebarScroll = 0;
        channelListTitle = SendenInbox.label(server);
        inbox.openServer(SendenInbox.string(server, "id"));
    }
    private void open(SendenInbox.Target room) {
        narrowList = false;
        // The unread count is captured before inbox.open switches the target.
        unreadCount = inbox.unreadCount(room);
        unreadAt = "";
        inbox.open(room);
        // Must follow inbox.open because syncDraft reads inbox.target. closeTool comes afterwards
        // so its focus lands on the new room's composer, not the old one.
        syncDraft();
        closeTool();
        historyFirst = -1;
        memberScroll = 0;
        historyScroll = 0;
    }
    /** Swap in the draft of the current conversation, keeping unfinished drafts of others. */
    private void syncDraft() {
        // Rooms are keyed by scope path plus id; no target maps to the empty key.
        String target = inbox.target == null ? "" : inbox.target.scope.path(inbox.target.id);
        if (target.equals(draftRoom)) return;
        // The draftRoom check also protects the very first call, when composition is still null.
        // Only drafts with text, files or a reply are kept.
        if (!draftRoom.isEmpty() && (!composition.text.value().isEmpty()
                || !composition.files.isEmpty() || composition.replyId != null)) {
            drafts.put(draftRoom, composition);
            // On the 33rd saved draft, the least recently left room is removed and its picked
            // files are released.
            if (drafts.size() > 32) {
                SendenPanel.Draft retired = drafts.remove(drafts.keySet().iterator().next());
                for (Path file : retired.files) fileInput.release(file);
            }
        }
        draftRoom = target;
        // Removing the entry instead of reading it keeps the active draft out of the map until the
        // room is left again.
        composition = drafts.remove(target);
        if (composition == null) composition = new Draft(clipboard);
        selected = "";
        pinnedMessage = null;
        // An open tool keeps its own focus; the composer only takes focus when no tool is open.
        if (tool == Tool.NONE) focus = composition.text;
    }

    private void openTool(Tool next) {
        inbox.status = "";
        // The previous tool is torn down before tool is reassigned, because these checks read the
        // old value.
        if (tool == Tool.SERVER_ADMIN) adminPanel.close();
        if (tool == Tool.PROFILE_EDIT) account.close();
        // Cameras stay up when CALL is reopened and are hidden only when leaving it.
        if (tool == Tool.CALL && next != Tool.CALL) hideCameras();
        tool = next;
        if (next == Tool.SERVER_JOIN) inviteInput = "";
        if (next == Tool.INVITE_CREATE) {
            createdInvite = "";
            expiryIndex = 3;
            usesIndex = 0;
        }
        cancelSearch();
        searchSettings = false;
        // Invalidates every in-flight callback from the previous tool before any new request
        // captures the counter.
        optionRequest++;
        options = Collections.emptyList();
        toolScroll = 0;
        revealedKey = "";
        key.reset("");
        backupPass.reset("");
        query.reset("");
        draftPath.reset("");
        // KEY types into key, CALL and PROFILE take no focus, and every other tool starts in
        // query; later branches override this for specific tools.
        focus = next != Tool.CALL && next != Tool.PROFILE
                ? next == Tool.KEY ? key : query : null;
        if (next == Tool.PROFILE_EDIT) {
            account.open();
            focus = null;
        }
        if (next == Tool.SERVER_ADMIN) {
            adminPanel.open();
            focus = null;
        }
        importChoice = null;
        importChats = Collections.emptyList();
        readingArchive = false;
        if (next == Tool.DATA) {
            focus = null;
            inbox.exports.list();
            // Captured after the increment above, so the size is stored only if DATA is still the
            // tool that asked for it.
            int request = optionRequest;
            indexBytes = -1L;
            SendenSearchStore store = inbox.session().searchStore(inbox.self);
            inbox.run("Measure search index", store::sizeBytes,
                    bytes -> { if (optionRequest == request) indexBytes = bytes; });
        }
        if (next == Tool.IMPORT) {
            focus = null;
            importRoom = inbox.target;
        }
        if (next == Tool.VAULT) focus = backupPass;
        // ADD_MEMBERS builds the picker for the current room; CREATE passes no target.
        friendPicker = next == Tool.CREATE || next == Tool.ADD_MEMBERS
                ? new SendenFriendPicker(next == Tool.ADD_MEMBERS ? inbox.target : null, clipboard)
                : null;
        if (next == Tool.PEOPLE) friendUsername.reset("");
        if (friendPicker != null || next == Tool.PEOPLE || next == Tool.MENTION) inbox.people.refresh();
        if (next == Tool.PINS) {
            int seq = optionRequest;
            inbox.pins(v -> { if (seq == optionRequest) options = v; });
        }
        // Resolves the quoted reply in three steps: the embedded replyTo object, then the loaded
        // history, then an asynchronous read guarded by the request counter.
        if (next == Tool.MESSAGE) {
            Map<?, ?> m = selectedMessage();
            String id = SendenInbox.string(m, "replyToId");
            quoted = SendenInbox.object(m.get("replyTo"));
            if (!id.isEmpty() && quoted.isEmpty()) {
                for (Map<?, ?> loaded : inbox.messages)
                    if (id.equals(SendenInbox.string(loaded, "id"))) { quoted = loaded; break; }
                if (quoted.isEmpty()) {
                    int sequence = optionRequest;
                    inbox.readMessage(id, loaded -> {
                                if (sequence == optionRequest) quoted = loaded;
                            });
                }
            }
        }
        if (next == Tool.COLLECTIONS || next == Tool.SAVED_GIFS) {
            int seq = optionRequest;
            Consumer<List<Map<?, ?>>> done = v -> {
                if (seq == optionRequest) options = v;
            };
            if (next == Tool.COLLECTIONS) inbox.gifCollections(done);
            else inbox.savedGifs(collection, done);
        }
        if (next == Tool.REACTORS) {
            reactorsCursor = "";
            loadReactors();
        }
        if (next == Tool.GIF) fetchOptions();
        if (next == Tool.EMOJI || next == Tool.REACTION) {
            pickerQuery = null;
            inbox.loadOwnEmoji();
        }
    }

    /**
     * Mirrors the teardown in openTool. A running search is cancelled and its results dropped only
     * when SEARCH was the open tool.
     */
    private void closeTool() {
        if (tool == Tool.SEARCH) {
            cancelSearch();
            options = Collections.emptyList();
        }
        inbox.status = "";
        if (tool == Tool.SERVER_ADMIN) adminPanel.close();
        if (tool == Tool.PROFILE_EDIT) account.close();
        if (tool == Tool.CALL) hideCameras();
        tool = Tool.NONE;
        importChats = Collections.emptyList();
        importChoice = null;
        importRoom = null;
        friendPicker = null;
        // Stops late results from any tool landing after it has closed.
        optionRequest++;
        revealedKey = "";
        key.reset("");
        backupPass.reset("");
        query.reset("");
        // Assumes syncDraft has already created a composition.
        focus = composition.text;
    }

    private void fetchOptions() {
        // Pre-increments so an earlier, slower fetch for another query is ignored when it returns.
        int request = ++optionRequest;
        Consumer<List<Map<?, ?>>> done =
                value -> {
                    if (request == optionRequest) {
                        options = value;
                        toolScroll = 0;
                    }
                };
        // Only GIF issues a request here; for other tools the call just invalidates pending
        // results.
        if (tool == Tool.GIF) inbox.gifs(query.value(), done);
    }
    /**
     * Vote code chosen in the detail view, for example YES, DEFER or NO; prefilled from the user's
     * existing ballot.
     */
    private String ballot = "";
    /**
     * Equals optionRequest while a community request of the current generation is in flight, and
     * -1 otherwise.
     */
    private int serviceRequest = -1;
    private void openCommunity(Tool next, boolean closed) {
        // openTool empties options, so the first page appends to an empty list.
        openTool(next);
        communityPast = closed;
        communityCursor = "";
        communityId = "";
        newCommunityForm = false;
        loadCommunityPage();
    }
    private void loadCommunityPage() {
        // Marks this generation as busy, which shows Loading and blocks Load more and submit.
        int request = serviceRequest = optionRequest;
        boolean round = tool == Tool.VOTING;
        inbox.communityPage(round, communityPast, communityCursor, payload -> {
            if (request != optionRequest) return;
            // Pages are appended, so Load more extends the existing list.
            List<Map<?, ?>> combined = new ArrayList<>(options);
            combined.addAll(SendenInbox.rows(payload.get(round ? "rounds" : "tickets")));
            options = combined;
            // An empty cursor means no further page exists and hides the Load more button.
            communityCursor = Boolean.TRUE.equals(payload.get("hasMore"))
                    ? SendenInbox.string(payload, "nextCursor") : "";
        }, () -> { if (serviceRequest == request) serviceRequest = -1; });
    }
    private void openCommunityDetail(String id) {
        if (id.isEmpty()) return;
        // The increment drops any pending page load and any earlier detail request.
        int request = ++optionRequest;
        communityId = id;
        communityDetail = Collections.emptyMap();
        query.reset("");
        focus = query;
        toolScroll = 0;
        inbox.communityDetail(tool == Tool.VOTING, id, value -> {
            if (request != optionRequest) return;
            communityDetail = value;
            // New content forces drawCommunity to rewrap the text.
            communityTextWidth = -1f;
            Map<?, ?> current = SendenInbox.object(value.get("myBallot"));
            ballot = SendenInbox.string(current, "choice");
            // Prefills the change request from the user's existing ballot so an edited vote keeps
            // it.
            query.reset(SendenInbox.string(current, "changeRequest"));
        });
    }
    private void newCommunityForm() {
        optionRequest++;
        newCommunityForm = true;
        communityFields.clear();
        // Limits follow field order: six for proposals, matching PROPOSAL_FIELDS, and two for
        // tickets, 200 for the subject and 4000 for the message.
        int[] limits = tool == Tool.VOTING
                ? new int[]{120, 280, 5000, 2000, 2000, 2000} : new int[]{200, 4000};
        for (int limit : limits) {
            communityFields.add(new TextBuffer("", limit, false, clipboard));
        }
        focus = communityFields.get(0);
        ticketCategory = 0;
        rewriteConsent = false;
    }
    private void submitCommunity() {
        // Blocks a second submit while one for the current generation is in flight.
        if (serviceRequest == optionRequest) return;
        if (!newCommunityForm && communityDetail.isEmpty()) return;
        boolean round = tool == Tool.VOTING;
        Map<String, Object> body = new LinkedHashMap<>();
        if (newCommunityForm) {
            // Field i is read from communityFields i, so this order must match newCommunityForm.
            String[] fields = round ? PROPOSAL_FIELDS : new String[]{"subject", "message"};
            for (int i = 0; i < fields.length; i++) {
                String value = communityFields.get(i).value().trim();
                if (value.isEmpty()) {
                    inbox.status = "Complete each field before submitting";
                    return;
                }
                body.put(fields[i], value);
            }
            if (round && !rewriteConsent) {
                inbox.status = "Review the editing permission before submitting";
                return;
            }
            // Reaching this line for a proposal means the consent toggle was on.
            if (round) body.put("agreedToRewrite", true);
            else body.put("category", TICKET_TYPES[ticketCategory]);
        } else if (round) {
            // Votes are sent only while the round is OPEN and after a choice is made.
            if (!"OPEN".equals(communityDetail.get("status")) || ballot.isEmpty()) return;
            body.put("choice", ballot);
            // Only a DEFER vote carries a change request; the limit is checked on the untrimmed
            // text.
            if ("DEFER".equals(ballot)) {
                if (query.value().length() > 1_000) {
                    inbox.status = "Use up to 1,000 characters";
                    return;
                }
                body.put("changeRequest", query.value().trim());
            }
        } else {
            String message = query.value().trim();
            if (message.isEmpty()) return;
            if (message.length() > 4_000) {
                inbox.status = "Use up to 4,000 characters";
                return;
            }
            body.put("body", message);
        }
        // The same request value serves as the generation check and as the busy mark.
        int request = serviceRequest = optionRequest;
        inbox.submitCommunityForm(round, communityId, body, () -> {
            if (request != optionRequest) return;
            // A created item returns to the Current list, while a vote or reply reloads the detail
            // it changed.
            if (newCommunityForm) openCommunity(tool, false);
            else openCommunityDetail(communityId);
        }, () -> { if (request == serviceRequest) serviceRequest = -1; });
    }
    /**
     * Draws one of three modes in priority order: the new-item form, the detail of communityId, or
     * the paged list.
     */
    private void drawCommunity(UiFrame p, float x, float y, float w, float bottom) {
        boolean round = tool == Tool.VOTING;
        if (newCommunityForm) {
            String[] labels = round ? PROPOSAL_LABELS
                    : new String[]{"Subject", "Describe your request"};
            if (!round) {
                button(p, x, y, w, "Category · " + TICKET_TYPES[ticketCategory],
                        () -> ticketCategory = (ticketCategory + 1) % TICKET_TYPES.length, false);
                y += 34f;
            }
            for (int i = 0; i < labels.length; i++, y += 33f) {
                field(p, communityFields.get(i), labels[i], x, y, w, false);
            }
            if (round) {
                button(p, x, y, w, "Allow Senden to edit my proposal for clarity",
                        () -> rewriteConsent = !rewriteConsent, rewriteConsent);
                y += 33f;
            }
            button(p, x, y, 150f, round ? "Submit for review" : "Create ticket",
                    this::submitCommunity, true);
            return;
        }
        if (!communityId.isEmpty()) {
            if (communityDetail.isEmpty()) {
                if (inbox.status.isEmpty()) clipped(p, "Loading…", x, y, w, 0xFFAAAAAA);
                return;
            }
            clipped(p, SendenInbox.string(communityDetail, round ? "title" : "subject"), x, y, w, 0xFFFFFFFF);
            y += 26f;
            // Lines are rewrapped only when the width changes or new detail arrives, since
            // communityTextWidth is reset then.
            if (communityTextWidth != w) {
                List<String> paragraphs = new ArrayList<>();
                paragraphs.add(SendenInbox.string(communityDetail, "status"));
                if (round) {
                    for (String key : Arrays.asList("tldr", "description", "whatChanges",
                            "positives", "negatives")) {
                        paragraphs.add(SendenInbox.string(communityDetail, key));
                    }
                } else {
                    for (Map<?, ?> message : SendenInbox.rows(communityDetail.get("messages"))) {
                        String author = Boolean.TRUE.equals(message.get("fromModerator"))
                                ? "Senden Support · " : "You · ";
                        paragraphs.add(author + SendenInbox.string(message, "body"));
                    }
                }
                communityLines = new ArrayList<>();
                for (String paragraph : paragraphs) if (!paragraph.isEmpty()) {
                    communityLines.addAll(wrapAddress(p, paragraph, w));
                }
                communityTextWidth = w;
            }
            boolean open = !round || "OPEN".equals(communityDetail.get("status"));
            // Open items reserve 112px at the bottom for the vote and reply controls. With bottom
            // 600, y 150 and the item open, (600 - 112 - 150) / 20 gives 16 visible lines.
            int visible = Math.max(1, (int) ((bottom - (open ? 112 : 10) - y) / 20f));
            toolScroll = clamp(toolScroll, 0, Math.max(0, communityLines.size() - visible));
            for (int i = toolScroll; i < Math.min(communityLines.size(), toolScroll + visible);
                    i++, y += 20f) clipped(p, communityLines.get(i), x, y, w, 0xFFFFFFFF);
            if (!open) return;
            if (round) {
                // Three vote buttons share the width with 5px gaps. With w 300, (300 - 12) / 3 is
                // 96, capped at 85.
                float bx = x, bw = Math.min(85f, (w - 12f) / 3f);
                for (String votingChoice : Arrays.asList("Yes", "Defer", "No")) {
                    // Produces the codes YES, DEFER and NO that submitCommunity sends.
                    String code = votingChoice.toUpperCase(Locale.ROOT);
                    button(p, bx, bottom - 103f, bw, votingChoice,
                            () -> ballot = code, code.equals(ballot));
                    bx += bw + 5f;
                }
            }
            // Tickets always show the reply field; votes show it only for DEFER.
            if (!round || "DEFER".equals(ballot)) field(p, query,
                    round ? "Requested changes (optional)" : "Write a message",
                    x, bottom - 70f, w, false);
            button(p, x, bottom - 34f, 128f, round ? "Submit vote" : "Send reply",
                    this::submitCommunity, true);
            return;
        }
        // With w 300, each tab button is (300 - 140) / 2, which is 80px.
        float bw = Math.min(86f, (w - 140f) / 2f);
        button(p, x, y, bw, "Current", () -> openCommunity(tool, false), !communityPast);
        button(p, x + bw + 5f, y, bw, "Past", () -> openCommunity(tool, true), communityPast);
        button(p, x + 2f * bw + 10f, y, 124f, round ? "New proposal" : "New ticket",
                this::newCommunityForm, false);
        y += 38f;
        // Shows Loading while this generation's page is in flight; nothing is shown when a status
        // message is already present.
        if (options.isEmpty() && inbox.status.isEmpty()) clipped(p,
                serviceRequest == optionRequest ? "Loading…"
                        : round ? "No voting rounds" : "No tickets", x, y, w, 0xFFAAAAAA);
        int visible = Math.max(1, (int) ((bottom - y - 32f) / 34f));
        toolScroll = clamp(toolScroll, 0, Math.max(0, options.size() - visible));
        for (int i = toolScroll; i < Math.min(options.size(), toolScroll + visible); i++, y += 34f) {
            Map<?, ?> value = options.get(i);
            // Rounds are identified by roundId and tickets by id.
            String id = SendenInbox.string(value, round ? "roundId" : "id");
            String label = SendenInbox.string(value, round ? "title" : "subject");
            button(p, x, y, w, label + " · " + SendenInbox.string(value, "status"),
                    () -> openCommunityDetail(id), false);
        }
        if (!communityCursor.isEmpty()) {
            button(p, x, bottom - 28f, 120f, "Load more",
                    () -> { if (serviceRequest != optionRequest) loadCommunityPage(); },
                    false);
        }
    }

    /** Extract a recognised invite code and request a preview only. */
    private void previewInvite() {
        // Input that SendenInvites.code rejects is cleared, so a preview is requested only for a
        // recognised code.
        inviteInput = query.value().trim();
        if (SendenInvites.code(inviteInput).isEmpty()) inviteInput = "";
        inbox.status = inviteInput.isEmpty() ? "Enter a Senden invite link or code." : "";
        if (!inviteInput.isEmpty()) inbox.invites.preview(inviteInput, true);
    }

    /** Join through an invite, then open the server's first text channel. */
    private void enterInvite(String code) {
        // If the tool changes before the join completes, the result is discarded.
        int request = optionRequest;
        inbox.invites.open(code, server -> {
                    if (request != optionRequest) return;
                    closeTool();
                    tab = Tab.SERVERS;
                    channelListTitle = SendenInbox.label(server);
                    sidebarScroll = 0;
                    narrowList = true;
                    // Clears the open room so the channel list shows while channels load.
                    inbox.open(null);
                    // Captured after closeTool incremented the counter; this later value is what
                    // the channel callback compares.
                    int opened = optionRequest;
                    inbox.openServer(SendenInbox.string(server, "id"), () -> {
                        // Gives up if the user opened a room, switched tab or changed tool since
                        // the join.
                        if (opened != optionRequest || !narrowList || tab != Tab.SERVERS) return;
                        for (SendenInbox.Target channel : inbox.channels) {
                            // Opens the first text channel; if every channel is voice, the channel
                            // list stays shown.
                            if (!channel.voice) {
                                open(channel);
                                return;
                            }
                        }
                    });
                });
    }

}
