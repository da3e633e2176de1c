/*
 * Draws the tool overlays of the chat screen (GIF collections, message search, the chat key vault)
 * and runs the composer actions behind them: submitting, editing, retrying, mentions, emoji and
 * tool-specific Enter handling. The panel is immediate mode: each draw method runs every frame and
 * registers buttons whose callbacks call into SendenInbox, which does the network and storage
 * work. The fields `tool`, `options`, `toolScroll` and the request tokens are shared across frames
 * and callbacks. Asynchronous callbacks capture a token (`optionRequest`, `searchRequest` or
 * `serviceRequest`) and do nothing if it no longer matches, so answers that arrive after the user
 * has moved on are dropped. Destructive buttons go through `confirm`, which uses `inbox.status` as
 * a two-click guard.
 */
package neutron.core.features.senden;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import neutron.core.net.senden.SendenChat;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.port.TextClipboard;

public final class SendenPanel {

    /**
     * Selects which overlay is open; NONE means no tool is shown. Several callbacks also check it
     * so a late result only lands in the tool that asked for it.
     */
    private enum Tool {
        NONE, GIF, EMOJI, FILE, KEY, VAULT, REACTION, CREATE, ADD_MEMBERS, MESSAGE, PEOPLE, PROFILE, ROOM, PINS,
        MEMBERS, MENTION, COLLECTIONS, SAVED_GIFS, SEARCH, REACTORS, PROFILE_EDIT, GROUP_ICON, SERVER_CREATE,
        SERVER_JOIN, SERVER_MENU, SERVER_ADMIN, SERVER_LEAVE, INVITE_CREATE, REPORT, VOTING, SUPPORT, DATA, IMPORT,
        DEVICES, CONNECTION, SOUNDS, CALL
    }

    private UiTheme theme;

    /**
     * One message being composed: its text, attached file paths, and the ids of the message it
     * replies to or edits. A null `editId` makes `submit` send a new message; a non-null one makes
     * it an edit.
     */
    private static final class Draft {
        final TextBuffer text;
        final List<Path> files = new ArrayList<>();
        String replyId;
        String editId;
        int previewPage;

        Draft(TextClipboard clipboard) {
            text = new TextBuffer("", 4000, false, clipboard, true);
        }
    }

    /**
     * The draft that `submit`, `retry`, `mention`, `chooseEmoji` and the GIF "Use" button write
     * into.
     */
    private Draft composition;
    private final SendenInbox inbox;
    private final TextBuffer email;
    private final TextBuffer password;
    private final TextBuffer query;
    private final TextBuffer backupPass;
    private final TextBuffer key;
    private Tool tool = Tool.NONE;
    private TextBuffer focus;
    /**
     * Message id the REACTION and REPORT tools act on.
     */
    private String selected = "";
    private String revealedKey = "";
    private int historyScroll;
    private int toolScroll;
    private String saveGif = "";
    private String collection = "";
    private String collectionName = "";
    /**
     * Rows shown by the current tool. It is replaced rather than changed in place, because it may
     * be the immutable `Collections.emptyList()`.
     */
    private List<Map<?, ?>> options = Collections.emptyList();
    /**
     * Token captured by asynchronous callbacks; a callback whose captured copy differs from the
     * current value returns without touching the panel.
     */
    private int optionRequest;
    private String previousSearch = "";
    /**
     * Volatile because the cancellation predicate passed to `inbox.searchPage` reads it, and it
     * must see the increments made here from any thread.
     */
    private volatile long searchRequest;
    /**
     * System.nanoTime() at which the next search page should be requested; 0 means no request is
     * pending.
     */
    private long searchDeadline;
    private boolean searchBusy, searchMore, searchSettings;
    /**
     * Index revision the current results belong to. `cancelSearch` sets it to -1 so the next
     * `drawSearch` sees a mismatch with `inbox.indexRevision` and starts over.
     */
    private long searchRevision = -1;
    private final SendenFileInput fileInput = new SendenFileInput();
    private String toast = "";
    /**
     * `reportCategory` indexes REPORT_CATEGORIES; the priority starts at 3.
     */
    private int reportCategory, reportPriority = 3;
    /**
     * Holds the `optionRequest` of a pending server creation or report, or -1 when none is
     * pending; `applyTool` refuses a second submit while it matches.
     */
    private int serviceRequest = -1;
    private static final String[] REPORT_CATEGORIES = {"SPAM", "HARASSMENT", "HATE_SPEECH", "VIOLENCE_THREATS",
            "CHILD_SAFETY", "SEXUAL_CONTENT", "SELF_HARM", "ILLEGAL_ACTIVITY", "IMPERSONATION", "MALWARE_PHISHING",
            "OTHER"};
    private boolean narrowList;

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DAY = longDateFormat(Locale.getDefault(Locale.Category.FORMAT));

