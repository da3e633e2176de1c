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
import java.awt.AWTError;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import neutron.core.net.senden.SendenChat;
import neutron.core.net.senden.SendenDiscordImport;
import neutron.core.net.senden.SendenDownload;
import neutron.core.net.senden.SendenSearchStore;
import neutron.core.net.senden.SendenSession;
import neutron.core.portable.menu.ClickGuiShell;
import neutron.core.portable.menu.MenuControls;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.render.SystemFonts;
import neutron.core.text.TextClusters;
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
    /**
     * Multiplies logical sizes into pixel sizes whenever previews are requested.
     */
    private float scale = 1;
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
    /**
     * One text buffer reused as the invite code, server name, report reason and Discord chat
     * filter, depending on the tool.
     */
    private final TextBuffer query;
    private final TextBuffer draftPath;
    private final TextBuffer backupPass;
    private final TextBuffer key;
    /**
     * These bounds start at negative and positive infinity, so every vertical position counts as
     * inside them until they are narrowed.
     */
    private float hitTop = Float.NEGATIVE_INFINITY;
    /**
     * Positive infinity leaves hit regions uncapped; the profile bio lowers it while it paints and
     * restores it afterwards.
     */
    private float hitBottom = Float.POSITIVE_INFINITY;
    private final List<Hit> hits = new ArrayList<>();
    private Tab tab = Tab.DIRECT;
    /**
     * inviteInput is the code last sent for preview. createdInvite, once non-empty, replaces the
     * invite form with the new link.
     */
    private String inviteInput = "", createdInvite = "";
    /**
     * Picker positions for a new invite, reset to 3 and 0 each time INVITE_CREATE opens.
     */
    private int expiryIndex, usesIndex;
    /**
     * EXPIRY_HOURS and EXPIRY_LABELS are matched by index through expiryIndex (0 to "Never", 24 to
     * "1 day", 720 to "30 days"), so both arrays must keep the same length and order.
     */
    private static final int[] EXPIRY_HOURS = {0, 1, 24, 168, 720};
    /**
     * 0 is shown as "Unlimited".
     */
    private static final int[] MAX_USES = {0,1,5,10,25,100};
    private static final String[] EXPIRY_LABELS = {"Never", "1 hour", "1 day", "7 days", "30 days"};
    private static final int INVITE_HEIGHT = 122;
    /**
     * toolScroll counts rows, not pixels, and is clamped by each view against its own row count.
     */
    private Tool tool = Tool.NONE; private int toolScroll; private String channelListTitle;
    private SendenFriendPicker friendPicker;
    private SendenPeople.Tab friendsTab = SendenPeople.Tab.ALL;
    private final TextBuffer friendUsername;

  /**
   * Tile keys of the form "cam:<id>" or "screen:<id>"; entries whose tile no longer exists are
   * dropped on each tile draw.
   */
  private final Set<String> pinnedTiles = new LinkedHashSet<>();
    private boolean showRoster;
    private boolean hideNonVideo;

  /**
   * Empty means no tile is focused and all tiles share the stage.
   */
  private String focusedTile = "";
    /**
     * Buffer that receives typing; null when the open tool handles its own input, such as CALL,
     * PROFILE, PROFILE_EDIT, SERVER_ADMIN, DATA or IMPORT.
     */
    private TextBuffer focus;

	/**
	 * selected is the message id that the link, pin and delete actions in drawMessage act on;
	 * revealedKey is wrapped below the key controls while it is non-empty.
	 */
	private String selected = "", revealedKey = "";
    /**
     * Index of the first visible sidebar row; drawNavigation clamps it every frame, so any value
     * set here is safe to read back.
     */
    private int sidebarScroll;
    /**
     * Pixels scrolled up from the newest message; 0 means the latest rows are in view, which is
     * the only state that marks messages read.
     */
    private int historyScroll;
    private String profileId = "";
    private String friendship = "";
    private String requestDirection = "";
    private String profileServer = "";
    /**
     * Fallback that lets selectedMessage find a pinned message not present in the loaded history.
     */
    private Map<?, ?> pinnedMessage;
	/**
	 * reactionEmoji tells the REACTORS view which reaction to list; saveGif carries a GIF id into
	 * COLLECTIONS and is cleared when that view is opened from the Saved GIFs button.
	 */
	private String reactionEmoji = "", saveGif = "";
  /**
   * While non-empty, the reactors view offers a "Load more" button.
   */
  private String reactorsCursor = "";
    private String collection = "";
    private String collectionName = "";
	/**
	 * Message being replied to; while it is empty, drawMessage shows a fixed "unavailable" excerpt
	 * instead of its content.
	 */
	private Map<?, ?> quoted = Collections.emptyMap();
    private List<Map<?, ?>> options = Collections.emptyList();
    private float sidebarEnd;
    /**
     * Left edge of the member column, or positive infinity when the column is not drawn this
     * frame.
     */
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
    /**
     * System.nanoTime() at which the next search page should be requested; 0 means no request is
     * pending.
     */
    private long searchDeadline;
    /**
     * System.nanoTime deadline for the jump highlight, 1.2 seconds after a jump lands.
     */
    private long flashUntil;
    private boolean searchBusy;
    private boolean searchMore;
    /**
     * Set when the search tool is opened from the storage screen's "Chat index" button.
     */
    private boolean searchSettings;
    private String flashId = "";
    /**
     * Index revision the current results belong to. `cancelSearch` sets it to -1 so the next
     * `drawSearch` sees a mismatch with `inbox.indexRevision` and starts over.
     */
    private long searchRevision = -1;
    private final SendenFileInput fileInput = new SendenFileInput();
    /**
     * Either of these being non-null makes draw paint only that screen and skip the conversation.
     */
    private MediaRef viewer;
    private List<MediaRef> gallery = Collections.emptyList();
    private int galleryIndex;
    /**
     * Viewer zoom, kept between 1 and 8 by zoomBy; panX and panY are clamped to the overflow on
     * every frame.
     */
    private float zoom=1;
    private float panX;
    private float panY;
    private float dragX;
    private float dragY;
    private boolean panning;
    private final Map<String, Boolean> revealedMedia = boundedCache();
    /**
     * Link waiting for the user's confirmation, used by drawConfirmation; null when there is none.
     */
    private SendenLinks destination;
    /**
     * Label of the hovered icon or rail entry; the picker resets it to empty.
     */
    private String tooltip = "";
    private TextEditor.Caret caret;
    /**
     * Index of the first visible wrapped address line in the confirmation dialog; clamped on every
     * draw.
     */
    private int promptScroll;
    private final Map<String, List<SendenEmoji.Entry>> pickerGroups = new LinkedHashMap<>();
    /**
     * pickerQuery, pickerOwn and pickerServer are the cache keys compared at the start of
     * rebuildPicker.
     */
    private String pickerQuery; private List<SendenEmoji.Entry> pickerOwn, pickerServer;
    private int pickerSelection;
    private int pickerVisible;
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
    private int pickerHeight;
    private static final String[] CATEGORY_ICONS =
            {"\uf118", "\uf007", "\uf1b0", "\uf5d1", "\uf1b9", "\uf11b", "\uf0eb", "\uf005", "\uf024"};
    private String menuId;
    private String deleting;
    private boolean accountMenu;
    /**
     * When either flag's form or a community is open, Back in Voting or Support returns to
     * openCommunity instead of closing.
     */
    private boolean communityPast, newCommunityForm;
    private boolean rewriteConsent;
    private String communityId = "";
    private String communityCursor = "";
    /**
     * Vote code chosen in the detail view, for example YES, DEFER or NO; prefilled from the user's
     * existing ballot.
     */
    private String ballot = "";
    private int ticketCategory;
    private Map<?, ?> communityDetail = Collections.emptyMap();
    private List<String> communityLines = Collections.emptyList();
    /**
     * Width the community lines were wrapped for; -1 forces a rewrap on the next draw.
     */
    private float communityTextWidth = -1.0F;
    private final List<TextBuffer> communityFields = new ArrayList<>();
    /**
     * Indexed by ticketCategory, which the category button cycles through.
     */
    private static final String[] TICKET_TYPES = {
            "QUESTION", "SUPPORT", "DATA_DELETION", "VOTE_DISPUTE", "OTHER"};
    /**
     * Matched by index with PROPOSAL_LABELS, for example "tldr" is shown as "Summary", so
     * reordering one array means reordering the other.
     */
    private static final String[] PROPOSAL_FIELDS =
            {"title", "tldr", "description", "whatChanges", "positives", "negatives"};
    private static final String[] PROPOSAL_LABELS =
            {"Title", "Summary", "Description", "What changes", "Positive points", "Negative points"};
    private String toast = "";
    /**
     * System.nanoTime deadline for the toast, set by toast(String).
     */
    private long toastExpiry;
    /**
     * Index of the first visible rail entry, clamped the same way as sidebarScroll.
     */
    private int railScroll;
    private int reportCategory;
    /**
     * Report priority starts at 3 rather than 0, and serviceRequest starts at -1.
     */
    private int reportPriority = 3;
    private int serviceRequest = -1;

    /**
     * Underscores become spaces only for display; the stored names keep them.
     */
    private static final String[] REPORT_CATEGORIES = {"SPAM", "HARASSMENT", "HATE_SPEECH", "VIOLENCE_THREATS", "CHILD_SAFETY", "SEXUAL_CONTENT", "SELF_HARM", "ILLEGAL_ACTIVITY", "IMPERSONATION", "MALWARE_PHISHING", "OTHER"};

    private float menuX;
    private float menuY;
    private final List<Hit> messageHits = new ArrayList<>();
    /**
     * Width that rowHeight wraps captions to and fits media into.
     */
    private float timelineWidth;
    /**
     * Reset to -1 by draw whenever the layout caches are cleared, so the history position is
     * worked out again from fresh layouts.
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
    /**
     * Frame used only for measuring text in rowHeight; while null, captions measure as zero
     * height.
     */
    private UiFrame measuring;
    /**
     * Keyed only by message text, so layoutText() clears it whenever the wrap width changes.
     */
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
     * Lets the first signed-in frame move focus to the composer and open the vault tool once when
     * the vault is locked or damaged.
     */
    private boolean lastSignedIn;
    private boolean narrowList;
    private boolean membersShown = true;
    private String unreadAt = "";
    /**
     * Message id to scroll to on the next frame; draw consumes it whether or not the id is found.
     */
    private String pendingJump;
    private int unreadCount;
    /**
     * Frame counter passed to animationTime along with System.nanoTime, so animated avatars and
     * banners advance.
     */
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

/*
 * Draws one frame of the Senden chat panel and registers the click areas for that frame. When
 * signed out it shows a centred sign-in form. A pending account deletion or the profile editor
 * takes the whole panel. Otherwise it draws a navigation list, a conversation header, a timeline
 * that only measures and paints the visible rows, and a composer. Each drawn control adds a Hit
 * whose Runnable runs later on input, so the lambdas read and change the same fields (tool, tab,
 * focus, selected, historyScroll). Timeline position is cached across frames in historyFirst and
 * historyHeight.
 */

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
                hit(cx, row.y, cw, row.height, () -> selected = id);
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

/*
 * Draws the chat surface each frame in immediate mode: the server and group rail, the sidebar of
 * channels or conversations, the account menu and the composer picker. Drawing reads hover from
 * mouseX and mouseY and passes each clickable rectangle with its action to hit. Shared fields such
 * as tab, tool, channelListTitle, the scroll offsets and tooltip are set by those actions and read
 * on the next draw. Overlays empty hits and messageHits before drawing their own controls, so they
 * must be drawn after the main layout. rowHeight needs measuring and timelineWidth set first; with
 * measuring null, caption text adds no height.
 */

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

