/*
 * Draws a messaging window every frame and keeps all of its screen state: the open tab and tool,
 * scroll offsets, per-room drafts, search, media viewer, emoji picker and community forms. Each
 * draw call first clears the clickable regions, then works out the scale and the pointer position
 * in panel units. It drops cached message layouts when the inbox revisions, font or scale change,
 * then paints the window frame and hands the clipped content area to drawContent. drawContent
 * draws the main view and then stacks popups, menus, tooltip, toast and the incoming-call prompt
 * on top, in that order.
 */
package neutron.core.features.senden;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import neutron.core.net.senden.SendenDiscordImport;
import neutron.core.portable.menu.ClickGuiShell;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.render.SystemFonts;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;
import neutron.spi.port.TextClipboard;
import neutron.spi.port.TextEditor;

/**
 * The hits and messageHits lists are rebuilt on every draw call, so any clickable region holds
 * only for the frame that drew it.
 */
public final class SendenPanel {
    private final SendenWindow window;

    private enum Tab {DIRECT, SERVERS}

    /**
     * Only one tool is open at a time. NONE means none is open, PROFILE makes drawContent add the
     * profile popup, and CALL hides the incoming-call prompt.
     */
    private enum Tool {
        NONE, GIF, EMOJI, FILE, KEY, VAULT, REACTION, CREATE, ADD_MEMBERS, MESSAGE, PEOPLE, PROFILE, ROOM,
        PINS, MEMBERS, MENTION, COLLECTIONS, SAVED_GIFS, SEARCH, REACTORS,
        PROFILE_EDIT, GROUP_ICON,
        SERVER_CREATE, SERVER_JOIN, SERVER_MENU, SERVER_ADMIN, SERVER_LEAVE, INVITE_CREATE, REPORT,
        VOTING, SUPPORT, DATA, IMPORT, DEVICES, CONNECTION, SOUNDS, CALL
    }

    private PixelRect bounds = new PixelRect(0f, 0f, 0f, 0f);
    private float contentY;
    private UiTheme theme;
    private boolean classic;
    private float scale = 1f;
    private float mouseX;
    private float mouseY;

    /**
     * A rectangle paired with the action to run when it is clicked; instances are collected into
     * hits and messageHits during drawing.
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
     * Compose state for one conversation: its own text buffer, attached file paths, and the ids of
     * the message being replied to or edited.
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
     * Insertion-ordered store of drafts; composition is the draft currently being edited, and the
     * constructor gives it a fresh empty Draft.
     */
    private final Map<String, Draft> drafts = new LinkedHashMap<>();
    private Draft composition;
    private String draftRoom = "";

    private final SendenInbox inbox;
    private final SendenAdminPanel adminPanel;
    private final SendenAccountPanel account;
    private final Runnable exit;
    private final Runnable logout;
    private final Runnable settings;
    private final TextClipboard clipboard;
    private final TextBuffer email;
    private final TextBuffer password;
    private final TextBuffer query;
    private final TextBuffer draftPath;
    private final TextBuffer backupPass;
    private final TextBuffer key;
    /**
     * These bounds start at negative and positive infinity, so every vertical position counts as
     * inside them until they are narrowed.
     */
    private float hitTop = Float.NEGATIVE_INFINITY;
    private float hitBottom = Float.POSITIVE_INFINITY;
    private final List<Hit> hits = new ArrayList<>();
    private Tab tab = Tab.DIRECT;
    private String channelListTitle;
    private String inviteInput = "";
    private String createdInvite = "";
    private int expiryIndex;
    private int usesIndex;
    /**
     * EXPIRY_HOURS and EXPIRY_LABELS are matched by index through expiryIndex (0 to "Never", 24 to
     * "1 day", 720 to "30 days"), so both arrays must keep the same length and order.
     */
    private static final int[] EXPIRY_HOURS = {0, 1, 24, 168, 720};
    private static final int[] MAX_USES = {0, 1, 5, 10, 25, 100};
    private static final String[] EXPIRY_LABELS = {"Never", "1 hour", "1 day", "7 days", "30 days"};
    private static final int INVITE_HEIGHT = 122;
    private Tool tool = Tool.NONE;
    private SendenFriendPicker friendPicker;
    private SendenPeople.Tab friendsTab = SendenPeople.Tab.ALL;
    private final TextBuffer friendUsername;