    /**
     * Serves two tools. COLLECTIONS lists collections and, when `saveGif` is set, saves that GIF
     * into the chosen one. SAVED_GIFS shows one collection's GIFs, with rename, delete and remove
     * actions.
     */
    private void drawCollections(UiFrame p, float x, float y, float w, float h) {
        boolean list = tool == Tool.COLLECTIONS;
        p.text(UiFont.TITLE, list ? (saveGif.isEmpty() ? "GIF collections" : "Save GIF to collection") : collectionName,
                x + 6, y + 3, 0xFFFFFFFF);
        button(p, x + w - 58, y, 58, "Back",
                () -> openTool(list ? (saveGif.isEmpty() ? Tool.GIF : Tool.MESSAGE) : Tool.COLLECTIONS), false);
        float at = y + 38;
        field(p, query, "Collection name", x, at, w - 83, false);
        int request = optionRequest;
        // Reopens the same tool to reload its rows, unless the panel has moved on since this
        // frame.
        Runnable refresh = () -> {
            if (request == optionRequest) openTool(list ? Tool.COLLECTIONS : Tool.SAVED_GIFS);
        };
        button(p, x + w - 80, at, 80, list ? "Create" : "Rename", () -> {
            String name = query.value().trim();
            // POST creates a collection, so no id is passed; PATCH renames `collection`. The name
            // is sent as typed after trimming.
            inbox.changeCollection(list ? "POST" : "PATCH", list ? "" : collection, name, () -> {
                if (request != optionRequest) return;
                // The title changes only once the server call has completed.
                if (!list) collectionName = name;
                refresh.run();
            });
        }, false);
        at += 34;
        if (!list) {
            button(p, x, at, 150, "Delete collection", () -> {
                // The first click only sets the confirmation status; the second click deletes the
                // collection and returns to the list.
                if (confirm("Delete collection")) inbox.changeCollection("DELETE", collection, "",
                        () -> { if (request == optionRequest) openTool(Tool.COLLECTIONS); });
            }, false);
            at += 32;
        }
        // Rows are 32 px tall, and 25 px are kept for the status line. Example in list mode: at =
        // y+72 and h = 300 gives (300-72-25)/32 ≈ 6.3, so 6 rows.
        int count = Math.max(0, (int) ((y + h - at - 25) / 32));
        // Keeps the last page full. With 10 options and 6 rows, `toolScroll` stays between 0 and
        // 4.
        toolScroll = clamp(toolScroll, 0, Math.max(0, options.size() - count));
        for (int i = toolScroll; i < Math.min(options.size(), toolScroll + count); i++, at += 32) {
            Map<?, ?> item = options.get(i);
            String id = SendenInbox.string(item, "id");
            if (list) {
                button(p, x, at, w, SendenInbox.label(item), () -> {
                    // Here the first argument is the collection id and the second the GIF id, the
                    // same order the Remove button uses below.
                    if (!saveGif.isEmpty()) inbox.saveGif(id, saveGif, false,
                            () -> { if (request == optionRequest) { openTool(Tool.MESSAGE); inbox.status = "GIF saved"; } });
                    else { collection = id; collectionName = SendenInbox.label(item); openTool(Tool.SAVED_GIFS); }
                }, false);
            } else {
                thumbnail(p, id, true, x, at, 48, 26);
                button(p, x + 51, at, w - 126, "Use " + id, () -> {
                    // Inserts a GIF link built from the id into the draft and closes the tool.
                    composition.text.insert("https://gifli.pictures/gif/" + id);
                    closeTool();
                }, false);
                button(p, x + w - 72, at, 72, "Remove",
                        () -> inbox.saveGif(collection, id, true, refresh), false);
            }
        }
        clipped(p, inbox.status, x, y + h - 22, w, 0xFFAAAAAA);
    }