/*
 * Draws a message's media as tiles, a full-window viewer over them, the pending attachments of the
 * current draft, and avatars and profile banners. A message map becomes MediaRef values in
 * mediaRefs; mediaTile draws each one and fetches images through lookup. A click calls openViewer,
 * which fills gallery and viewer, and drawViewer then paints that item with zoom and pan. Each
 * drawn control registers its click area through hit, and drawViewer clears hits first so only the
 * viewer's areas are live. Asynchronous callbacks compare the captured draft or item against
 * composition or viewer and drop results that are no longer current.
 */

    /// Message text without its GIF links.
    private static String caption(String content){
        // A cheap check that spares the regex for text without links.
        if(content.contains("://")){
            Matcher gif=SendenMedia.GIF.matcher(content);
            // The links are removed and the spaces around them trimmed, so "look <gif link>"
            // becomes "look".
            if(gif.find()) content=gif.replaceAll("").trim();
        }
        return SendenInbox.messageDisplayText(content);
    }

    /// PNG, APNG, GIF and WebP attachments, by MIME type or else by file name.
    static boolean imageAttachment(Map<?,?> file){
        String mime=SendenInbox.string(file,"mimeType").toLowerCase(Locale.ROOT);
        if(mime.startsWith("image/"))
            return mime.equals("image/png")||mime.equals("image/apng")||mime.equals("image/gif")||mime.equals("image/webp");
        String name=SendenInbox.string(file,"filename").toLowerCase(Locale.ROOT);
        return name.endsWith(".png")||name.endsWith(".apng")||name.endsWith(".gif")||name.endsWith(".webp");
    }

    /// A message's GIF links and attachments, at most 32. Attachments of an
    /// outbox entry refer to its local files.
    private List<MediaRef> mediaRefs(Map<?, ?> message, String body) {
        List<MediaRef> media=new ArrayList<>();
        // GIF links come first and use the regex's first group as their id.
        if(body.contains("://")){
            java.util.regex.Matcher gifs=SendenMedia.GIF.matcher(body);
            while(media.size()<32&&gifs.find())
                media.add(new MediaRef(gifs.group(1),"GIF",true));
        }
        // When the message is still in the outbox, attachment ids are built from the entry id and
        // the ordinal, for example "e1/0" and "e1/1".
        SendenOutbox.Entry entry=inbox.outbox.get(SendenInbox.string(message, "id"));
        int ordinal=0;
        for(Map<?,?> file:SendenInbox.rows(message.get("attachments"))){
            // GIFs and attachments share the 32 cap, so 30 GIFs leave room for only 2 attachments.
            if(media.size()==32) break;
            String id=entry==null?SendenInbox.string(file,"id"):entry.id+"/"+ordinal;
            MediaRef ref=new MediaRef(id,SendenInbox.string(file,"filename"),false);
            ref.mime=SendenInbox.string(file,"mimeType");
            if(file.get("size") instanceof Number size) ref.bytes=size.longValue();
            // A size of -1 passes the 16000000-byte check, so an attachment of unknown size can
            // still be a picture.
            ref.picture=ref.bytes<=16000000L&&imageAttachment(file);
            if(entry!=null){ref.outboxId=entry.id;ref.fileIndex=ordinal;}
            media.add(ref);ordinal++;
        }
        // The key joins room, message id, position and media id, so the same media in two messages
        // is revealed separately.
        for(int i=0;i<media.size();i++) media.get(i).revealKey=draftRoom+"/"+SendenInbox.string(message,"id")+"/"+i+"/"+media.get(i).id;
        return media;
    }

    /// Result for an outbox file that is no longer there.
    private static final SendenMedia.Item UNAVAILABLE_IMAGE=new SendenMedia.Item("",null);
    /**
     * Returns null while no preview source exists, which the tiles show as loading. Outbox media
     * uses the local file at its longest side; GIFs and attachments take separate requests.
     */
    private SendenMedia.Item lookup(MediaRef media,float width,float height){
        if(inbox.previews==null) return null;
        if(media.outboxId!=null){
            SendenOutbox.Entry entry=inbox.outbox.get(media.outboxId);
            Path file=entry==null?null:entry.previewFile(media.fileIndex);
            // For example, a 200×100 box at scale 2 requests a 400-pixel local preview.
            return file==null?UNAVAILABLE_IMAGE:inbox.previews.local(file,Math.max(width,height)*scale);
        }
        return media.gif?inbox.previews.get(media.id,true,width*scale,height*scale)
            :inbox.previews.attachment(media.id,width*scale,height*scale);
    }

    /// Aspect-fit rectangle of the given source size inside the box.
    static PixelRect fitImage(float x,float y,float maxW,float maxH,float naturalW,float naturalH){
        // Math.max(1,…) prevents division by zero. Example: a 300×200 box and a 600×200 source
        // give fit=min(0.5,1)=0.5, so the result is 300×100.
        float fit=Math.min(maxW/Math.max(1,naturalW),maxH/Math.max(1,naturalH));
        return new PixelRect(x,y,naturalW*fit,naturalH*fit);
    }

    private boolean covered(MediaRef media){
        // Local outbox files and non-visual files are never covered, whatever the blur setting.
        return inbox.blurMedia&&media.visual()&&media.outboxId==null&&!revealedMedia.containsKey(media.revealKey);
    }

    /// Media tile: a reveal cover, a file card or an aspect-fitted image;
    /// clicking it opens the viewer.
    private void mediaTile(UiFrame p,List<MediaRef> group,MediaRef media,float x,float y,float maxW,float maxH){
        // A covered tile's only action is revealing. It returns early, so the media is neither
        // looked up nor opened.
        if(covered(media)){
            p.canvas.rounded(x,y,maxW,maxH,theme.tileRadius,theme.tile);
            clipped(p,"Click to reveal "+media.type().toLowerCase(java.util.Locale.ROOT),x+10,y+maxH/2-9,maxW-20,0xffaaaaaa);
            hit(x,y,maxW,maxH,()->revealedMedia.put(media.revealKey,Boolean.TRUE));return;
        }
        if(!media.picture){
            p.canvas.rounded(x,y,maxW,maxH,theme.tileRadius,theme.tile);
            p.textCenteredY(UiFont.ACTION_ICON,media.icon(),x+10,y+maxH/2,theme.accent);
            clipped(p,media.name,x+34,y+3,maxW-42,-1);
            clipped(p,media.type()+(media.bytes>=0?" · "+fileSize(media.bytes):""),x+34,y+23,maxW-42,0xffaaaaaa);
            hit(x,y,maxW,maxH,()->openViewer(group,media));return;
        }
        SendenMedia.Item item=lookup(media,maxW,maxH);
        if(item!=null&&item.thumbnail!=null){
            /// Record the source size once and invalidate the history layout.
            String key=(media.gif?"gif/":"file/")+media.id;
            // The first time a size is seen, it is stored and the history layout is invalidated,
            // because the space this media takes may change.
            if(!mediaDimensions.containsKey(key)){mediaDimensions.put(key,new int[]{item.thumbnail.sourceWidth,item.thumbnail.sourceHeight});historyFirst=-1;}
            BufferedImage first=item.thumbnail.frame(0L);
            // Fitted to the first frame's size, and the click area covers only the drawn image,
            // not the whole box.
            PixelRect tile=fitImage(x,y,maxW,maxH,first.getWidth(),first.getHeight());
            drawThumbnail(p,item,x,y,tile.width,tile.height);
            hit(x,y,tile.width,tile.height,()->openViewer(group,media));
        }else{
            p.canvas.rounded(x,y,maxW,maxH,theme.tileRadius,theme.tile);
            // null means the preview is still loading; an item without a thumbnail means it is
            // unavailable.
            clipped(p,item==null?"Loading image…":"Image unavailable",x+8, y+maxH/2-9,maxW-16,0xffaaaaaa);
            // Only the outbox sentinel gets no click area; other unavailable items still open the
            // viewer.
            if(item!=UNAVAILABLE_IMAGE) hit(x,y,maxW,maxH,()->openViewer(group,media));
        }
    }

    static String fileSize(long bytes){
        // Binary units: 1536 gives "1.5 KiB", and 16000000 gives "15.3 MiB".
        if(bytes<1024) return bytes+" B";
        if(bytes<1024*1024) return String.format(java.util.Locale.ROOT,"%.1f KiB",bytes/1024.0);
        return String.format(java.util.Locale.ROOT,"%.1f MiB",bytes/1048576.0);
    }
    private void openViewer(List<MediaRef> group,MediaRef item){
        gallery=new ArrayList<>();
        // A non-GIF picture or video opens with every such sibling in the group as a gallery; a
        // GIF or a plain file opens alone.
        if(item.visual()&&!item.gif){
            for(MediaRef candidate:group)if(candidate.visual()&&!candidate.gif) gallery.add(candidate);
        }else gallery.add(item);
        // indexOf always finds the item, because it was added to the gallery in either branch.
        showItem(gallery.indexOf(item));
    }
    private void showItem(int position){
        // Positions out of range are ignored, so Previous and Next cannot go past the ends.
        if(position<0||position>=gallery.size()) return;
        galleryIndex=position;viewer=gallery.get(position);
        // Every item starts unzoomed and centred, and any drag in progress ends.
        zoom=1;panX=panY=0;panning=false;
    }
    private void zoomBy(int direction){
        // Each step multiplies or divides by 1.5 and clamps the result: 1 becomes 1.5 and then
        // 2.25, and zooming out from 1.5 lands back on 1.
        if(!viewer.picture||covered(viewer)) return;
        zoom=Math.max(1,Math.min(8,zoom*(direction>0?1.5f:1/1.5f)));
    }

    /// Saves the original GIF or attachment to a path the user chooses.
    private void saveMedia(MediaRef media){
        SendenSession session=inbox.session();
        // Only GIFs are looked up here, to learn the source format for the extension; attachments
        // keep their own file name.
        SendenMedia.Item item=media.gif?lookup(media,32,32):null;
        String extension=item==null||item.thumbnail==null?"":"."+item.thumbnail.sourceFormat;
        String suggested=SendenDownload.suggestedName(media.gif?media.id+extension:media.name);
        // Once a destination is chosen, the bytes are fetched and written in a job. A toast
        // reports the saved file name, or gives a separate message when the file already exists.
        fileInput.save(suggested, destination->inbox.job(()->{
            byte[] bytes=media.gif?session.gifImage(media.id):session.attachmentImage(media.id);
            SendenDownload.save(destination,bytes);return destination.getFileName().toString();
        },path->toast("Saved "+singleLine(path)),error->toast(error instanceof FileAlreadyExistsException?"File exists. Choose a new name.":"Could not save this file privately"),()->{}),this::toast);
    }
    private void viewerUrl(MediaRef target,Consumer<String> receive){
        SendenSession session=inbox.session();
        // Resolves the URL in the background and hands it on only if the same item is still on
        // screen.
        inbox.run("Resolve media",()->target.gif?session.gifUrl(target.id).toASCIIString():session.attachmentUrl(target.id),value->{
            if(viewer==target) receive.accept(value);
        });
    }
    private void drawViewer(UiFrame p){
        // Clears the earlier click areas and reserves 24 px of width and 110 px of height for the
        // border, the header and the action bar.
        hits.clear();float width=p.bounds.width,height=p.bounds.height,imageWidth=width-24,imageHeight=height-110;MediaRef media=viewer;
        p.canvas.rect(0,0,width,height,theme.window);
        String position=gallery.size()>1?(galleryIndex+1)+" / "+gallery.size()+"   ":"";
        clipped(p,position+media.name,12,16,width-172,-1);
        if(galleryIndex>0) icon(p,width-158,9,30,26,"\uf053","Previous",()->showItem(galleryIndex-1));
        if(galleryIndex+1<gallery.size()) icon(p,width-124,9,30,26,"\uf054","Next",()->showItem(galleryIndex+1));
        button(p,width-78,9,64,"Close",()->viewer=null,false);
        if(media.outboxId==null){
            // The three buttons and their 5-px gaps take 72+5+144+5+86=312 px, and this centres
            // them.
            float actions=(width-312)/2;
            button(p,actions,height-38,72,"Save as",()->saveMedia(media),false);
            button(p,actions+77,height-38,144,"Open in browser",()->viewerUrl(media,this::confirmLink),false);
            button(p,actions+226,height-38,86,"Copy URL",()->viewerUrl(media,this::copy),false);
        }
        if(covered(media)){
            // Covered media shows only the reveal button and returns before any image is
            // requested.
            button(p,(width-128)/2,height/2-13,128,"Reveal media",()->revealedMedia.put(media.revealKey,Boolean.TRUE),false);return;
        }
        // Requested at the zoomed size, so zooming in asks for a sharper preview.
        SendenMedia.Item item=media.picture?lookup(media,imageWidth*zoom,imageHeight*zoom):null;
        if(item!=null&&item.thumbnail!=null){
            /// Fit the source size, apply the zoom and keep the pan inside the overflow.
            PixelRect fit=fitImage(0,0,imageWidth,imageHeight,item.thumbnail.sourceWidth,item.thumbnail.sourceHeight);
            float drawnWidth=fit.width*zoom,drawnHeight=fit.height*zoom;
            // Adds the pointer movement since the last frame, then moves the anchor to the current
            // position.
            if(panning){panX+=mouseX-dragX;panY+=mouseY-dragY;dragX=mouseX;dragY=mouseY;}
            // The pan may reach half the overflow on each side. A 400-px fit at zoom 2 draws 800
            // px in a 400-px area, so panX stays within ±200.
            float marginX=Math.max(0,(drawnWidth-imageWidth)/2),marginY=Math.max(0,(drawnHeight-imageHeight)/2);
            panX=Math.max(-marginX,Math.min(marginX,panX));panY=Math.max(-marginY,Math.min(marginY,panY));
            // Drawing is clipped to the image area, and the finally block restores the clip even
            // if drawing fails.
            p.canvas.pushClip(12,42,imageWidth,imageHeight);
            try{drawThumbnail(p,item,(width-drawnWidth)/2+panX,42+(imageHeight-drawnHeight)/2+panY,drawnWidth,drawnHeight);}
            finally{p.canvas.popClip();}
            hit(12,42,imageWidth,imageHeight,()->{panning=true;dragX=mouseX;dragY=mouseY;});
            p.text(UiFont.CAPTION,"Scroll to zoom · Drag to pan · "+Math.round(zoom*100)+"%",12,height-64,0xffaaaaaa);
        }else{
            String notice=media.picture?(item==null?"Loading image…":"Image unavailable"):
                media.type()+(media.bytes>=0?" · "+fileSize(media.bytes):"");
            clipped(p,notice,18,height/2-20,width-36,-1);
            if(media.outboxId==null) clipped(p,"Save the original or open it in your browser.",18,height/2+4,width-36,0xffaaaaaa);
        }
        if(!inbox.status.isEmpty()) clipped(p,inbox.status,12,height-88,width-24,-1);
        // A whole-window area that closes the viewer, registered after all the others.
        hit(0,0,width,height,()->viewer=null);
    }
    private void drawPending(UiFrame p,float x,float y,float width){
        // pages is the index of the last page: 9 files give 2, so pages 0 to 2. With no files it
        // is 0 and nothing is drawn.
        int files=composition.files.size(),pages=(files-1)/4;composition.previewPage=clamp(composition.previewPage,0,pages);
        if(pages>0){
            // The page buttons take 36 px; the clamp on the next frame undoes a step past either
            // end.
            button(p,x+width-33,y,31,"\u2039",()->composition.previewPage--,false);button(p,x+width-33,y+26,31,"\u203a",()->composition.previewPage++,false);width-=36;
        }
        // Tiles are at most 134 px wide; a width of 400 with 3 files gives about 133 px each.
        int first=composition.previewPage*4;float each=Math.min(134,width/Math.min(4,files));
        for(int i=first;i<Math.min(first+4,files);i++,x+=each){
            Path file=composition.files.get(i);String name=file.getFileName().toString();p.canvas.rounded(x,y,each-3,52,theme.tileRadius,theme.tile);
            if(inbox.previews!=null){
                SendenMedia.Item preview=inbox.previews.local(file,64*scale);
                if(preview!=null&&preview.thumbnail!=null) drawThumbnail(p,preview,x+2,y+2,each-32,30);
            }
            clipped(p,name,x+3,y+32,each-6,-1);
            button(p,x+each-29,y+1,25,"×",()->removeFile(composition,file),false);
        }
    }
    /**
     * A file is released only if it was actually in the draft.
     */
    private void removeFile(Draft draft,Path file){if(draft.files.remove(file))fileInput.release(file);}

    private boolean canAttach(){return viewer==null&&destination==null&&deleting==null&&menuId==null&&inbox.target!=null&&!inbox.target.voice&&composition.editId==null&&inbox.target.allows(9)&&inbox.target.allows(12);}
    /// Dropped files are added only while no tool is open and attaching is allowed.
    public void drop(List<Path> files){if(tool!=Tool.NONE||!canAttach())return;addFiles(composition,files);}
    private void addFiles(Draft draft,List<Path> files){
        for(Path file:files){
            // A path without a file name, such as a root, is rejected and released.
            if(file.getFileName()==null){inbox.status="Choose an existing file";fileInput.release(file);continue;}
            // A duplicate is skipped without being released, because the draft still holds it.
            if(draft.files.contains(file)) continue;
            if(draft.files.size()>=16){inbox.status="Up to 16 files per message";fileInput.release(file);continue;}
            // The file is added at once and checked in the background. An empty reason accepts it;
            // a reason or a read error removes it and sets the status only if this draft is still
            // current.
            draft.files.add(file);
            inbox.job(()->{
                if(!Files.isRegularFile(file)) return "Choose an existing file";
                return Files.size(file)>16000000L?"Files must be 16 MB or smaller":"";
            },reason->{
                if(!reason.isEmpty()&&draft.files.contains(file)){removeFile(draft,file);if(composition==draft) inbox.status=reason;}
            },error->{if(draft.files.contains(file)){removeFile(draft,file);if(composition==draft)inbox.status="Cannot read file";}},()->{});
        }
    }
    private void desktopInput(boolean file){
        if(!canAttach()) return;
        Draft draft=composition;
        // Results that arrive after the draft changed or attaching became disallowed are released
        // instead of added.
        fileInput.request(file,files->{
            if(draft==composition&&canAttach()){
                // If a non-file request returns nothing, the focused text buffer receives key 47.
                if(!files.isEmpty()){if(file)closeTool();addFiles(draft,files);}
                else if(!file&&focus==draft.text)draft.text.key(47,true,false);return;
            }
            for(Path path:files)fileInput.release(path);
        },message->{if(composition==draft){if(!file&&focus==draft.text)draft.text.key(47,true,false);inbox.status=message;}});
    }

    private void jumpTo(String messageId){pendingJump=messageId;}
    void roomIcon(UiFrame p,String hash,float x,float y,float side){
        // A room without an icon hash gets a plain tile with a glyph instead of a portrait.
        if(hash==null||hash.isEmpty()){p.canvas.rect(x,y,side,side,theme.tile);glyph(p,"\uf500",x+side/2,y+side/2,0xffaaaaaa);return;}
        portrait(p,hash,"",x,y,side);
    }
    /**
     * Users without a username share the seed "?".
     */
    private static String seed(Map<?,?> user){String username=SendenInbox.string(user,"username");return username.isEmpty()?"?":username;}

    /// Avatar with a presence dot in its lower right corner.
    private void personTile(UiFrame p,Map<?,?> user,float x,float y,float side){
        portrait(p,SendenInbox.string(user,"avatarHash"),seed(user),x,y,side);
        String status=SendenInbox.string(user,"status");if(status.isEmpty())return;
        // Four known statuses pick a dot colour; any other non-empty status falls back to a fixed
        // one.
        int dot=status.equals("ONLINE")?0xff3ba55c:status.equals("IDLE")?0xfffaa61a:status.equals("DND")?0xffed4245:0xffaaaaaa;
        float size=side<=20?6:8;
        // A square in the window colour is drawn 1 px larger behind the dot to frame it.
        p.canvas.rect(x+side-size+1,y+side-size+1,size,size,theme.window);p.canvas.rect(x+side-size+2,y+side-size+2,size-2,size-2,dot);
    }
    /// Stable fallback colour derived from a hash of the username.
    static int defaultAvatarColor(String seed){
        // djb2-style hash that wraps on int overflow. For "?" it is 5381×33+63=177636.
        int hash=5381;for(int i=0;i<seed.length();i++) hash=hash*33+seed.charAt(i);
        // The unsigned view keeps hue non-negative; 177636%360=156 gives a hue of 156/360. The
        // unsigned shifts give s=(55+346%30)/100=0.71 and l=(40+1%35)/100=0.41.
        float hue=Integer.toUnsignedLong(hash)%360/360f;
        float s=(55+(hash>>>9)%30)/100f;float l=(40+(hash>>>17)%35)/100f;
        // Converts HSL to the HSB that Color expects: v=0.41+0.71×0.41≈0.70 and saturation
        // 2×(1−0.41/0.70)≈0.83.
        float v=l+s*Math.min(l,1-l);return Color.HSBtoRGB(hue,2*(1-l/v),v);
    }

    /// 44-px banner in the profile colour (or the accent), covered by the
    /// banner image aspect-filled and centred once it is available.
    void profileBanner(UiFrame p,Map<?,?> user,float x,float top,float width){
        String color=SendenInbox.string(user,"profileColor");
        // Only an exact "#RRGGBB" is used, with full opacity added; anything else falls back to
        // the accent.
        int fill=color.matches("#[a-fA-F0-9]{6}")?0xff000000|Integer.parseInt(color.substring(1),16):theme.accent;
        p.canvas.rounded(x,top,width,44,3,fill);
        String banner=SendenInbox.string(user,"bannerHash");
        SendenMedia.Item shown=inbox.previews==null?null:inbox.previews.banner(banner,width*scale,44*scale);
        if(shown!=null&&shown.thumbnail!=null){
            BufferedImage frame=shown.thumbnail.frame(shown.animationTime(drawNumber,System.nanoTime()),width*scale,44*scale);
            // Scales the image to cover the banner: a 600×100 frame in a 300-wide banner uses
            // max(0.5,0.44)=0.5, drawn at 300×50 and offset by −3 px so it is cropped equally top
            // and bottom.
            float coverage=Math.max(width/frame.getWidth(),44f/frame.getHeight()),drawnWidth=frame.getWidth()*coverage,drawnHeight=frame.getHeight()*coverage;
            p.canvas.pushClip(x,top,width,44);
            try{p.canvas.thumbnail(frame,x+(width-drawnWidth)/2,top+(44f-drawnHeight)/2,drawnWidth,drawnHeight);}
            finally{p.canvas.popClip();}
        }
    }

    /// Avatar image, or a brand mark in the seed's colour while none is available.
    void portrait(UiFrame p,String hash,String seed,float x,float y,float side){
        // A null hash is requested as an empty one, and the size is in pixels, so the avatar is
        // sharp at any scale.
        float pixels=side*scale;SendenMedia.Item picture=inbox.previews==null?null:inbox.previews.avatar(hash==null?"":hash,pixels);
        if(picture!=null&&picture.thumbnail!=null) p.canvas.thumbnail(picture.thumbnail.frame(picture.animationTime(drawNumber,System.nanoTime()),pixels,pixels),x,y,side,side);
        else brandMark(p,x,y,side,defaultAvatarColor(seed));
    }