    private final Set<String> pinnedTiles = new LinkedHashSet<>();
    private boolean showRoster;
    private boolean hideNonVideo;

    private String focusedTile = "";
    private TextBuffer focus;

    private String selected = "";
    private String revealedKey = "";
    private int sidebarScroll;
    private int historyScroll;
    private int toolScroll;
    private String profileId = "";
    private String friendship = "";
    private String requestDirection = "";
    private String profileServer = "";
    private Map<?, ?> pinnedMessage;
    private String reactionEmoji = "";
    private String reactorsCursor = "";
    private String saveGif = "";
    private String collection = "";
    private String collectionName = "";
    private Map<?, ?> quoted = Collections.emptyMap();
    private List<Map<?, ?>> options = Collections.emptyList();
    private float sidebarEnd;
    private float memberStart;
    private int memberScroll;
    private int memberMax;
    private int optionRequest;
    private String previousSearch = "";
    /**
     * Marked volatile so that a value written on one thread is visible to other threads without
     * extra locking.
     */
    private volatile long searchRequest;
    private long searchDeadline;
    private long flashUntil;
    private boolean searchBusy;
    private boolean searchMore;
    private boolean searchSettings;
    private String flashId = "";
    private long searchRevision = -1L;
    private final SendenFileInput fileInput = new SendenFileInput();
    private MediaRef viewer;
    private List<MediaRef> gallery = Collections.emptyList();
    private int galleryIndex;
    private float zoom = 1f;
    private float panX;
    private float panY;
    private float dragX;
    private float dragY;
    private boolean panning;
    private final Map<String, Boolean> revealedMedia = boundedCache();
    private SendenLinks destination;
    private String tooltip = "";
    private TextEditor.Caret caret;
    private int promptScroll;
    private final Map<String, List<SendenEmoji.Entry>> pickerGroups = new LinkedHashMap<>();
    private List<SendenEmoji.Entry> pickerOwn;
    private List<SendenEmoji.Entry> pickerServer;
    private String pickerQuery;
    private int pickerSelection;
    private int pickerVisible;
    private final List<SendenEmoji.Entry> pickerItems = new ArrayList<>();
    private final List<Integer> pickerRows = new ArrayList<>();
    private final Map<String, Integer> pickerStarts = new LinkedHashMap<>();
    private int pickerHeight;
    private static final String[] CATEGORY_ICONS =
            {"\uf118", "\uf007", "\uf1b0", "\uf5d1", "\uf1b9", "\uf11b", "\uf0eb", "\uf005", "\uf024"};
    private String menuId;
    private String deleting;
    private boolean accountMenu;
    private boolean communityPast;
    private boolean newCommunityForm;
    private boolean rewriteConsent;
    private String communityId = "";
    private String communityCursor = "";
    private String ballot = "";
    private int ticketCategory;
    private Map<?, ?> communityDetail = Collections.emptyMap();
    private List<String> communityLines = Collections.emptyList();
    private float communityTextWidth = -1f;
    private final List<TextBuffer> communityFields = new ArrayList<>();
    private static final String[] TICKET_TYPES =
            {"QUESTION", "SUPPORT", "DATA_DELETION", "VOTE_DISPUTE", "OTHER"};
    /**
     * Matched by index with PROPOSAL_LABELS, for example "tldr" is shown as "Summary", so
     * reordering one array means reordering the other.
     */
    private static final String[] PROPOSAL_FIELDS =
            {"title", "tldr", "description", "whatChanges", "positives", "negatives"};
    private static final String[] PROPOSAL_LABELS =
            {"Title", "Summary", "Description", "What changes", "Positive points", "Negative points"};
    private String toast = "";
    private long toastExpiry;
    private int railScroll;
    private int reportCategory;
    /**
     * Report priority starts at 3 rather than 0, and serviceRequest starts at -1.
     */
    private int reportPriority = 3;
    private int serviceRequest = -1;

    private static final String[] REPORT_CATEGORIES = {
            "SPAM", "HARASSMENT", "HATE_SPEECH", "VIOLENCE_THREATS", "CHILD_SAFETY",
            "SEXUAL_CONTENT", "SELF_HARM", "ILLEGAL_ACTIVITY", "IMPERSONATION",
            "MALWARE_PHISHING", "OTHER"};