    /** Invalidates any in-flight search request and resets the search state. */
    private void cancelSearch() {
        // Bumping the token makes every captured copy stale, so old page callbacks, error handlers
        // and busy resets all return without effect.
        searchRequest++;
        searchRevision = -1;
        searchDeadline = 0;
        searchBusy = false;
        searchMore = false;
    }

    /** Fetches one page of results; answers for a superseded request or another room are ignored. */
    private void requestPage(SendenInbox.Target room, String term, Map<?, ?> cursor) {
        // A new token supersedes any page still in flight, including an earlier page of the same
        // term.
        long request = ++searchRequest;
        searchDeadline = 0;
        searchBusy = true;
        // The predicate lets the inbox abandon the fetch once a newer request or a cancel has
        // happened.
        inbox.searchPage(room, term, cursor, () -> request != searchRequest, page -> {
            // Results are also dropped if the user switched to another room while the page loaded.
            if (request != searchRequest || room != inbox.target) return;
            // For a follow-up page, the view scrolls to the first new hit. Example: with 20 rows
            // and 20 new hits, `toolScroll` becomes 20 and is clamped when drawn.
            if (cursor != null && !page.hits.isEmpty()) toolScroll = options.size();
            List<Map<?, ?>> next = new ArrayList<>(options);
            next.addAll(page.hits);
            options = next;
            searchMore = page.more;
        }, error -> { if (request == searchRequest) inbox.status = "Search failed"; },
                () -> { if (request == searchRequest) searchBusy = false; });
    }

    /**
     * A null action is used for Retry. Because it calls `cancelSearch`, the next `drawSearch` sees
     * a revision mismatch and restarts the search once the index answers.
     */
    private void indexAction(SendenSearch.Action action) {
        cancelSearch();
        options = Collections.emptyList();
        inbox.status = "";
        inbox.syncIndex(action);
    }