/*
 * Holds the state of the chat workspace: a draft for each conversation, the side tool that is
 * open, scroll positions, and the community voting and support forms. Opening a room goes through
 * open, then syncDraft, then closeTool, which swaps in that room's draft and resets the per-room
 * view state. Every switch of tool increments optionRequest. Asynchronous callbacks capture that
 * counter and discard their result once it has moved, so a late reply for an old tool never
 * overwrites the current one. Community loads and submits also set serviceRequest so the drawing
 * code can show loading and ignore repeated submits.
 */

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

/*
 * Draws one contextual tool at a time inside a given rectangle, chosen by the tool field, and
 * redraws it every frame. drawTool routes each tool to its own drawer, and the remaining pickers
 * share a title, Back button and status line. Buttons take lambdas that run on click, so their
 * results arrive after the frame that drew them. Asynchronous callbacks capture optionRequest and
 * act only if it is unchanged, which drops results meant for a tool that has since been left. The
 * query buffer and toolScroll are shared by every tool that needs a text field or a scrolled list.
 */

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

/*
 * Renders the chat panel's tool views in immediate mode: each draw method lays out text, buttons
 * and click regions inside a rectangle, reads live state from the inbox and its calls object, and
 * moves between views through openTool and closeTool. One scroll field is shared by every list
 * view, and in the tile grid it serves as the page index instead, so each view clamps or replaces
 * it on every frame. drawCall picks between the incoming-call prompt, the in-call controls and a
 * start prompt. While in a call, it hands the area below the controls either to drawTiles or to a
 * people list. When no tiles are drawn, hideCameras empties the set of visible camera streams. The
 * tile focus and pins last between frames and are pruned against the tiles that currently exist.
 */

  /**
   * KEYS, LABELS and PREVIEWS are read by the same index, and a row gets a test button only when
   * its index is below the PREVIEWS length.
   */
  private void drawSounds(UiFrame p, float x, float y, float w, float h) {
    p.text(UiFont.TITLE, "Sounds", x, y + 3, 0xFFFFFFFF);
    button(p, x + w - 60, y, 60, "Back", this::closeTool, false);
    clipped(p, "Sound volume", x, y + 43, w / 2, 0xFFFFFFFF);
    int volume = inbox.sounds.volume;
    float start = x + w * .48f;
    float track = w * .52f - 52;
    p.canvas.rounded(start, y + 48, track, 4, 2, 0x0AFFFFFF);
    // Knob is 8 px wide, so 4 is subtracted to centre it; e.g. w = 500 gives track 208, and volume
    // 50 puts the centre at start + 104.
    p.canvas.rounded(start + track * volume / 100f - 4, y + 45, 8, 10, 3,
                     theme.accent);
    clipped(p, volume + "%", start + track + 8, y + 43, 46, 0xFFFFFFFF);
    // Clicking the slider track sets the volume and plays a sample
    hit(start - 4, y + 37, track + 8, 26, () -> {
      // The click region reaches 4 px past each end, so the raw value can fall outside 0–100 and
      // is clamped; with track 208, a click at start + 52 saves 25.
      inbox.saveVolume.accept(clamp(
          Math.round(100 * (mouseX - start) / track), 0, 100));
      inbox.sounds.preview(SendenSounds.Event.MESSAGE);
    });
    // Rows are 30 px tall, below a 69 px header and above the status line, and there is always at
    // least one row; e.g. h = 300 gives 6 rows.
    int visible = Math.max(1, (int) ((h - 92) / 30));
    // toolScroll may still hold an offset from a longer list in another view, so it is clamped to
    // this list's length.
    toolScroll = clamp(toolScroll, 0, Math.max(0, SendenSounds.KEYS.length -
                                                      visible));
    for (int i = toolScroll; i < Math.min(toolScroll + visible,
                                         SendenSounds.KEYS.length); i++) {
      String setting = SendenSounds.KEYS[i];
      boolean on = inbox.sounds.selected(setting);
      float at = y + 69 + (i - toolScroll) * 30;
      // Captures the state drawn in this frame, so a click always sends the opposite of what the
      // button shows.
      Runnable toggle = () -> inbox.updatePickerSettings(setting, !on, null);
      clipped(p, SendenSounds.LABELS[i], x, at + 5, w - 100, 0xFFFFFFFF);
      hit(x, at, w - 100, 26, toggle);
      if (i < SendenSounds.PREVIEWS.length) {
        SendenSounds.Event preview = SendenSounds.PREVIEWS[i];
        icon(p, x + w - 92, at, 28, 26, "\uf028", "Test sound",
             () -> inbox.sounds.preview(preview));
      }
      button(p, x + w - 58, at, 58, on ? "On" : "Off", toggle, on);
    }
    clipped(p, inbox.status, x, y + h - 22, w, 0xFFAAAAAA);
  }

  private void drawGroupIcon(UiFrame p, float x, float y, float w, float h) {
    p.text(UiFont.TITLE, "Group icon", x + 6, y + 3, 0xFFFFFFFF);
    button(p, x + w - 58, y, 58, "Back", () -> openTool(Tool.ROOM), false);
    // The shared query buffer holds the image path; a blank or whitespace-only path makes Upload
    // do nothing.
    field(p, query, "Image file path", x, y + 40, w, false);
    button(p, x, y + 74, 83, "Upload", () -> {
      String path = query.value();
      if (!path.trim().isEmpty())
        inbox.group("icon", path, () -> openTool(Tool.ROOM));
    }, false);
    // Both actions return to the room view only through the completion callback given to
    // inbox.group, and removal first asks for confirmation.
    button(p, x + 88, y + 74, 88, "Remove", () -> { if (confirm("Remove image")) inbox.group("removeIcon", "", () -> openTool(Tool.ROOM)); }, false);
    clipped(p, inbox.status, x, y + h - 22, w, 0xFFAAAAAA);
  }

  private void drawReactors(UiFrame p, float x, float y, float w, float h) {
    p.text(UiFont.TITLE, "Reactions", x + 6, y + 3, 0xFFFFFFFF);
    button(p, x + w - 58, y, 58, "Back", () -> openTool(Tool.MESSAGE), false);
    // e.g. h = 262 leaves room for 5 rows; after the loop, at points just below the last row,
    // which is where "Load more" is placed.
    float at = y + 40; int count = Math.max(0, (int) ((h - 102) / 30));
    toolScroll = clamp(toolScroll, 0, Math.max(0, options.size() - count));
    for (int i = toolScroll; i < Math.min(options.size(), toolScroll + count); i++, at += 30) {
      Map<?, ?> user = options.get(i);
      button(p, x, at, w, SendenInbox.label(user), () -> profile(SendenInbox.string(user, "id"), "", ""), false);
    }
    if (!reactorsCursor.isEmpty()) button(p, x, at, 95, "Load more", this::loadReactors, false);
  }

  private void drawConnection(UiFrame p, float x, float y, float w) {
    p.text(UiFont.TITLE, "Call connection", x, y + 3, 0xFFFFFFFF);
    button(p, x + w - 58, y, 58, "Back", () -> openTool(Tool.CALL), false);
    SendenCalls calls = inbox.calls;
    // With no call object, or a call that is not busy, only "Call ended" is shown and no
    // statistics are read.
    if (calls == null || !calls.busy()) {
      clipped(p, "Call ended", x, y + 40, w, 0xFFAAAAAA);
      return;
    }
    clipped(p, calls.status(), x, y + 40, w, theme.accent);
    clipped(p, calls.connectionInfo(), x, y + 65, w, 0xFFFFFFFF);
    // Index 0 is the ping, 1–3 are the rates for the three labels below, and 4–5 are byte totals;
    // negative ping or rate values are shown as a dash.
    long[] sample = calls.stats();
    if (sample == null) {
      return;
    }
    clipped(p, "Ping  " + (sample[0] < 0 ? "—" : sample[0] + " ms"), x,
            y + 94, w, 0xFFFFFFFF);
    List<Integer> history = calls.pingHistory();
    // Floor of 1 keeps the division below from being by zero, including when the history is empty.
    int max = history.isEmpty() ? 1 : Math.max(1, Collections.max(history));
    // Each bar is w/100 wide, capped at 3 px, so 100 entries always fit within w.
    float bar = Math.min(3f, w / 100f);
    for (int i = 0; i < history.size(); i++) {
      // Heights are scaled so the largest ping is 25 px and drawn upward from y + 143; e.g. 40 ms
      // against a max of 80 gives 12.5 px.
      float height = Math.max(1, 25f * history.get(i) / max);
      p.canvas.rect(x + i * bar, y + 143 - height, bar, height,
                    theme.accent);
    }
    String codec = calls.codec();
    String[] labels = {codec.isEmpty() ? "Audio sent" : "Audio · " + codec,
                       "Video sent",
                       "Incoming"};
    for (int i = 0; i < labels.length; i++) {
      long rate = sample[i + 1];
      clipped(p, labels[i] + "  " + (rate < 0 ? "—" : rate + " kbps"), x,
              y + 155 + 24 * i, w, 0xFFFFFFFF);
    }
    // Integer division floors to whole KiB, so 1500 bytes shows as 1.
    clipped(p, "Data  " + (sample[4] / 1024) + " KiB sent · " +
                   (sample[5] / 1024) + " KiB received",
            x, y + 229, w, 0xFFAAAAAA);
  }

  private void drawDevices(UiFrame p, float x, float y, float w, float h) {
    p.text(UiFont.TITLE, "Call devices", x + 6, y + 3, 0xFFFFFFFF);
    button(p, x + w - 58, y, 58, "Back", () -> openTool(Tool.CALL), false);
    if (inbox.calls == null || !inbox.calls.busy()) {
      clipped(p, "Call ended", x, y + 40, w, 0xFFAAAAAA);
      return;
    }
    List<String> devices = inbox.calls.devices();
    clipped(p, inbox.calls.connectionInfo(), x, y + 36, w, 0xFFFFFFFF);
    int count = Math.max(0, (int) ((h - 100) / 30));
    toolScroll = clamp(toolScroll, 0, Math.max(0, devices.size() - count));
    float at = y + 62;
    for (int i = toolScroll; i < Math.min(devices.size(), toolScroll + count);
         i++, at += 30) {
      // Each row: four space-separated fields, type and index in the middle, Base64 name last
      String[] row = devices.get(i).split(" ", -1);
      if (row.length != 4) {
        continue;
      }
      int type = Integer.parseInt(row[1]);
      int index = Integer.parseInt(row[2]);
      // Type 6 rows, labelled Mic below, are hidden when calls.canSpeak() is false.
      if (type == 6 && !inbox.calls.canSpeak()) {
        continue;
      }
      String name = new String(Base64.getDecoder().decode(row[3]),
                               StandardCharsets.UTF_8);
      // Type 6 is labelled Mic and 15 Camera, and every other type Speaker; a click passes the
      // row's own type and index back to calls.device.
      button(p, x, at, w,
             (type == 6 ? "Mic · " : type == 15 ? "Camera · " : "Speaker · ") +
                 SendenAlerts.senderLabel(name),
             () -> inbox.calls.device(type, index), false);
    }
    clipped(p, inbox.calls.status(), x, y + h - 25, w, 0xFFAAAAAA);
  }

  private void drawCall(UiFrame p, float x, float y, float w, float h) {
    SendenCalls calls = inbox.calls;
    p.text(UiFont.TITLE, "Voice call", x + 6, y + 3, 0xFFFFFFFF);
    button(p, x + w - 58, y, 58, "Back", this::closeTool, false);
    if (calls == null) return;
    float promptY = y + 70;
    // An offer is shown while ringing, or while idle when the calls object reports an offer for
    // the currently selected target.
    boolean offer = calls.ringing() ||
        (!calls.busy() && calls.offered(inbox.target));
    if (offer) {
      clipped(p, calls.incomingLabel(), x, y + 40, w, theme.accent);
    } else if (calls.busy()) {
      clipped(p, calls.status(), x, y + 40, w, theme.accent);
    } else {
      // Only in the idle state is the status wrapped, and promptY moves to just below the wrapped
      // text; otherwise it stays at y + 70.
      promptY = wrap(p, calls.status(), x, y + 40, w, theme.accent) + 4;
    }
    if (offer) {
      // The label is "Switch call" while another call is busy, "Accept" while ringing, and
      // otherwise "Join".
      button(p, x, y + 72, 84, calls.busy() ? "Switch call"
                                            : calls.ringing() ? "Accept"
                                                              : "Join",
             calls::accept, true);
      clipped(p, String.join(", ", calls.incomingParticipants()), x, y + 112,
              w, 0xFFAAAAAA);
      button(p, x + 88, y + 72, 84, "Decline", calls::decline, false);
    } else if (calls.busy()) {
      button(p, x + w - 153, y, 91, "Connection",
             () -> openTool(Tool.CONNECTION), false);
      button(p, x, y + 72, 90, "Hang up", calls::hangup, false);
      button(p, x + 94, y + 72, 112, "Call devices", () -> {
        openTool(Tool.DEVICES);
        calls.device(5, 0);
      }, false);
      // The button also shows while capturing even if sharing is no longer allowed, so a running
      // share can be stopped; the click passes null to stop or the current quality to start.
      if (calls.canShare() || calls.capturing())
      button(p, x + 210, y + 72, 110,
             calls.capturing() ? "Stop sharing" : "Share game",
             () -> calls.share(calls.capturing() ? null : inbox.quality), calls.capturing());
      boolean qualityControls = calls.canShare();
      if (qualityControls) { ShareQuality quality = inbox.quality;
        // Only 1440 gets the "(2K)" suffix, e.g. 720 shows "720p"; each click saves the next step
        // from nextHeight or nextRate.
        button(p, x, y + 136, 130, quality.height == 1440 ? "1440p (2K)" : quality.height + "p",
               () -> inbox.selectQuality(quality.nextHeight()), false);
        button(p, x + 134, y + 136, 80, quality.fps + " fps",
               () -> inbox.selectQuality(quality.nextRate()), false); }
      if (calls.canShare() || calls.cameraActive()) button(p, x + 196, y + 104, 124,
             calls.cameraRequested() ? "Camera off" : "Camera on",
             () -> calls.camera(!calls.cameraRequested()), calls.cameraRequested());
      // Hidden in people mode, and moved right by 218 px when the quality buttons take the left of
      // the same row.
      if (!showRoster) button(p, x + (qualityControls ? 218 : 0), y + 136, 102, hideNonVideo ? "All tiles" : "Video only",
             () -> { hideNonVideo = !hideNonVideo; toolScroll = 0; }, hideNonVideo);
      // Roster or tiles start below the four control rows at offsets 72, 104, 136 and 168.
      int rosterTop = 201;
      button(p, x, y + 168, 115, showRoster ? "Show tiles" : "Show people",
             () -> { showRoster = !showRoster; toolScroll = 0; }, false);
      button(p, x + 119, y + 168, 195,
             calls.autoWatch() ? "Auto-watch shares · on"
                               : "Auto-watch shares · off",
             calls::toggleAutoWatch, calls.autoWatch());
      List<SendenCalls.Peer> roster = calls.peers();
      // Tiles need tile mode and at least one peer; otherwise every camera stream is marked
      // invisible, since none are drawn.
      boolean tiles = !showRoster && !roster.isEmpty();
      if (tiles) drawTiles(p, calls, roster, x, y + rosterTop, w,
                           h - rosterTop);
      else hideCameras();
      // With no peer objects, the plain participant names are shown instead.
      if (roster.isEmpty())
        clipped(p, String.join(", ", calls.participants()), x, y + rosterTop, w, 0xFFAAAAAA);
      int count = Math.max(0, (int) ((h - rosterTop - 6) / 30));
      // Only the list clamps toolScroll here; in tile mode it is a page index that drawTiles sets
      // from the layout.
      if (!tiles) {
      toolScroll = clamp(toolScroll, 0, Math.max(0, roster.size() - count));
      }
      for (int i = toolScroll; !tiles &&
              i < Math.min(roster.size(), toolScroll + count);
           i++) {
        SendenCalls.Peer peer = roster.get(i);
        float at = y + rosterTop + (i - toolScroll) * 30;
        String name = peer.name + (peer.self ? " (you)" : "") +
                      calls.voiceState(peer);
        String sid = calls.shareFor(peer.id);
        boolean watching = calls.watchingPeer(peer.id);
        // The watch button appears when the peer has a share id or is being watched; a click
        // passes "" to stop or the share id to start.
        if (!sid.isEmpty() || watching) {
          button(p, x + w - 172, at, 85, watching ? "Stop viewing"
                                                  : "Watch share",
                 () -> calls.watch(watching ? "" : sid), watching);
        }
        // The name gives up 87 px for the mute button, or 176 px when the watch button is there
        // too; rows for self reserve the 87 px as well.
        clipped(p, name, x, at,
                w - (sid.isEmpty() && !watching ? 87 : 176),
                calls.speaking(peer.id) ? theme.accent : 0xFFFFFFFF);
        if (!peer.self) {
          button(p, x + w - 83, at, 83,
                 calls.peerMuted(peer.id) ? "Hear peer" : "Mute peer",
                 () -> calls.peerMute(peer.id),
                 calls.peerMuted(peer.id));
        }
      }
      // Deafened counts as muted here, so the button unmutes while deafened; because the second
      // argument is always false, this button also clears deafen.
      if (calls.canSpeak()) {
        button(p, x, y + 104, 90,
               calls.muted() || calls.deafened() ? "Unmute" : "Mute",
               () -> calls.controls(
                   !(calls.muted() || calls.deafened()),
                   false),
               calls.muted() || calls.deafened());
      }
      button(p, x + 94, y + 104, 98,
             calls.deafened() ? "Undeafen" : "Deafen",
             () -> calls.controls(
                 calls.muted(), !calls.deafened()),
             calls.deafened());
    } else if (inbox.target != null && inbox.target.allows(13) &&
            (inbox.target.scope != SendenChat.Scope.CHANNEL ||
             inbox.target.voice)) {
      // The start prompt is shown only for a target that passes allows(13) and is either not a
      // channel or a voice channel.
      clipped(p, inbox.target.name, x, promptY, w, 0xFFFFFFFF);
      button(p, x, promptY + 29, 100, "Start / join",
             () -> calls.start(inbox.target), true);
    } else
      clipped(p, "Select a DM, group, or voice channel", x, promptY, w,
              0xFFAAAAAA);
  }