    private float menuX;
    private float menuY;
    private final List<Hit> messageHits = new ArrayList<>();
    private float timelineWidth;
    /**
     * Reset to -1 by draw whenever the layout caches are cleared, so the history position is
     * worked out again from fresh layouts.
     */
    private int historyFirst = -1;
    private float historyHeight;
    private String historyUnreadAt = "";
    /**
     * The third constructor argument true makes this map access-ordered, so removeEldestEntry
     * drops the least recently read or written entry. Adding a 513th entry therefore evicts one,
     * and the map never holds more than 512.
     */
    private final Map<String, int[]> mediaDimensions =
            new LinkedHashMap<String, int[]>(128, .75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, int[]> eldest) {
                    return size() > 512;
                }
            };
    private UiFrame measuring;
    private final Map<String, SendenMessageLayout> lineCache = boundedCache();
    private final Map<String, String> previews = boundedCache();
    private long layoutMessageRevision;
    private long layoutNameRevision;
    private long layoutEmojiRevision;
    private SendenPeople layoutPeople;
    private float layoutWidth;
    private float layoutScale;
    private String layoutFont;
    private boolean layoutFallbackFontsReady;

    /**
     * Builds the same kind of access-ordered map with a limit of 256 entries; writing a 257th key
     * evicts the entry touched longest ago.
     */
    private static <V> Map<String, V> boundedCache() {
        return new LinkedHashMap<String, V>(64, .75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
                return size() > 256;
            }
        };
    }

    /**
     * A fresh reference starts with picture true and mime "image/gif", so it counts as visual and
     * reports the type "Image" until those fields are changed.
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
        int fileIndex;

        /**
         * Pictures and any "video/" mime type count as visual; audio and other files do not.
         */
        boolean visual() {
            return picture || mime.startsWith("video/");
        }

        /**
         * The picture flag takes priority over mime. With picture false, "image/png" is returned
         * as is, "audio/ogg" gives "Audio" and "application/pdf" gives "File".
         */
        String type() {
            if (picture) return "Image";
            if (mime.startsWith("video/")) return "Video";
            if (mime.startsWith("audio/")) return "Audio";
            return mime.startsWith("image/") ? mime : "File";
        }

        /**
         * Gives one glyph for video, one for audio, and a shared fallback for every other mime
         * type, images included.
         */
        String icon() {
            return mime.startsWith("video/") ? "\uf03d" :
                    mime.startsWith("audio/") ? "\uf001" : "\uf15b";
        }

        MediaRef(String id, String name, boolean gif) {
            this.id = id;
            this.name = name;
            this.gif = gif;
        }
    }
    private long indexBytes = -1;
    private List<SendenDiscordImport> importChats = Collections.emptyList();
    private SendenDiscordImport importChoice;
    private SendenInbox.Target importRoom;
    private boolean readingArchive;
    private boolean uploadingArchive;
    private boolean lastSignedIn;
    private boolean narrowList;
    private boolean membersShown = true;
    private String unreadAt = "";
    private String pendingJump;
    private int unreadCount;
    private long drawNumber;

    /**
     * Public entry point that passes no clipboard and no settings action and creates a new
     * SendenWindow for position and size.
     */
    public SendenPanel(SendenInbox inbox, Runnable exit, Runnable logout) {
        this(inbox, exit, logout, null, null, new SendenWindow());
    }

    /**
     * The account and admin panels receive this panel after inbox is set but before exit and
     * logout are assigned. Anything they read from this panel while they are being built sees
     * those two fields still unset.
     */
    SendenPanel(SendenInbox inbox, Runnable exit, Runnable logout, TextClipboard clipboard, Runnable settings,
            SendenWindow window) {
        this.window = window;
        this.settings = settings;
        this.clipboard = clipboard;
        email = new TextBuffer("", 320, false, clipboard);
        password = new TextBuffer("", 1024, true, clipboard);
        composition = new Draft(clipboard);
        query = new TextBuffer("", 4096, false, clipboard);
        friendUsername = new TextBuffer("", 320, false, clipboard);
        draftPath = new TextBuffer("", 1024, false, clipboard);
        backupPass = new TextBuffer("", 256, true, clipboard);
        key = new TextBuffer("", 256, true, clipboard);
        this.inbox = inbox;
        account = new SendenAccountPanel(this, inbox, clipboard);
        adminPanel = new SendenAdminPanel(this, inbox, clipboard);
        this.exit = exit;
        this.logout = logout;
        // Keyboard focus starts on the email buffer.
        focus = email;
    }

    public void draw(Canvas canvas, int width, int height, float mx, float my, MenuStyle style, int accent,
            float interfaceScale, float panelScale) {
        // Clearing both lists before the size check means a zero-sized frame leaves no stale
        // clickable regions from the previous frame.
        hits.clear();
        messageHits.clear();
        // The frame counter goes up even when the frame is skipped for having no area.
        drawNumber += 1L;
        caret = null;
        fileInput.tick();
        if (width <= 0 || height <= 0) {
            return;
        }
        theme = style.theme(accent);
        classic = style.isClassic();
        float preferred = ClickGuiShell.scale(width, height, style.isClassic(), style.autoScale.isOn(),
                style.scale.getFloat(), interfaceScale);
        // bounds is in screen pixels. Everything after the transform below is in panel units,
        // which are screen pixels divided by scale.
        bounds = window.layout(width, height, preferred, mx, my);
        // Never scale beyond what fits the window, whatever the user's panel scale asks for.
        float fit = Math.min(bounds.width / (inbox.signedIn() ? 360f : 445f), bounds.height / 424f);
        // Worked example: signed-in bounds of 720x848 give fit = min(720/360, 848/424) = 2. With
        // preferred 1.5 and panelScale 2 the result is min(2, 1.5*2) = 2. With panelScale 0.5 it
        // is min(2, 0.75) = 0.75.
        scale = Math.min(fit, Math.min(preferred, fit) * panelScale);
        // Content begins below the 24-unit title bar, converted to screen pixels.
        contentY = bounds.y + 24f * scale;
        // Pointer in panel units. For example, mx 300 with bounds.x 100 and scale 2 gives mouseX
        // 100. mouseY is measured from the top of the content area, not from the title bar.
        mouseX = (mx - bounds.x) / scale;
        mouseY = (my - contentY) / scale;
        tooltip = "";
        long nameRevision = inbox.people == null ? 0L : inbox.people.nameRevision;
        long emojiRevision = inbox.previews == null ? 0L : inbox.previews.emojiRevision;
        // A different people object or any changed name, emoji or message revision makes the
        // cached layouts and previews stale, so both are dropped.
        if (layoutPeople != inbox.people || layoutEmojiRevision != emojiRevision
                || layoutNameRevision != nameRevision || layoutMessageRevision != inbox.messageRevision) {
            historyFirst = -1;
            lineCache.clear();
            previews.clear();
            layoutPeople = inbox.people;
            layoutNameRevision = nameRevision;
            layoutEmojiRevision = emojiRevision;
            layoutMessageRevision = inbox.messageRevision;
        }
        String font = canvas.textFamily();
        boolean fallbackFontsReady = SystemFonts.facesReady();
        // A change in scale, font family or fallback-font readiness changes how text measures, so
        // only the line layouts are dropped here and previews are kept.
        if (layoutScale != scale || !Objects.equals(layoutFont, font)
                || layoutFallbackFontsReady != fallbackFontsReady) {
            lineCache.clear();
            historyFirst = -1;
            layoutScale = scale;
            layoutFont = font;
            layoutFallbackFontsReady = fallbackFontsReady;
        }
        // The scrim is drawn in screen pixels over the whole canvas before the panel transform is
        // pushed.
        canvas.rect(0f, 0f, width, height, Theme.fade(theme.scrim, .35f));
        canvas.pushTransform(bounds.x, bounds.y, scale, scale, 0f);
        try {
            float w = bounds.width / scale;
            float h = bounds.height / scale;
            ClickGuiShell.window(canvas, style, 0f, 0f, w, h);
            canvas.centeredTextY(UiFont.SEMIBOLD.face, UiFont.SEMIBOLD.size, "messenger.example", 10f, 12f,
                    theme.text);
            SendenCalls call = inbox.calls;
            if (call != null && call.cameraActive()) {
                canvas.rounded(w - 148f, 3f, 140f, 18f, 4f, -7327940);
                canvas.centeredTextY(UiFont.SEMIBOLD.face, UiFont.SEMIBOLD.size, call.cameraIndicator(), w - 140f,
                        12f, -1);
            }
            canvas.rounded(w / 2f - 13f, 11f, 26f, 2f, 1f, theme.border);
            canvas.rect(0f, 23f, w, 1f, theme.border);
            // Content is shifted below the 24-unit title bar. The frame is 24 units shorter and
            // clipped, so content cannot paint over the title bar or outside the window.
            canvas.pushTransform(0f, 24f, 1f, 1f, 0f);
            try {
                UiFrame frame = new UiFrame(canvas, (int) w, (int) h - 24);
                frame.clipped(frame.bounds, () -> drawContent(frame));
            } finally {
                canvas.popTransform();
            }
            // Resize grip in the bottom-right corner.
            canvas.rect(w - 12f, h - 4f, 9f, 1f, 0xffaaaaaa);
            canvas.rect(w - 4f, h - 12f, 1f, 9f, 0xffaaaaaa);
        } finally {
            canvas.popTransform();
        }
    }

    /**
     * The ringing prompt shows only when the call tool is not already open and no account deletion
     * is pending.
     */
    private boolean incomingPrompt() {
        return inbox.calls != null && inbox.calls.ringing() && tool != Tool.CALL
                && !inbox.deletionPending();
    }

    private void drawContent(UiFrame frame) {
        // measuring points at the current frame only while content is drawn, and the finally block
        // clears it again.
        measuring = frame;
        try {
            draw(frame);
            if (tool == Tool.PROFILE) {
                drawProfilePopup(frame);
            }
            if (accountMenu) {
                drawAccountMenu(frame);
            }
            if (menuId != null) {
                drawContext(frame);
            }
            if (deleting != null) {
                drawDelete(frame);
            }
            // Tooltips are hidden while a context menu or delete confirmation is open, so they
            // never cover those dialogs.
            if (!tooltip.isEmpty() && menuId == null && deleting == null) {
                drawTooltip(frame);
            }
            // toastExpiry is compared with System.nanoTime, so it must be set on that same clock.
            if (System.nanoTime() < toastExpiry) {
                // The toast is as wide as its text plus 22 units, but never wider than the frame
                // minus 24. It is right-aligned 12 units from the edge, and OR-ing 0xff000000
                // forces its background fully opaque.
                float tw = Math.min(frame.bounds.width - 24f,
                        frame.canvas.textWidth(UiFont.LABEL.face, UiFont.LABEL.size, toast) + 22f);
                float tx = frame.bounds.width - tw - 12f;
                frame.canvas.rounded(tx, 52f, tw, 30f, 5f, theme.tile | 0xff000000);
                frame.textCenteredY(UiFont.LABEL, toast, tx + 11f, 67f, -1);
            }
            SendenCalls calls = inbox.calls;
            if (incomingPrompt()) {
                // Clearing the regions collected so far makes the prompt modal: only its two
                // buttons stay clickable, and the dim layer below covers the rest.
                hits.clear();
                messageHits.clear();
                float w = Math.min(350f, frame.bounds.width - 16f);
                float x = (frame.bounds.width - w) / 2f;
                // Centers the 98-unit-tall card vertically; its width is capped at 350 and keeps 8
                // units of margin on narrow frames.
                float y = (frame.bounds.height - 98f) / 2f;
                frame.canvas.rect(0f, 0f, frame.bounds.width, frame.bounds.height,
                        Theme.fade(theme.scrim, .65f));
                frame.canvas.rounded(x, y, w, 98f, 6f, theme.tile | 0xff000000);
                clipped(frame, calls.incomingLabel(), x + 12f, y + 10f, w - 24f, -1);
                clipped(frame, String.join(", ", calls.incomingParticipants()), x + 12f, y + 32f,
                        w - 24f, 0xffaaaaaa);
                // The offer id is captured at draw time, so a click that lands after a different
                // call started ringing matches nothing and does nothing.
                String offer = calls.incomingId();
                // While another call is busy, accepting is shown as "Switch call"; it accepts the
                // offer and opens the call tool.
                button(frame, x + 12f, y + 61f, 110f,
                        calls.busy() ? "Switch call" : "Accept", () -> {
                            if (offer.equals(calls.incomingId())) {
                                calls.accept();
                                openTool(Tool.CALL);
                            }
                        }, true);
                button(frame, x + 126f, y + 61f, 84f, "Decline", () -> {
                    if (offer.equals(calls.incomingId())) {
                        calls.decline();
                    }
                }, false);
            }
        } finally {
            measuring = null;
        }
    }
}