    /**
     * Works through the blocking states in order, each drawing its message and returning early:
     * room not searchable, index still opening or failed, settings view, indexing disabled or
     * paused, history not yet verified. Only after all of these does it draw the query field and
     * results.
     */
    private void drawSearch(UiFrame p, float x, float y, float w, float h) {
        SendenInbox.Target room = inbox.target;
        p.text(UiFont.TITLE, searchSettings ? "Search index" : "Search messages", x + 6, y + 3, 0xFFFFFFFF);
        button(p, x + w - 58, y, 58, "Back",
                () -> {
                    if (searchSettings) { searchSettings = false; inbox.status = ""; }
                    else closeTool();
                }, false);
        if (room == null || room.voice || !room.allows(16)) {
            clipped(p, "History is unavailable", x, y + 45, w, 0xFFAAAAAA);
            return;
        }
        SendenSearch.State state = inbox.indexState;
        if (state == null) {
            clipped(p, inbox.status.isEmpty() ? "Opening search index…" : inbox.status, x, y + 44,
                    w, 0xFFAAAAAA);
            if (inbox.indexOpenFailed) {
                button(p, x, y + 76, 80, "Retry", () -> indexAction(null), false);
                button(p, x, y + 113, 178, "Reset all search indexes", () -> {
                    if (confirm("reset all search indexes")) indexAction(SendenSearch.Action.RESET);
                }, false);
            }
            return;
        }
        if (searchSettings) {
            button(p, x, y + 44, 178, state.running ? "Pause all indexing" : "Resume indexing",
                    () -> indexAction(state.running ? SendenSearch.Action.PAUSE : SendenSearch.Action.RESUME), false);
            if (state.enabled) {
                // Re-indexing is offered at most once per day.
                if (!inbox.indexing && System.currentTimeMillis() - state.reindexed >= 86_400_000L) {
                    button(p, x, y + 82, 178, "Re-index this chat", () -> {
                        if (confirm("re-index")) indexAction(SendenSearch.Action.REINDEX);
                    }, false);
                } else {
                    clipped(p, inbox.indexing ? "Indexing history…" : "Re-index available once per day", x, y + 82, w, 0xFFAAAAAA);
                }
                button(p, x, y + 120, 178, "Clear chat index",
                        () -> { if (confirm("clear index")) indexAction(SendenSearch.Action.CLEAR); }, false);
            } else {
                button(p, x, y + 82, 178, "Enable chat index",
                        () -> indexAction(SendenSearch.Action.ENABLE), false);
            }
            clipped(p, inbox.status, x, y + 159, w, 0xFFAAAAAA);
            return;
        }
        // Opens the settings view that the earlier branch draws.
        button(p, x + w - 131, y, 68, "Index", () -> searchSettings = true, false);
        if (!state.enabled || !state.running) {
            clipped(p, state.enabled ? "Message indexing is paused." : "Search this chat’s history on this device.",
                    x, y + 43, w, 0xFFAAAAAA);
            button(p, x, y + 77, 165, state.enabled ? "Resume indexing" : "Enable chat index",
                    () -> indexAction(state.enabled ? SendenSearch.Action.RESUME : SendenSearch.Action.ENABLE), true);
            return;
        }
        if (!inbox.searchHistoryVerified) {
            clipped(p, inbox.status.isEmpty() ? "Opening chat history…" : inbox.status, x, y + 43, w, 0xFFAAAAAA);
            if (!inbox.indexing) button(p, x, y + 75, 80, "Retry", () -> indexAction(null), false);
            return;
        }
        field(p, query, "Search this chat", x, y + 39, w, false);
        String term = query.value().trim();
        // A changed term or index revision starts a new search.
        if (!term.equals(previousSearch) || searchRevision != inbox.indexRevision) {
            // Computed before `previousSearch` is overwritten below, since that comparison is what
            // tells typing apart from a revision change.
            boolean typed = !term.equals(previousSearch);
            // A typed change waits 300 ms; a revision change keeps any pending deadline.
            long pending = searchDeadline;
            cancelSearch();
            previousSearch = term;
            searchRevision = inbox.indexRevision;
            options = Collections.emptyList();
            toolScroll = 0;
            if (!term.isEmpty()) {
                // Example: typing "cat" at time t sets the deadline to t+300 ms, and each further
                // keystroke pushes it back. A revision change with nothing pending searches on
                // this frame instead.
                searchDeadline = typed ? System.nanoTime() + 300_000_000L
                        : pending == 0 ? System.nanoTime() : pending;
            }
        }
        // Fires on the first frame after the deadline. `requestPage` resets the deadline to 0, so
        // each deadline triggers only one request.
        if (searchDeadline != 0 && System.nanoTime() >= searchDeadline) {
            requestPage(room, term, null);
        }
        // A non-empty inbox status takes precedence. Otherwise, 20 hits with more available reads
        // "20+ results", and 1 hit reads "1 result".
        String summary = inbox.status;
        if (summary.isEmpty()) {
            if (inbox.indexing) summary = "Indexing history…";
            else if (searchBusy || searchDeadline != 0) summary = "Searching…";
            else if (!term.isEmpty()) summary = options.isEmpty() ? "No matching messages"
                    : options.size() + (searchMore ? "+" : "") + (options.size() == 1 ? " result" : " results");
        }
        clipped(p, summary, x + 4, y + 76, w, 0xFFAAAAAA);
        float at = y + 103;
        // Rows are 49 px. 33 px are reserved for the More button when there is one, and at least
        // one row is always shown.
        int count = Math.max(1, (int) ((y + h - at - (searchMore ? 33 : 0)) / 49));
        toolScroll = clamp(toolScroll, 0, Math.max(0, options.size() - count));
        for (int i = toolScroll; i < Math.min(options.size(), toolScroll + count); i++, at += 49) {
            Map<?, ?> message = options.get(i);
            String name = SendenInbox.string(message, "authorName");
            // When the message carries no author name, the label from the author's profile is
            // used.
            if (name.isEmpty()) name = SendenInbox.label(inbox.people.profile(SendenInbox.string(message, "authorId")));
            ZonedDateTime date = localDate(message);
            // If `localDate` yields null, the raw createdAt value is shown instead.
            String time = date == null ? SendenInbox.string(message, "createdAt")
                    : date.format(DAY) + " · " + date.format(CLOCK);
            p.canvas.rounded(x, at, w, 46, theme.tileRadius, theme.tile);
            String byline = (name.isEmpty() ? "Unknown" : name) + "   " + time;
            p.text(UiFont.CAPTION, p.ellipsis(UiFont.CAPTION, byline, w - 18), x + 9, at + 4, 0xFFAAAAAA);
            String line = preview(SendenInbox.messageDisplayText(SendenInbox.string(message, "content")), true);
            searchPreview(p, line, term, x + 9, at + 21, w - 18);
            // The tool closes first; `jumpTo` runs once the inbox has brought the message into
            // view.
            hit(x, at, w, 46, () -> {
                closeTool();
                inbox.jump(message, () -> jumpTo(SendenInbox.string(message, "id")));
            });
        }
        if (searchMore && !searchBusy) {
            button(p, x, y + h - 28, 118, "More results",
                    () -> requestPage(room, term, options.get(options.size() - 1)), false);
        }
    }