/**
 * Marks no camera stream as visible, and does nothing when there is no calls object.
 */
private void hideCameras() {
    if (inbox.calls != null) inbox.calls.visibleCameras(Collections.emptySet());
}
/**
 * Each peer gets a camera tile, plus a screen tile when shareFor returns a non-empty id; both map
 * the tile key to the peer and to its stream id.
 */
private void drawTiles(UiFrame p, SendenCalls calls,
      List<SendenCalls.Peer> roster, float x, float y, float w, float h) {
    // One camera tile per peer, plus a screen tile for each active share
    Map<String, SendenCalls.Peer> peers = new LinkedHashMap<>();
    Map<String, String> tracks = new LinkedHashMap<>();
    for (SendenCalls.Peer peer : roster) {
      String key = "cam:" + peer.id; peers.put(key, peer); tracks.put(key, calls.cameraFor(peer));
      String screen = calls.shareFor(peer.id);
      if (!screen.isEmpty()) { key = "screen:" + peer.id; peers.put(key, peer); tracks.put(key, screen); }
    }
    // Pins and focus for tiles that are gone, such as after a peer leaves, are dropped before the
    // layout is built.
    pinnedTiles.retainAll(peers.keySet());
    if (!peers.containsKey(focusedTile)) focusedTile = "";
    List<String> stage = focusedTile.isEmpty() ? new ArrayList<>(peers.keySet()) : Collections.singletonList(focusedTile);
    // The video-only filter is ignored when no staged tile has a stream, so the stage is never
    // emptied by it.
    if (hideNonVideo && focusedTile.isEmpty()) {
      List<String> video = new ArrayList<>();
      for (String key : stage) if (!tracks.get(key).isEmpty()) video.add(key);
      if (!video.isEmpty()) stage = video;
    }
    // toolScroll goes in as the requested page with 24 px kept for the pager, and the layout's
    // page comes back, so Prev and Next step from the page actually shown.
    CallTileLayout layout = new CallTileLayout(stage, pinnedTiles, toolScroll, w, Math.max(0, h - 24));
    toolScroll = layout.page; Set<String> visible = new LinkedHashSet<>();
    for (CallTileLayout.Cell c : layout.cells) {
      SendenCalls.Peer peer = peers.get(c.key); String sid = tracks.get(c.key); boolean screen = c.key.startsWith("screen:");
      // A stream counts as visible if its id is non-empty and it is a camera, or a screen this
      // tile is watching; only streams on the current page reach visibleCameras.
      boolean pinned = pinnedTiles.contains(c.key); if (!sid.isEmpty() && (!screen || calls.tileWatching(sid))) visible.add(sid);
      VideoFrame frame = visible.contains(sid) ? calls.cameraFrame(sid) : null;
      float left = x + c.x; float top = y + c.y;
      p.canvas.rounded(left, top, c.w, c.h, 3, calls.speaking(peer.id) ? theme.accent : theme.border);
      p.canvas.rect(left + 2, top + 2, c.w - 4, c.h - 4, 0xFF17202A);
      if (frame != null) {
        // Scales to fit inside the 2 px border while keeping the aspect ratio; e.g. a 204×119 cell
        // and a 1280×720 frame give fit 0.15625 and a centred 200×112.5 image.
        float fit = Math.min((c.w - 4) / frame.image.getWidth(),
                             (c.h - 4) / frame.image.getHeight());
        float fw = fit * frame.image.getWidth();
        float fh = fit * frame.image.getHeight();
        p.canvas.thumbnail(frame.image, left + (c.w - fw) / 2,
                           top + (c.h - fh) / 2, fw, fh);
      }
      else if (!screen && sid.isEmpty() && c.h >= 64) {
        // An avatar is drawn only for a camera tile with no stream that is at least 64 px tall;
        // e.g. c.h = 80 gives a 38 px side.
        float side = Math.min(58, c.h - 42);
        portrait(p, peer.avatarHash, peer.name,
                 left + (c.w - side) / 2,
                 top + (c.h - side) / 2, side);
      }
      else clipped(p, screen ? "Watch share" : sid.isEmpty() ? "Camera off" : "Connecting…", left + 6,
                   top + c.h / 2 - 7, c.w - 12, 0xFFAAAAAA);
      p.canvas.rect(left + 2, top + c.h - 19, c.w - 4, 17, 0xCB10151B);
      String label = (screen ? "Screen · " : "") + peer.name +
                     (peer.self ? " (you)" : "") + calls.voiceState(peer);
      clipped(p, label, left + 5, top + c.h - 18, c.w - 10, 0xFFFFFFFF);
      // Focus control is shown only on tiles at least 95 px wide; clicking it on the focused tile
      // clears focus, and the page resets either way.
      if (c.w >= 95) { String focusLabel = focusedTile.equals(c.key) ? "Back" : "Focus";
        p.canvas.rect(left + 2, top + 2, 44, 18, 0xCB10151B); clipped(p, focusLabel, left + 5, top + 3, 41, 0xFFFFFFFF);
        hit(left, top, 46, 21, () -> { focusedTile = focusedTile.equals(c.key) ? "" : c.key; toolScroll = 0; }); }
      String pinLabel = pinned ? "Unpin" : "Pin"; p.canvas.rect(left + c.w - 43, top + 2, 41, 18, 0xCB10151B);
      clipped(p, pinLabel, left + c.w - 39, top + 3, 38, 0xFFFFFFFF);
      // remove returns false when the key was not pinned, and the key is then added, so one click
      // toggles the pin.
      hit(left + c.w - 43, top, 43, 21, () -> { if (!pinnedTiles.remove(c.key)) pinnedTiles.add(c.key); toolScroll = 0; });
      // The area under the top control strip toggles whether this screen share is watched.
      if (screen) hit(left, top + 21, c.w, c.h - 21, () -> calls.toggleScreenTile(sid));
    }
    calls.visibleCameras(visible);
    // The pager appears only with more than one page; the label is 1-based, and Prev and Next stay
    // within 0 and pages − 1.
    if (layout.pages > 1) { float at = y + h - 26;
      button(p, x, at, 48, "Prev", () -> toolScroll = Math.max(0, toolScroll - 1), false);
      clipped(p, (layout.page + 1) + " / " + layout.pages, x + 52, at + 4, 68, 0xFFFFFFFF);
      button(p, x + 124, at, 48, "Next", () -> toolScroll = Math.min(layout.pages - 1, toolScroll + 1), false); }
}