    /**
     * Highlights matched words in a one-line preview. `hits` is indexed by word position in the
     * full text, and `start` maps words of the drawn text back to those positions.
     */
    private void searchPreview(UiFrame p, String line, String term, float x, float y, float width) {
        List<List<String>> terms = SendenSearch.terms(term);
        String text = singleLine(line);
        BitSet hits = SendenSearch.highlights(SendenSearch.words(text), terms);
        String shown = p.ellipsis(UiFont.BODY, text, width);
        int start = 0;
        if (!shown.equals(text) && !hits.isEmpty()) {
            // Keep the matching region visible instead of highlighting a later word in the
            // original line while drawing only the beginning of the message.
            Matcher all = SendenSearch.WORD.matcher(text);
            int first = hits.nextSetBit(0);
            // Finding first+1 words leaves the matcher on the first highlighted word.
            for (int i = 0; i <= first; i++) all.find();
            // If that word ends past the visible prefix, the line is redrawn from that word with a
            // leading "…", and word numbering starts at `first`.
            if (all.end() >= shown.length()) {
                shown = p.ellipsis(UiFont.BODY, "…" + text.substring(all.start()), width);
                start = first;
            }
        }
        Matcher words = SendenSearch.WORD.matcher(shown);
        while (words.find()) {
            if (!hits.get(start++)) continue;
            float left = p.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size, shown.substring(0, words.start()));
            float span = p.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size, words.group());
            // Each hit gets a 19 px box in the accent colour at 45% strength, behind the text
            // drawn afterwards.
            p.canvas.rect(x + left, y, span, 19, Theme.fade(theme.accent, 0.45f));
        }
        p.text(UiFont.BODY, shown, x, y, 0xFFFFFFFF);
    }

    private void mention(String id) {
        // Ids that do not match SendenMedia.ID are ignored, and the tool stays open.
        if (!SendenMedia.ID.matcher(id).matches()) return;
        composition.text.insert("<@" + id + "> ");
        closeTool();
    }

    /**
     * Returns the distinct ids from group 1 of each mention match, in order of first appearance.
     */
    static List<String> mentions(String content) {
        Set<String> ids = new LinkedHashSet<>();
        Matcher match = SendenMedia.MENTION.matcher(content);
        while (match.find()) ids.add(match.group(1));
        return new ArrayList<>(ids);
    }

    /**
     * Two-step guard. The first call stores "Confirm <action>" in the status and returns false. A
     * second call while that exact status is still shown returns true. For example,
     * confirm("Delete collection") looks for "Confirm delete collection". Any other status in
     * between restarts the sequence.
     */
    private boolean confirm(String action) {
        String text = "Confirm " + action.toLowerCase(Locale.ROOT);
        if (text.equals(inbox.status)) return true;
        inbox.status = text;
        return false;
    }

    private void keyAction(String action) {
        // Import needs a non-empty key, and forget needs a confirmed second click; other actions
        // go straight through.
        if (action.equals("import") && key.value().isEmpty()) return;
        if (action.equals("forget") && !confirm("forget")) return;
        int request = optionRequest;
        String input = key.value();
        // The inputs are cleared before the call, so the typed key and pass do not stay in the
        // fields.
        key.reset("");
        backupPass.reset("");
        revealedKey = "";
        inbox.key(action, input, result -> {
            // The result is kept only if the KEY tool is still open for the same request.
            if (tool == Tool.KEY && request == optionRequest) {
                revealedKey = result;
                inbox.status = action.equals("forget") ? "Key forgotten" : "";
            }
        });
    }

    /**
     * Picks the hint from the vault state. The password field and Unlock/Enable button appear only
     * while LOCKED or PLAIN; Reset is always offered.
     */
    private void drawVault(UiFrame p, float x, float y, float w, float h) {
        SendenChat.Vault state = inbox.vault();
        p.text(UiFont.TITLE, "Chat key vault", x + 6, y + 3, 0xFFFFFFFF);
        button(p, x + w - 58, y, 58, "Back", this::closeTool, false);
        String hint = state == SendenChat.Vault.DAMAGED ? "Cannot read the saved chat keys. Reset to start again."
                : state == SendenChat.Vault.LOCKED ? "Enter your vault password to read encrypted chats on this device."
                : state == SendenChat.Vault.OPEN ? "Your chat keys are protected. The vault locks when Senden closes."
                : "Protect saved chat keys with a password of at least 8 characters.";
        wrap(p, hint, x, y + 44, w, 0xFFAAAAAA);
        if (state == SendenChat.Vault.LOCKED || state == SendenChat.Vault.PLAIN) {
            field(p, backupPass, "Vault password", x, y + 94, w, true);
            button(p, x, y + 132, 130, state == SendenChat.Vault.LOCKED ? "Unlock" : "Enable vault",
                    () -> vaultAction(false), true);
        }
        button(p, x, y + 180, 130, "Reset all keys", () -> vaultAction(true), false);
        clipped(p, inbox.status, x, y + h - 22, w, 0xFFAAAAAA);
    }

    private void vaultAction(boolean reset) {
        SendenChat.Vault state = inbox.vault();
        if (reset && !confirm("erase all chat keys")) return;
        // Without a reset, only a LOCKED vault (unlock) or a PLAIN one (enable) can act.
        if (!reset && state != SendenChat.Vault.LOCKED && state != SendenChat.Vault.PLAIN) return;
        // Enabling needs at least 8 characters; unlocking only needs a non-empty password.
        if (!reset && (backupPass.value().isEmpty() || (state == SendenChat.Vault.PLAIN && backupPass.value().length() < 8))) {
            inbox.status = state == SendenChat.Vault.PLAIN ? "Enter at least 8 characters" : "Enter your vault password";
            return;
        }
        // The password is copied to a char array and the field cleared before the asynchronous
        // call.
        char[] password = backupPass.value().toCharArray();
        backupPass.reset("");
        int request = optionRequest;
        inbox.status = "Updating vault…";
        // The tool closes on completion only if the vault tool is still showing for this request.
        inbox.vault(reset, password, () -> { if (tool == Tool.VAULT && request == optionRequest) closeTool(); });
    }

    private void chooseEmoji(String emoji) {
        // In REACTION mode the emoji toggles a reaction on the selected message; otherwise it is
        // inserted into the draft.
        if (tool == Tool.REACTION) toggle(selected, emoji);
        else composition.text.insert(emoji);
        closeTool();
    }

    /**
     * Handles Enter for the open tool. GIF refetches even with an empty query; every later branch
     * needs a non-empty trimmed value.
     */
    private void applyTool() {
        if (tool == Tool.SERVER_JOIN) { previewInvite(); return; }
        if (tool == Tool.VOTING || tool == Tool.SUPPORT) { submitCommunity(); return; }
        String value = query.value().trim();
        if (tool == Tool.GIF) {
            fetchOptions();
            return;
        }
        // The request token keeps a repeated Enter from sending a second server creation
        // or report while the first one is still pending.
        if (value.isEmpty()
                || (serviceRequest == optionRequest && (tool == Tool.SERVER_CREATE || tool == Tool.REPORT))) return;
        if (tool == Tool.SERVER_CREATE) {
            // The token is recorded before the call. The completion callback resets it to -1 only
            // if no newer request has replaced it.
            int request = serviceRequest = optionRequest;
            inbox.createServer(value, created -> {
                if (request != optionRequest) return;
                closeTool();
                showChannels(created);
                narrowList = true;
            }, () -> { if (serviceRequest == request) serviceRequest = -1; });
        } else if (tool == Tool.REPORT) {
            // Reasons longer than 2,000 characters are refused before anything is sent.
            if (value.length() > 2_000) { inbox.status = "Use up to 2,000 characters for your reason"; return; }
            int request = serviceRequest = optionRequest;
            inbox.reportMessage(selected, REPORT_CATEGORIES[reportCategory], reportPriority, value,
                    () -> { if (request == optionRequest) { closeTool(); toast("Report submitted"); } },
                    () -> { if (serviceRequest == request) serviceRequest = -1; });
        } else if (tool == Tool.FILE) {
            try {
                // Paths.get throws InvalidPathException for an unusable path. The tool closes only
                // after parsing succeeds, so on failure the typed path stays open to correct.
                Path file = Paths.get(value);
                closeTool();
                addFiles(composition, Collections.singletonList(file));
            } catch (InvalidPathException invalid) {
                inbox.status = "Invalid file path";
            }
        } else if (tool == Tool.KEY) {
            keyAction("import");
        }
    }

    private void signIn() {
        // Both fields must be filled. The password is passed as a char array and then cleared.
        if (!email.value().trim().isEmpty() && !password.value().isEmpty()) {
            inbox.login(email.value().trim(), password.value().toCharArray());
            password.reset("");
        }
    }

    private void submit() {
        // The draft and room are captured now, so callbacks still refer to them if the user
        // switches later.
        Draft submitted = composition;
        SendenInbox.Target room = inbox.target;
        String draft = submitted.text.value();
        Map<String, String> custom = new LinkedHashMap<>();
        for (SendenEmoji.Entry entry : inbox.ownEmoji) custom.put(entry.name, entry.value);
        // Own emoji are added first, and `putIfAbsent` keeps them when a room emoji has the same
        // name.
        for (SendenEmoji.Entry entry : inbox.roomEmoji()) custom.putIfAbsent(entry.name, entry.value);
        // Expand custom emoji shortcodes before the message is sent.
        String text = SendenEmoji.expandCustom(draft, custom);
        // Nothing is sent while an import is running, or when the expanded text is blank and no
        // file is attached.
        if (room == null || room.voice || !inbox.importProgress.isEmpty() || !room.allows(9)
                || (text.trim().isEmpty() && submitted.files.isEmpty())) return;
        if (submitted.editId != null) {
            String id = submitted.editId;
            // An edit sends only the text; attached files and the reply id are left untouched.
            inbox.edit(id, text, () -> {
                // Only clear the edit state and the field if they still belong to this edit.
                if (id.equals(submitted.editId)) submitted.editId = null;
                // The field is cleared only if the user has not typed since the edit was
                // submitted.
                if (submitted.text.value().equals(draft)) submitted.text.reset("");
            });
            return;
        }
        // A copy is queued so clearing the draft below leaves the queued list intact; each file is
        // released when the completion callback runs.
        List<Path> files = new ArrayList<>(submitted.files);
        // The draft is cleared only when `enqueue` reports the message was accepted.
        if (inbox.enqueue(text, submitted.replyId, files,
                mentions(text), ignored -> {}, () -> files.forEach(fileInput::release))) {
            submitted.text.reset("");
            submitted.replyId = null;
            submitted.files.clear();
            historyScroll = 0;
        }
    }

    private void retry(SendenOutbox.Entry entry) {
        // Ignored if the entry belongs to another room or is no longer the one stored under its
        // id.
        if (!entry.matches(inbox.target) || inbox.outbox.get(entry.id) != entry) return;
        if (entry.missingFiles) {
            // Restoring would overwrite the draft, so any text, files, reply or edit in progress
            // blocks it.
            if (!composition.text.value().isEmpty() || composition.editId != null || !composition.files.isEmpty()
                    || composition.replyId != null) {
                inbox.status = "Finish your current draft before restoring this message";
                return;
            }
            // Restore the text and reply; the attachments have to be chosen again.
            composition.text.reset(entry.text);
            composition.replyId = entry.reply;
            focus = composition.text;
            inbox.outbox.delete(entry);
            inbox.status = "Choose the attachments again";
        } else inbox.outbox.retry(entry);
    }

    /**
     * Delegates to the four-argument overload with the last flag false.
     */
    public void key(int binding, boolean control, boolean shift) {
        key(binding, control, shift, false);
    }
}