/*
 * Draws the tool views of a chat panel: one message's detail, chat key and backup controls, the
 * friend picker for new chats or added members, the friends list, and the emoji, file and GIF
 * pickers. Only one Tool is active at a time. The views share toolScroll, the query buffer, focus
 * and the last mouse position. Each draw method lays rows out top-down by adding fixed heights to
 * a running coordinate, registers click areas through hit and button, and then clamps toolScroll
 * to the content it has just measured. Asynchronous friend and group requests capture
 * optionRequest, so their callbacks do nothing once the value has changed.
 */

	/**
	 * Shows the selected message with its reply excerpt, body, media, GIF actions, distinct
	 * reactions and per-message actions, inside a clipped area scrolled in 22-pixel steps. The
	 * content height it measures is used to bound toolScroll.
	 */
	private void drawMessage(UiFrame p, float x, float y, float w, float h) {
		Map<?, ?> message = selectedMessage();
		float lineY = y + 45.0f;
		clipped(p, SendenInbox.label(SendenInbox.object(message.get("author"))), x, lineY, w, theme.accent);
		String text = inbox.content(message);
		Matcher gif = SendenMedia.GIF.matcher(text);
		float top = lineY + 25.0f, limit = y + h - 24.0f;
		// The clip height is kept at least 1 so that a very short panel still gives a valid clip
		// rectangle.
		p.canvas.pushClip(x, top, w, Math.max(1.0f, limit - top));
		try {
			// Hits are limited to the visible band while drawing; the finally block restores the
			// unbounded band even if drawing throws.
			hitTop = top;
			hitBottom = limit;
			// Content starts toolScroll steps above the band top, so scrolling moves everything up
			// by 22 pixels per step.
			float next = top - 22.0f * toolScroll;
			if (!SendenInbox.string(message, "replyToId").isEmpty()) {
				String excerpt = quoted.isEmpty() ? "Original message unavailable" : inbox.content(quoted);
				replyLine(p, preview(excerpt, true), x, next, w);
				next += 25.0f;
			}
			SendenMessageLayout body = layoutText(p, caption(text), w);
			paintBody(p, body, x, next);
			next += body.height + 4.0f;
			List<MediaRef> media = mediaRefs(message, text);
			for (MediaRef ref : media) {
				float height = ref.picture ? 120.0f : 48.0f;
				// Tiles outside the band are skipped, but next still advances so the layout below
				// stays the same.
				if (next + height > top && next < limit) mediaTile(p, media, ref, x, next, w, height);
				next += height + 4.0f;
			}
			// The GIF actions appear only when the whole text matches; group(1) is read later, on
			// click, from this same matched matcher.
			if (gif.matches()) {
				button(p, x, next, 94.0f, "Open GIF", () -> confirmLink(text), false);
				button(p, x + 98.0f, next, 92.0f, "Save GIF", () -> {
					saveGif = gif.group(1);
					openTool(Tool.COLLECTIONS);
				}, false);
				next += 30.0f;
			}
			// The LinkedHashSet drops repeated emojis but keeps first-seen order; at most 32
			// reaction buttons are drawn.
			Set<String> reactions = new LinkedHashSet<>();
			for (Map<?, ?> row : SendenInbox.rows(message.get("reactions"))) {
				String emoji = SendenInbox.string(row, "emoji");
				if (emoji.isEmpty() || !reactions.add(emoji)) continue;
				button(p, x, next, w, "Reacted with " + emoji, () -> {
					reactionEmoji = emoji;
					openTool(Tool.REACTORS);
				}, false);
				next += 30.0f;
				if (reactions.size() >= 32) break;
			}
			if (!SendenInbox.string(message, "authorId").isEmpty())
				button(p, x, next, 85.0f, "Profile", () -> profile(SendenInbox.string(message, "authorId"), "", ""), false);
			// Mark unread keeps its x offset even when the Profile button is absent.
			button(p, x + 91.0f, next, 113.0f, "Mark unread", () -> inbox.unread(message, this::closeTool), false);
			next += 30.0f;
			button(p, x, next, 98.0f, "Copy text", () -> copy(inbox.rawContent(message)), false);
			String link = messageLink(inbox.target, selected);
			if (!link.isEmpty()) button(p, x + 103.0f, next, 101.0f, "Copy link", () -> copy(link), false);
			next += 30.0f;
			if (inbox.target.allows(10)) {
				button(p, x, next, 80.0f, message.get("pinnedAt") == null ? "Pin" : "Unpin",
						() -> inbox.pin(selected, message.get("pinnedAt") == null, this::closeTool), false);
			}
			if (SendenReactions.canDelete(inbox.target, message, inbox.self)) {
				button(p, x + 85.0f, next, 100.0f, "Delete", () -> {
					// First press asks for confirmation, the second one deletes.
					if (!"Confirm delete".equals(inbox.status)) {
						inbox.status = "Confirm delete";
						return;
					}
					inbox.delete(selected, this::closeTool);
				}, false);
			}
			// The unscrolled end is next + 22*toolScroll. With limit 500, next 600 and toolScroll
			// 2, (600+30+44-500)/22 rounds up to 8, so 2 stays; content shorter than the band
			// gives a negative value and resets scroll to 0.
			toolScroll = Math.min(toolScroll,
					Math.max(0, (int) Math.ceil((next + 30.0f + 22.0f * toolScroll - limit) / 22.0f)));
		} finally {
			p.canvas.popClip();
			hitTop = Float.NEGATIVE_INFINITY;
			hitBottom = Float.POSITIVE_INFINITY;
		}
	}

	/**
	 * Key management view. A locked or damaged vault shows only the button that opens the vault;
	 * otherwise it offers import, reveal/forget or generate, and a passphrase-based local backup.
	 */
	private void drawKey(UiFrame p, float x, float y, float w, float h) {
		clipped(p, "Chat keys are saved on this device. Share your key privately with the other participants.", x,
				y + 39.0f, w, 0xFFAAAAAA);
		if (inbox.vault() == SendenChat.Vault.LOCKED || inbox.vault() == SendenChat.Vault.DAMAGED) {
			button(p, x, y + 68.0f, 148.0f, "Open chat key vault", () -> openTool(Tool.VAULT), true);
			return;
		}
		field(p, key, "24 words or 64 hex digits", x, y + 68.0f, w, true);
		button(p, x, y + 105.0f, 78.0f, "Import", () -> keyAction("import"), false);
		// Reveal and Forget apply only when the chat is already encrypted; otherwise Generate
		// takes their place.
		if (inbox.encrypted()) {
			button(p, x + 82.0f, y + 105.0f, 72.0f, "Reveal", () -> keyAction("export"), false);
			button(p, x + 158.0f, y + 105.0f, 82.0f, "Forget", () -> keyAction("forget"), false);
		} else {
			button(p, x + 82.0f, y + 105.0f, 85.0f, "Generate", () -> keyAction("generate"), true);
		}
		field(p, backupPass, "Local backup passphrase", x, y + 145.0f, w, true);
		float bx = x;
		for (String action : Arrays.asList("Save", "Restore", "Delete backup")) {
			// Save is skipped for unencrypted chats, and bx advances only for drawn buttons, so
			// Restore then moves to the first slot.
			if (action.equals("Save") && !inbox.encrypted()) continue;
			button(p, bx, y + 178.0f, 101.0f, action, () -> {
				// Deleting a backup needs a confirmation but no passphrase; Save and Restore
				// require a non-empty passphrase.
				if (action.equals("Delete backup") && !confirm(action)) return;
				if (!action.equals("Delete backup") && backupPass.value().isEmpty()) {
					inbox.status = "Enter a backup passphrase";
					return;
				}
				// The passphrase is copied to a char array and the field is reset before backup is
				// called, so the text does not stay in the field whatever the outcome.
				char[] phrase = backupPass.value().toCharArray();
				backupPass.reset("");
				inbox.backup(action, phrase,
						() -> inbox.status = action.equals("Save") ? "Backup saved"
								: action.equals("Restore") ? "Chat key restored" : "Backup deleted");
			}, false);
			bx += 105.0f;
		}
		if (!revealedKey.isEmpty()) wrap(p, revealedKey, x, y + 215.0f, w, -1);
	}

	/**
	 * Picker for starting a chat (group null) or adding members to the current group. The view
	 * closes itself when the target chat changes under it, and it ignores clicks while its own
	 * request is in flight.
	 */
	private void drawFriendPicker(UiFrame p, float x, float y, float w, float h) {
		SendenFriendPicker picker = friendPicker;
		if (picker.group != null && picker.group != inbox.target) {
			closeTool();
			return;
		}
		picker.update(inbox.people, inbox.self);
		boolean busy = serviceRequest == optionRequest;
		int selectedCount = picker.selected().size();
		p.text(UiFont.TITLE, picker.group == null ? "New message" : "Add members", x + 5.0f, y + 3.0f, -1);
		float at = y + 39.0f;
		// The group name field appears only for a new chat with two or more people; if it was
		// focused and then hidden, focus moves back to search.
		if (picker.group == null && selectedCount >= 2) {
			field(p, picker.name, "Group name (optional)", x, at, w, false);
			at += 34.0f;
		} else if (focus == picker.name) {
			focus = query;
		}
		field(p, query, "Search friends", x, at, w, false);
		at += 35.0f;
		if (selectedCount > 0) {
			// Chips use at least half the selection count, rounded up, as columns. For 5 chips at
			// w=300: max(3, 2)=3 columns, so chipMax = 304/3-4 ≈ 97.3 and the chips fill rows of 3
			// then 2.
			int columns = Math.min(selectedCount, Math.max((selectedCount + 1) / 2, (int) (w / 105.0f)));
			float chipMax = (w + 4.0f) / columns - 4.0f, left = x;
			int index = 0;
			for (String id : picker.selected()) {
				String name = singleLine(SendenInbox.label(inbox.people.profile(id)));
				if (index > 0 && index % columns == 0) {
					at += 26.0f;
					left = x;
				}
				float width = Math.min(chipMax, p.canvas.textWidth(UiFont.LABEL.face, UiFont.LABEL.size, name) + 32.0f);
				p.canvas.rounded(left, at, width, 22.0f, 6.0f, theme.tile);
				p.textCenteredY(UiFont.LABEL, p.ellipsis(UiFont.LABEL, name, width - 25.0f), left + 6.0f, at + 11.0f, -1);
				glyph(p, "\uf00d", left + width - 10.0f, at + 11.0f, 0xFFAAAAAA);
				// Clicking a chip toggles that person off; this is disabled while busy.
				if (!busy) hit(left, at, width, 22.0f, () -> picker.toggle(id));
				left += width + 4.0f;
				index++;
			}
			at += 29.0f;
		}
		List<Map<?, ?>> matches = picker.matches(query.value());
		if (matches.isEmpty() && !inbox.people.loading())
			clipped(p, picker.emptyHint(!inbox.people.friends.isEmpty()), x + 6.0f, at + 4.0f, w - 12.0f, 0xFFAAAAAA);
		// 55 pixels are kept free at the bottom for the status line and buttons; each match row
		// takes 32.
		int visible = Math.max(0, (int) ((y + h - 55.0f - at) / 32.0f));
		toolScroll = clamp(toolScroll, 0, Math.max(0, matches.size() - visible));
		for (int i = toolScroll; i < Math.min(matches.size(), toolScroll + visible); i++) {
			Map<?, ?> user = matches.get(i);
			String id = SendenInbox.string(user, "id");
			boolean checked = picker.selected().contains(id);
			boolean enabled = !busy && picker.canToggle(id);
			// Checked rows always get a tile background; unchecked rows are highlighted only when
			// they can be toggled and are under the mouse.
			if (checked || enabled && new PixelRect(x, at, w, 30.0f).contains(mouseX, mouseY))
				p.canvas.rounded(x, at, w, 30.0f, 4.0f, checked ? theme.tile : 0x0AFFFFFF);
			personTile(p, user, x + 6.0f, at + 5.0f, 20.0f);
			clipped(p, SendenInbox.label(user), x + 34.0f, at + 6.0f, w - 64.0f, !enabled && !checked ? 0xFFAAAAAA : -1);
			glyph(p, checked ? "\uf14a" : "\uf0c8", x + w - 16.0f, at + 15.0f, checked ? theme.accent : 0xFFAAAAAA);
			if (enabled) hit(x, at, w, 30.0f, () -> picker.toggle(id));
			at += 32.0f;
		}
		float bottom = y + h - 28.0f;
		button(p, x + w - 205.0f, bottom, 83.0f, "Cancel", this::closeTool, false);
		String action = picker.confirmLabel(busy);
		// The confirm button exists only when idle with a selection; otherwise its label is drawn
		// gray and cannot be clicked.
		if (!busy && selectedCount > 0) button(p, x + w - 116.0f, bottom, 116.0f, action, this::confirmFriends, true);
		else p.textCenteredY(UiFont.LABEL, action, x + w - 106.0f, bottom + 13.0f, 0xFFAAAAAA);
		clipped(p, inbox.status, x, bottom - 23.0f, w, 0xFFAAAAAA);
	}

	/**
	 * Repeats are refused while a request from this tool is running, as is a group picker whose
	 * target has changed. A single id creates a DM, more create a GROUP. The finished callback
	 * clears serviceRequest only if no newer request has replaced it.
	 */
	private void confirmFriends() {
		SendenFriendPicker picker = friendPicker;
		if (picker != null && serviceRequest != optionRequest && (picker.group == null || picker.group == inbox.target)) {
			// The selection is refreshed against current people data before the ids are read.
			picker.update(inbox.people, inbox.self);
			List<String> ids = new ArrayList<>(picker.selected());
			if (ids.isEmpty()) return;
			int request = serviceRequest = optionRequest;
			Runnable finished = () -> {
				if (serviceRequest == request) serviceRequest = -1;
			};
			Consumer<String> error = message -> {
				if (request == optionRequest) inbox.status = message;
			};
			inbox.status = "";
			if (picker.group != null) {
				inbox.addMembers(picker.group, picker.addPayload(), () -> {
					if (request == optionRequest) openTool(Tool.MEMBERS);
				}, error, finished);
			} else {
				SendenChat.Scope scope = ids.size() == 1 ? SendenChat.Scope.DM : SendenChat.Scope.GROUP;
				inbox.create(scope, ids, picker.name.value(), room -> {
					if (request == optionRequest) open(room);
				}, error, finished);
			}
		}
	}

	/**
	 * The username is trimmed and lower-cased with the root locale before sending. On success, the
	 * field is cleared only if it still holds the same name, so newer typing is kept.
	 */
	private void requestFriend() {
		String username = friendUsername.value().trim().toLowerCase(Locale.ROOT);
		if (!username.isEmpty() && serviceRequest != optionRequest) {
			int request = serviceRequest = optionRequest;
			inbox.people.request(username, () -> {
				if (request != optionRequest) return;
				if (friendUsername.value().trim().equalsIgnoreCase(username)) friendUsername.reset("");
				inbox.status = "Request sent to " + username;
			}, error -> {
				if (request == optionRequest) inbox.status = error;
			}, () -> {
				if (serviceRequest == request) serviceRequest = -1;
			});
		}
	}

	/**
	 * Friends view with a username request box, one tab per SendenPeople.Tab and a searchable
	 * list; the Pending tab label shows the incoming request count.
	 */
	private void drawFriends(UiFrame p, float x, float y, float w, float h) {
		p.text(UiFont.TITLE, "Friends", x + 5.0f, y + 3.0f, -1);
		float actionsRight = x + w - (sidebarEnd > 0.0f ? 24 : 0);
		button(p, actionsRight - 161.0f, y, 97.0f, "My profile", () -> profile(inbox.self, "", ""), false);
		button(p, actionsRight - 58.0f, y, 58.0f, "Back", this::closeTool, false);
		float at = y + 38.0f;
		field(p, friendUsername, "Enter a username", x, at, w - 105.0f, false);
		button(p, x + w - 101.0f, at, 101.0f, "Add friend", this::requestFriend, false);
		at += 37.0f;
		float left = x;
		int incoming = 0;
		for (Map<?, ?> row : inbox.people.requests) if ("incoming".equals(row.get("direction"))) incoming++;
		for (SendenPeople.Tab tab : SendenPeople.Tab.values()) {
			String label = tab.label;
			if (tab == SendenPeople.Tab.PENDING && incoming > 0) label = label + " (" + incoming + ")";
			// Tabs are at most 115 pixels wide, or a third of the available width if that is
			// smaller.
			float width = Math.min(115.0f, (w - 8.0f) / 3.0f);
			button(p, left, at, width, label, () -> {
				friendsTab = tab;
				toolScroll = 0;
			}, friendsTab == tab);
			left += width + 4.0f;
		}
		at += 34.0f;
		field(p, query, "Search friends", x, at, w, false);
		at += 36.0f;
		List<Map<?, ?>> filtered = inbox.people.filtered(friendsTab, query.value());
		List<Row> rows = new ArrayList<>();
		if (friendsTab == SendenPeople.Tab.PENDING) {
			// Pending requests are grouped under an "Incoming" and an "Outgoing" heading.
			for (String direction : Arrays.asList("incoming", "outgoing")) {
				// Each heading is inserted at the start of its group once the count is known. With
				// two incoming and one outgoing request the rows read: "2 Incoming", a, b, "1
				// Outgoing", c.
				int start = rows.size();
				for (Map<?, ?> row : filtered) if (direction.equals(row.get("direction"))) rows.add(friendRow(row));
				int count = rows.size() - start;
				if (count > 0)
					rows.add(start, new Row(count + ("incoming".equals(direction) ? " Incoming" : " Outgoing"), null, false));
			}
		} else {
			for (Map<?, ?> row : filtered) rows.add(friendRow(row));
		}
		if (rows.isEmpty() && !inbox.people.loading())
			clipped(p, query.value().trim().isEmpty() ? friendsTab.empty : "No matches", x + 6.0f, at + 4.0f, w - 12.0f, 0xFFAAAAAA);
		// Rows are 32 pixels high, with 24 pixels kept for the status line; scroll is clamped so
		// the last row can reach the bottom.
		int visible = Math.max(0, (int) ((y + h - 24.0f - at) / 32.0f));
		toolScroll = clamp(toolScroll, 0, Math.max(0, rows.size() - visible));
		for (int i = toolScroll; i < Math.min(rows.size(), toolScroll + visible); i++) {
			Row row = rows.get(i);
			if (row.person == null) {
				clipped(p, row.label, x + 6.0f, at + 6.0f, w - 12.0f, 0xFFAAAAAA);
			} else {
				if (new PixelRect(x, at, w, 30.0f).contains(mouseX, mouseY)) p.canvas.rounded(x, at, w, 30.0f, 4.0f, 0x0AFFFFFF);
				personTile(p, row.person, x + 6.0f, at + 5.0f, 20.0f);
				clipped(p, row.label, x + 34.0f, at + 6.0f, w - 42.0f, -1);
				hit(x, at, w, 30.0f, row.action);
			}
			at += 32.0f;
		}
		clipped(p, inbox.status, x, y + h - 22.0f, w, 0xFFAAAAAA);
	}

	/**
	 * Builds a clickable person row that opens the profile; a direction is passed only on the
	 * Pending tab, and the friendshipId always.
	 */
	private Row friendRow(Map<?, ?> relation) {
		Map<?, ?> user = inbox.people.user(relation);
		String direction = friendsTab == SendenPeople.Tab.PENDING ? SendenInbox.string(relation, "direction") : "";
		Row row = new Row(SendenInbox.label(user),
				() -> profile(SendenInbox.string(user, "id"), SendenInbox.string(relation, "friendshipId"), direction), false);
		row.person = user;
		return row;
	}

	/**
	 * Draws the emoji and reaction search, the file attachment list, or the GIF search grid, all
	 * driven by the shared query buffer; Attach or Search call applyTool.
	 */
	private void drawPicker(UiFrame p, float x, float y, float w, float h) {
		if (tool == Tool.EMOJI || tool == Tool.REACTION) {
			field(p, query, "Search emoji\u2026", x, y + 34.0f, w, false);
			drawEmojiOptions(p, x, y + 66.0f, w, y + h - 4.0f);
			return;
		}
		String hint = tool == Tool.FILE ? "Local file path" : "Search";
		field(p, query, hint, x, y + 40.0f, w - 72.0f, false);
		button(p, x + w - 68.0f, y + 40.0f, 68.0f, tool == Tool.FILE ? "Attach" : "Search", this::applyTool, true);
		float ry = y + 81.0f;
		if (tool == Tool.FILE) {
			button(p, x, ry, w, "Choose files\u2026", () -> desktopInput(true), true);
			ry += 32.0f;
			// At least one file row counts as visible, and the loop also stops at the bottom edge,
			// so an overflowing list is cut off rather than overlapping.
			int visible = Math.max(1, (int) ((y + h - 22.0f - ry) / 30.0f));
			toolScroll = clamp(toolScroll, 0, Math.max(0, composition.files.size() - visible));
			for (int i = toolScroll; i < composition.files.size(); i++) {
				Path file = composition.files.get(i);
				if (ry + 30.0f > y + h - 22.0f) break;
				button(p, x, ry, w, "Remove " + file.getFileName(), () -> removeFile(composition, file), false);
				ry += 30.0f;
			}
			return;
		}
		if (tool == Tool.GIF) {
			button(p, x, ry, 130.0f, "Saved GIFs", () -> {
				saveGif = "";
				openTool(Tool.COLLECTIONS);
			}, false);
			ry += 32.0f;
			// The grid scrolls by whole rows. With 10 results in 3 columns (4 rows) and 2 visible
			// rows, toolScroll is capped at 2.
			int cols = Math.max(1, (int) (w / 130.0f));
			float cell = w / cols;
			int rows = Math.max(1, (int) ((y + h - ry - 22.0f) / 88.0f));
			toolScroll = clamp(toolScroll, 0, Math.max(0, (options.size() + cols - 1) / cols - rows));
			for (int i = toolScroll * cols; i < Math.min(options.size(), (toolScroll + rows) * cols); i++) {
				Map<?, ?> option = options.get(i);
				String id = SendenInbox.string(option, "id");
				// Entries whose id fails the pattern are skipped, but positions still come from i,
				// so they leave an empty cell.
				if (!SendenMedia.ID.matcher(id).matches()) continue;
				float px = x + i % cols * cell, py = ry + (i / cols - toolScroll) * 88;
				// Choosing a GIF inserts its link into the draft text and closes the picker.
				Runnable insert = () -> {
					composition.text.insert("https://gifli.pictures/gif/" + id);
					closeTool();
				};
				thumbnail(p, id, true, px, py, cell - 5.0f, 58.0f);
				hit(px, py, cell - 4.0f, 58.0f, insert);
				button(p, px, py + 59.0f, cell - 4.0f, SendenInbox.label(option), insert, false);
			}
		}
	}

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

/*
 * Routes keyboard, text, click and scroll input from the host window to whichever layer currently
 * owns it, and draws the panel's text fields, emoji-aware composer, media thumbnails and rich
 * message lines. Open overlays (incoming prompt, account menu, message menu or delete
 * confirmation, link destination, media viewer) take precedence in that order over the active
 * Tool, which in turn decides where keys, scrolls and Enter go. While drawing, controls register
 * clickable rectangles through hit(), and click() and rightClick() later replay them. Pointer
 * positions are converted into unscaled content space by subtracting bounds.x or contentY and
 * dividing by scale, and the caret is converted back the same way.
 */

    /**
     * Each guard returns early, so an open overlay swallows every key except binding 1, which
     * closes it.
     */
    public void key(int binding, boolean control, boolean shift, boolean repeat) {
        if (incomingPrompt()) return;
        if (accountMenu) { if (binding == 1) accountMenu = false; return; }
        if (menuId != null || deleting != null) { if (binding == 1) { menuId = null; deleting = null; } return; }
        if (destination != null) { if (binding == 1) destination = null; return; }
        if (viewer != null) {
            if (binding == 1) viewer = null;
            else if (binding == 203 || binding == 205) showItem(galleryIndex + (binding == 203 ? -1 : 1));
            return;
        }
        // Call shortcuts while a call is active
        if (control && shift && (tool == Tool.CALL || tool == Tool.CONNECTION || tool == Tool.DEVICES)) {
            SendenCalls calls = inbox.calls;
            // The !repeat checks stop a held key from toggling the same control on and off, yet
            // the case still returns, so the repeat reaches nothing else.
            if (calls != null && calls.busy()) switch (binding) {
                case 18: if (!repeat) calls.share(calls.capturing() ? null : inbox.quality); return;
                case 32: if (!repeat) calls.controls(calls.muted(), !calls.deafened()); return;
                case 47: if (!repeat) calls.camera(!calls.cameraRequested()); return;
                case 50: if (!repeat && calls.canSpeak()) calls.controls(!calls.muted() && !calls.deafened(), false); return;
                default: break;
            }
        }
        if (binding == 47 && control && focus == composition.text && tool == Tool.NONE && canAttach()) { desktopInput(false); return; }
        if ((tool == Tool.EMOJI || tool == Tool.REACTION) && !control) {
            // Rebuilding first keeps pickerItems and pickerRows consistent with the current query
            // before the selection index is used.
            rebuildPicker();
            // A first binding 1 only clears a non-empty search; with an empty search it falls
            // through and closes the tool below.
            if (binding == 1 && !query.value().isEmpty()) { query.reset(""); return; }
            if (binding == 28 || binding == 156) { if (!pickerItems.isEmpty()) chooseEmoji(pickerItems.get(pickerSelection).value); return; }
            int step = binding == 205 ? 1 : binding == 203 ? -1
                    : binding == 200 ? -8 : binding == 208 ? 8 : 0;
            if (step != 0 && !pickerItems.isEmpty()) {
                int next = pickerSelection + step;
                // Row jumps of 8 that would leave the list are ignored, while single steps are
                // clamped: with 20 items, 15 plus 8 gives 23 and nothing changes, but 19 plus 1
                // gives 20 and stays at 19.
                if (Math.abs(step) == 8 && (next < 0 || next >= pickerItems.size())) return;
                pickerSelection = clamp(next, 0, pickerItems.size() - 1);
                int row = pickerRows.get(pickerSelection);
                // Keeps the selected row on screen: with pickerVisible 5 and row 9, toolScroll is
                // forced into [5, 9], so a scroll of 2 becomes 5.
                toolScroll = clamp(toolScroll, Math.max(0, row - pickerVisible + 1), row);
                return;
            }
        }
        if (binding == 1) {
            // The inner else belongs to the deletion check, so in profile editing binding 1 exits
            // when a deletion is pending and otherwise steps back inside the account panel.
            if (tool == Tool.PROFILE_EDIT) if (inbox.deletionPending()) exit.run(); else account.back();
            else if (tool == Tool.SERVER_ADMIN) adminPanel.back();
            else if (tool != Tool.NONE) closeTool(); else exit.run();
            return;
        }
        // While a session is still being restored, only binding 1 above has any effect.
        if (!inbox.signedIn() && inbox.restoringSession()) return;
        if (tool == Tool.PROFILE_EDIT && inbox.deletionPending()) return;
        if (tool == Tool.PROFILE_EDIT && (binding == 15 || binding == 28 || binding == 156)) { account.key(binding == 15, shift); return; }
        // Signed out, binding 15 toggles focus between the email and password fields.
        if (binding == 15 && !inbox.signedIn()) { focus = focus == email ? password : email; return; }
        if (binding == 15 && tool == Tool.PEOPLE) { focus = focus == query ? friendUsername : query; return; }
        // The group name field joins the focus cycle only when creating a new group with at least
        // two friends selected.
        if (binding == 15 && friendPicker != null && friendPicker.group == null && friendPicker.selected().size() >= 2) {
            focus = focus == query ? friendPicker.name : query; return;
        }
        // Every binding other than 28 and 156 is passed to the focused buffer, and dropped when
        // nothing has focus.
        if (binding != 28 && binding != 156) { if (focus != null) focus.key(binding, control, shift); return; }
        if (!inbox.signedIn()) {
            // On the email field Enter advances to password; anywhere else it attempts sign-in.
            if (focus == email) focus = password; else signIn();
        } else {
            if (tool == Tool.SERVER_ADMIN) { if (adminPanel.editingDescription(focus)) focus.insert("\n"); return; }
            if (tool == Tool.VAULT) vaultAction(false);
            else if (tool == Tool.KEY) keyAction("import");
            else if (friendPicker != null) confirmFriends();
            else if (tool == Tool.PEOPLE) { if (focus == friendUsername) requestFriend(); }
            else if (tool == Tool.CALL || tool == Tool.PROFILE || tool == Tool.ROOM || tool == Tool.PINS
                    || tool == Tool.MENTION || tool == Tool.MEMBERS);
            else if (tool != Tool.NONE) applyTool();
            else if (shift && focus == composition.text) composition.text.insert("\n"); else submit();
        }
    }

    /**
     * Typing is blocked behind any overlay, and only composer typing with no tool open sends a
     * typing notice.
     */
    public void text(int cp) {
        if (incomingPrompt()) return;
        if (focus != null && viewer == null && destination == null && menuId == null && deleting == null) {
            focus.typeCodePoint(cp);
            if (focus == composition.text && tool == Tool.NONE) inbox.typing();
        }
    }

    public void legacyText(char c) {
        if (incomingPrompt()) return;
        if (focus != null && viewer == null && destination == null && menuId == null && deleting == null) {
            focus.type(c);
            if (focus == composition.text && tool == Tool.NONE) inbox.typing();
        }
    }

    /**
     * Hidden while an overlay covers the fields, so the host does not show a caret under it.
     */
    public TextEditor.Caret caret() { return menuId != null || deleting != null || viewer != null || destination != null ? null : caret; }
    public boolean editing() { return focus != null; }

    public void rightClick(float x, float y) {
        if (!bounds.contains(x, y) || y < contentY) return;
        mouseX = (x - bounds.x) / scale; mouseY = (y - contentY) / scale;
        if (viewer != null || destination != null || deleting != null) return;
        // Clearing the menu before scanning means a right click outside any message simply closes
        // an open menu.
        menuId = null;
        for (Hit row : messageHits)
            if (mouseX >= row.x && mouseX < row.x + row.w && mouseY >= row.y && mouseY < row.y + row.h) {
                row.action.run(); return;
            }
    }

    public void click(float x, float y) {
        // In the profile view a click outside the panel body closes it; otherwise the window gets
        // the press first and consumes it when it returns true.
        if (tool == Tool.PROFILE) { if (!bounds.contains(x, y) || y < contentY) { closeTool(); return; } }
        else if (!bounds.contains(x, y) || window.press(x, y, scale)) return;
        x = (x - bounds.x) / scale; y = (y - contentY) / scale; mouseX = x; mouseY = y;
        // Iterates a copy because an action may change hits, which would otherwise throw
        // ConcurrentModificationException.
        for (Hit r : new ArrayList<>(hits)) if (x >= r.x && y >= r.y && x < r.x + r.w && y < r.y + r.h) { r.action.run(); return; }
        // A click that misses everything in profile editing drops focus, which also blurs the
        // previous field through focusField().
        if (tool == Tool.PROFILE_EDIT) focusField(null);
    }
    void cancelDrag() { panning = false; window.cancel(); }
    public boolean release(float x, float y) { panning = false; return window.release(x, y); }

    public void scroll(float x, float y, int direction) {
        if (incomingPrompt()) return;
        if (!bounds.contains(x, y) || y < contentY) return;
        x = (x - bounds.x) / scale;
        if (deleting != null || menuId != null) return;
        // Positive directions lower each scroll offset, while history grows by 44 units per notch.
        if (destination != null) { promptScroll = Math.max(0, promptScroll - direction); return; }
        if (viewer != null) { zoomBy(direction); return; }
        if (tool == Tool.PROFILE_EDIT) { account.scroll(direction); return; }
        if (tool == Tool.SERVER_ADMIN && x >= sidebarEnd) { adminPanel.scroll(direction); return; }
        if (pickerOpen() || tool == Tool.PROFILE) toolScroll = Math.max(0, toolScroll - direction);
        else if (accountMenu) return;
        else if (x >= memberStart) { memberScroll = clamp(memberScroll - direction, 0, memberMax); if (direction < 0 && memberScroll == memberMax && inbox.hasMoreMembers(inbox.target)) inbox.moreMembers(); }
        else if (sidebarEnd > 0 && x < 48) railScroll = Math.max(0, railScroll - direction);
        else if (x < sidebarEnd) sidebarScroll = Math.max(0, sidebarScroll - direction);
        else if (tool != Tool.NONE) toolScroll = Math.max(0, toolScroll - direction);
        else historyScroll = Math.max(0, historyScroll + 44 * direction);
    }

    void chooseIcon(Consumer<Path> selected, Runnable failed) {
        // Only the first chosen file is used; an empty choice does nothing and a failure's cause
        // is dropped.
        fileInput.chooseImage(files -> { if (!files.isEmpty()) selected.accept(files.get(0)); }, ignored -> failed.run());
    }
    void adminBack() { openTool(Tool.SERVER_MENU); }

    void clearFieldFocus() { focus = null; }

    float pointerX() { return mouseX; }

    void closeAccount() { closeTool(); }

    TextBuffer focusedField() { return focus; }

    void focusField(TextBuffer next) {
        // In profile editing, the field losing focus is blurred so the account panel can react
        // before focus moves.
        if (tool == Tool.PROFILE_EDIT && focus != next) account.blur(focus);
        focus = next;
    }

    void field(UiFrame p, TextBuffer input, String label, float x, float y, float w, boolean secret) {
        // One bullet per code point, so a surrogate pair masks as a single character.
        UnaryOperator<String> display = secret ?
            text -> String.join("", Collections.nCopies(text.codePointCount(0, text.length()), "\u2022"))
            : UnaryOperator.identity();
        // Multi-line description and bio fields show newlines as a return arrow and tabs as spaces
        // so they fit one line.
        if ((tool == Tool.SERVER_ADMIN && adminPanel.editingDescription(input))
                || (tool == Tool.PROFILE_EDIT && account.editingBio(input)))
            display = text -> text.replace('\n', '\u21b5').replace('\t', ' ');
        PixelRect bounds = new PixelRect(x, y, w, 28);
        MenuControls.fieldSurface(p.canvas, theme, classic, bounds, focus == input);
        drawInput(p, input, label, bounds, display);
    }
    /**
     * Ids are read from group 1 and shortcode slugs from group 2, so this relies on the EMOJI
     * pattern having exactly one capturing group.
     */
    private static final Pattern COMPOSER_EMOJI = Pattern.compile(
            SendenMedia.EMOJI.pattern() + "|:([a-z0-9_+-]+):");

    private void drawComposerInput(UiFrame p, PixelRect field, String placeholder) {
        TextBuffer input = composition.text;
        UnaryOperator<String> plain = raw ->
                raw.replace('\n', '\u21b5').replace('\t', ' ');
        String value = input.value();
        Matcher tokens = COMPOSER_EMOJI.matcher(value);
        // With no emoji or shortcode in the text, the field is drawn with plain substitutions
        // only.
        if (!tokens.find()) {
            drawInput(p, input, placeholder, field, plain);
            return;
        }
        Map<Integer, String> images = new LinkedHashMap<>();
        List<Integer> starts = new ArrayList<>();
        List<Integer> ends = new ArrayList<>();
        List<String> replacements = new ArrayList<>();
        do {
            // A token with the caret strictly inside stays raw so it can be edited; continue still
            // evaluates the while condition.
            if (focus == input && tokens.start() < input.caret()
                    && input.caret() < tokens.end()) continue;
            String id = tokens.group(1);
            String slug = tokens.group(2);
            // Custom emoji become an em space that reserves room for the image drawn later;
            // unknown shortcodes return null and stay as typed.
            String display = id == null ? SendenEmoji.SHORTCODES.get(slug) : "\u2003";
            if (display == null) continue;
            if (id != null) images.put(tokens.start(), id);
            starts.add(tokens.start());
            ends.add(tokens.end());
            replacements.add(display);
        } while (tokens.find());
        // Substitutes only tokens that end inside the given prefix: for "hi :smile: x" with the
        // token at 3–10, a 12-character prefix shows "hi " plus the replacement plus " x", while a
        // 6-character prefix stays "hi :sm".
        UnaryOperator<String> display = prefix -> {
            StringBuilder result = new StringBuilder();
            int from = 0;
            for (int i = 0; i < starts.size() && ends.get(i) <= prefix.length();
                    i++) {
                result.append(prefix, from, starts.get(i)).append(replacements.get(i));
                from = ends.get(i);
            }
            return plain.apply(result.append(prefix, from, prefix.length()).toString());
        };
        drawInput(p, input, placeholder, field, display);
        if (images.isEmpty()) return;
        // Text starts 7 units inside the field; when the text before the caret is wider than the
        // field minus 16, images shift left by that excess.
        float offset = field.x + 7;
        if (focus == input) {
            float advance = p.canvas.textWidth(UiFont.BODY.face,
                    UiFont.BODY.size, display.apply(value.substring(0, input.caret())));
            offset -= Math.max(0, advance - (field.width - 16));
        }
        // Clipping to the field's inner area keeps images inside the field, and the finally
        // guarantees the clip is popped even if drawing throws.
        p.canvas.pushClip(field.x + 7, field.y + 3,
                Math.max(0, field.width - 14), field.height - 6);
        try {
            for (Map.Entry<Integer, String> image : images.entrySet()) {
                float x = offset + p.canvas.textWidth(UiFont.BODY.face,
                        UiFont.BODY.size, display.apply(value.substring(0, image.getKey())));
                // Each image sits at the displayed width of the text before it, 14 units square
                // and vertically centred, and is skipped when entirely outside the field.
                if (x + 14 > field.x && x < field.x + field.width)
                    thumbnail(p, image.getValue(), false, x,
                            field.y + (field.height - 14) / 2, 14, 14);
            }
        } finally {
            p.canvas.popClip();
        }
    }

    private void drawInput(UiFrame p, TextBuffer input, String label, PixelRect field,
                           UnaryOperator<String> display) {
        PixelRect cursor = MenuControls.inputText(p, theme, field, display.apply(input.value()),
                label, focus == input ? input : null, display, 1);
        // Converts the caret back from unscaled content space to window space, the inverse of the
        // mapping in click().
        if (cursor != null) caret = new TextEditor.Caret(bounds.x + cursor.x * scale, contentY + cursor.y * scale, cursor.height * scale);
        hit(field.x, field.y, field.width, field.height, () -> focusField(input));
    }
    void button(UiFrame p, float x, float y, float w, String label, Runnable action, boolean selected) {
        MenuControls.action(p, theme, classic, singleLine(label), new PixelRect(x, y, w, 26), selected, mouseX, mouseY); hit(x, y, w, 26, action);
    }
    /**
     * Clips the rectangle to the hitTop–hitBottom band: with hitTop 100, a 28-tall hit at y 90
     * keeps only 100–118, and a fully outside one is dropped.
     */
    void hit(float x, float y, float w, float h, Runnable action) {
        float top = Math.max(hitTop, y), bottom = Math.min(hitBottom, y + h);
        if (top < bottom) hits.add(new Hit(x, top, w, bottom - top, action));
    }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(value, max)); }
    static void clipped(UiFrame p, String value, float x, float y, float width, int color) {
        // Non-positive widths draw nothing; otherwise the flattened text is ellipsized to fit.
        if (width <= 0) return; p.text(UiFont.BODY, p.ellipsis(UiFont.BODY, singleLine(value), width), x, y, color); }
    private static String singleLine(String value) {
        return SendenInbox.displayText(value).replace('\n', ' ')
                .replace('\r', ' ');
    }
    float thumbnail(UiFrame p, String id, boolean gif, float x, float y, float maxWidth, float height) {
        // Requests the preview at device pixel size; when no image is ready a grey placeholder
        // line is drawn and 18 is returned as its height.
        SendenMedia.Item item = inbox.previews == null ? null : inbox.previews.get(id, gif, maxWidth * scale, height * scale);
        if (item == null || item.thumbnail == null) { clipped(p, gif ? item == null ? "Loading GIF\u2026" : "Image unavailable" : item == null ? ":emoji:" : item.label, x, y, maxWidth, 0xffaaaaaa); return 18; }
        return drawThumbnail(p, item, x, y, maxWidth, height);
    }

    private float drawThumbnail(UiFrame p, SendenMedia.Item item, float x, float y, float w, float h) {
        long time = item.animationTime(drawNumber, System.nanoTime());
        BufferedImage frame = item.thumbnail.frame(time);
        // One factor for both axes keeps the aspect ratio: a 200×100 frame into 50×50 gives 0.25,
        // so it draws 50×25 and returns 25.
        float fit = Math.min(w / frame.getWidth(), h / frame.getHeight());
        // A zero or negative factor draws nothing and reports no height.
        if (fit <= 0) return 0;
        float width = frame.getWidth() * fit, height = frame.getHeight() * fit;
        p.canvas.thumbnail(item.thumbnail.frame(time, width * scale, height * scale),
                x, y, width, height);
        return height;
    }

    private void richLine(UiFrame p, String text, float x, float y, float w) {
        // Mentions are rewritten first so the emoji pass below measures the displayed names rather
        // than the raw ids.
        Matcher mention = SendenMedia.MENTION.matcher(text);
        if (mention.find()) {
            StringBuffer names = new StringBuffer();
            int previous = 0;
            do {
                String id = mention.group(1);
                String label = SendenInbox.label(inbox.people.profile(id));
                String shown = "@" + (label.isEmpty() ? id
                        : SendenAlerts.senderLabel(label));
                // The offset is measured on text already rewritten plus the raw text since the
                // last mention, so earlier replacements shift later underlines correctly.
                String prefix = names + text.substring(previous, mention.start());
                float left = p.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size,
                        prefix);
                // Capped to the remaining width; a mention starting past the line end gets no
                // underline and no click target.
                float width = Math.min(w - left, p.canvas.textWidth(UiFont.BODY.face,
                        UiFont.BODY.size, shown));
                if (width > 0) {
                    p.canvas.rect(x + left, y + 16, width, 1,
                            theme.accent);
                    hit(x + left, y, width, 19,
                            () -> profile(id, "", ""));
                }
                // quoteReplacement keeps a dollar sign or backslash in a name from being read as a
                // group reference.
                mention.appendReplacement(names,
                        Matcher.quoteReplacement(shown));
                previous = mention.end();
            } while (mention.find());
            text = mention.appendTail(names).toString();
        }
        Matcher emoji = SendenMedia.EMOJI.matcher(text);
        int start = 0; float limit = x + w;
        // Alternates text runs and emoji, stopping as soon as x reaches the line's right edge.
        while (emoji.find() && x < limit) {
            String run = text.substring(start, emoji.start());
            if (!run.isEmpty()) { clipped(p, run, x, y, limit - x, 0xffffffff); x += p.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size, run); }
            if (x >= limit) return;
            SendenMedia.Item item = inbox.previews == null ? null : inbox.previews.get(emoji.group(1), false, 18 * scale, 18 * scale);
            // Ready emoji advance 19 units, an 18-unit image plus a gap; missing ones print a grey
            // label and advance by its width.
            if (item != null && item.thumbnail != null) { thumbnail(p, emoji.group(1), false, x, y, Math.min(18, limit - x), 18); x += 19; }
            else { String label = item == null ? ":emoji:" : item.label; clipped(p, label, x, y, limit - x, 0xffaaaaaa); x += p.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size, label); }
            start = emoji.end();
        }
        // Whatever follows the last emoji is drawn clipped to the remaining width.
        if (start < text.length() && x < limit) clipped(p, text.substring(start), x, y, limit - x, 0xffffffff);
    }

    private void replyLine(UiFrame p, String excerpt, float x, float y, float width) {
        glyph(p, "\uf3e5", x + 7, y + 10, theme.accent);
        clipped(p, excerpt, x + 18, y, width - 18, theme.accent);
    }
    private String mentionName(String id) {
        String label = inbox.people == null ? "" :
                SendenInbox.label(inbox.people.profile(id));
        // Falls back to the raw id when there is no people data or the label is empty.
        return label.isEmpty() ? id : SendenAlerts.senderLabel(label);
    }
    private String preview(String text, boolean markdown) {
        // The prefix keeps markdown and plain previews of the same text from sharing a cache
        // entry.
        String key = (markdown ? "m" : "p") + text;
        return previews.computeIfAbsent(key,
                ignored -> SendenMessageLayout.preview(text, this::mentionName,
                        markdown));
    }
    private SendenMessageLayout layoutText(UiFrame p, String text, float width) {
        // Layouts depend on wrap width, so any width change discards every cached layout before
        // reuse.
        if (width != layoutWidth) { lineCache.clear(); layoutWidth = width; }
        return lineCache.computeIfAbsent(text, value -> new SendenMessageLayout(
                p.canvas, value, width, this::mentionName, true,
                id -> inbox.previews == null ? null
                        : inbox.previews.deletedName(id)));
    }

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
