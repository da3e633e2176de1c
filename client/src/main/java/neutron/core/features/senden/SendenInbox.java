/*
 * Holds the signed-in state of a Senden chat client and turns user actions into HTTP requests
 * against the session: rooms, servers, members, message history, unread counts, typing, search
 * index builds, calls and key handling. Blocking work runs on single-thread executors, and each
 * result comes back as a Runnable in `changes`. tick() drains that queue on the caller's thread
 * and then drives timed work such as retries, ringing, import polling and index paging. Gateway
 * events are queued the same way and dispatched by incoming() to history merging, alerts, calls,
 * people and server bookkeeping. Counters such as navigation, historyEpoch, typingVersion and
 * categoryRevision are captured when a request starts and compared when it finishes, so replies
 * for a room or server the user has left are dropped. close() sets `closed`, after which queued
 * work and updates are skipped.
 */
package neutron.core.features.senden;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import neutron.core.net.senden.SendenAttachment;
import neutron.core.net.senden.SendenCategoryStore;
import neutron.core.net.senden.SendenChat;
import neutron.core.net.senden.SendenGateway;
import neutron.core.net.senden.SendenKeyBackup;
import neutron.core.net.senden.SendenPickerSettings;
import neutron.core.net.senden.SendenSession;
import neutron.core.text.TextClusters;

/** Logged-in Senden state and API operations. */
public final class SendenInbox implements Closeable {
    /**
     * Current screen-share quality. applyQuality compares only height and fps against it, so other
     * differences never replace it.
     */
    ShareQuality quality = ShareQuality.DEFAULT;
    /**
     * Persistence hook for the quality choice; a no-op until the owner replaces it. selectQuality
     * calls it, while applyQuality does not.
     */
    java.util.function.Consumer<ShareQuality> saveQuality = value -> {};

    private final Login login;
    private final Supplier<SendenCalls.Media> media;
    /**
     * Skips the update when height and fps already match; otherwise stores the choice and pushes
     * it to the active calls object, if one exists.
     */
    void applyQuality(ShareQuality selected) {
        if (quality.height == selected.height && quality.fps == selected.fps) return;
        quality = selected;
        if (calls != null) calls.updateQuality(selected);
    }
    /**
     * Applies the choice, then always hands it to saveQuality, even when applyQuality found
     * nothing to change.
     */
    void selectQuality(ShareQuality selected) {
        applyQuality(selected);
        saveQuality.accept(selected);
    }

    /**
     * Unit of background work for the job() family; an IOException or RuntimeException it throws
     * is routed to the job's onError callback on the tick thread.
     */
    @FunctionalInterface interface Task<T> { T run() throws IOException; }

    /** A chat room; channel rooms carry the user's permission bits for that channel. */
    public static final class Target {
        /**
         * Bit indices tested by allows() against the channel permission BigInteger; they are
         * positions, not masks.
         */
        static final int VIEW = 8, SEND = 9, MANAGE = 10, REACT = 11, ATTACH = 12, CONNECT = 13, SPEAK = 14, VIDEO = 15, HISTORY = 16;
        /**
         * Null when no permission value was supplied, which allows() treats as unrestricted.
         */
        private final BigInteger permissions;
        public final boolean voice;
        public final SendenChat.Scope scope;
        public final String id;
        public String name;
        /**
         * For channels this is set to the shared serverMembers list, so members added by
         * loadMembers appear without rebuilding the Target.
         */
        List<Map<?, ?>> members = Collections.emptyList();
        /**
         * Empty string means unset; for channels `server` holds the owning server id that index
         * and voice bookkeeping compare against.
         */
        String peerId = "", server = "", iconHash = "", categoryId = "";
        /**
         * Channels without a known category keep -1, so the ascending sort in openServer places
         * them before any category whose position is zero or more.
         */
        int categoryPosition = -1, channelPosition;
        Target(SendenChat.Scope scope, String id, String name) { this(scope, id, name, null); }
        Target(SendenChat.Scope scope, String id, String name, Object permissions) { this(scope, id, name, permissions, false); }
        Target(SendenChat.Scope scope, String id, String name, Object permissions, boolean voice) {
            this.voice = voice;
            // The raw permission value is converted by SendenAdmin.bits once, at construction;
            // later server loads build new Targets instead of mutating this one.
            this.permissions = permissions == null ? null : SendenAdmin.bits(permissions);
            this.scope = scope; this.id = id; this.name = name;
        }
        /**
         * Only channel rooms are restricted; DM and group rooms, and channels with null
         * permissions, allow everything. Because && binds tighter than ||, a negative value denies
         * all bits. Example: permissions 512 (only bit 9 set) allows SEND but not VIEW.
         */
        boolean allows(int bit) { return scope != SendenChat.Scope.CHANNEL || permissions == null || permissions.signum() >= 0 && permissions.testBit(bit); }
    }

    /**
     * Opens a session from credentials. The public constructor supplies SendenSession::login, and
     * tests can pass another implementation through the package constructors.
     */
    @FunctionalInterface interface Login { SendenSession open(String email, char[] password) throws IOException; }

    final SendenSounds sounds = new SendenSounds();
    /**
     * alerts calls back into alertSound for sound events and reads time through System::nanoTime.
     */
    final SendenAlerts alerts = new SendenAlerts(this::alertSound, System::nanoTime);
    /**
     * Call id whose incoming ring is being repeated; empty when no repeat is scheduled. tick()
     * clears it once the call stops ringing or is muted.
     */
    private String ringingRoom = "";
    private long nextRing;
    /**
     * For an incoming ring, records the ringing call and schedules the next repeat 2.5 seconds
     * out; tick() calls this again at that time, which reschedules it, until ringing ends.
     */
    private void alertSound(SendenSounds.Event event) {
        if (event == SendenSounds.Event.INCOMING && calls != null && calls.ringing()) {
            ringingRoom = calls.incomingId(); nextRing = System.nanoTime() + 2_500_000_000L;
        }
        sounds.play(event);
    }
    /**
     * Do-not-disturb follows either the profile's statusOverride or its status being "DND"; before
     * sign-in the profile is an empty map, so it is off.
     */
    private void updateSoundStatus() {
        Map<?, ?> me = people == null ? Collections.emptyMap() : people.profile(self);
        sounds.dnd = "DND".equals(me.get("statusOverride")) || "DND".equals(me.get("status"));
    }
    private SendenPickerSettings pickerSettings;
    List<String> quickEmoji = Collections.emptyList();
    List<SendenEmoji.Entry> ownEmoji = Collections.emptyList(), serverEmoji = Collections.emptyList();
    /**
     * Does nothing before sign-in, when pickerSettings is still null; the settings map returned by
     * the update is applied on the tick thread.
     */
    void updatePickerSettings(String sound, Boolean enabled, String emoji) {
        if (pickerSettings == null) return;
        run("Emoji and sound settings", () -> pickerSettings.update(sound, enabled, emoji), this::applyPickerSettings);
    }
    /**
     * A missing or non-Boolean blurMedia value turns blurring off, because only Boolean.TRUE
     * enables it.
     */
    private void applyPickerSettings(Map<?, ?> settings) {
        quickEmoji = SendenEmoji.quick(object(settings.get("emojiUsage")));
        sounds.settings = settings;
        blurMedia = Boolean.TRUE.equals(settings.get("blurMedia"));
    }
    /**
     * Rows that SendenEmoji.Entry.custom rejects by returning null are skipped, so malformed emoji
     * never reach the picker.
     */
    static List<SendenEmoji.Entry> emojiEntries(Object data) {
        List<SendenEmoji.Entry> entries = new ArrayList<>();
        for (Map<?, ?> row : rows(data)) {
            SendenEmoji.Entry entry = SendenEmoji.Entry.custom(row);
            if (entry != null) entries.add(entry);
        }
        return entries;
    }
    /**
     * Server emoji are offered only in a channel that belongs to the server currently open; DMs,
     * groups and channels of other servers get an empty list.
     */
    List<SendenEmoji.Entry> roomEmoji() {
        return target != null && target.scope == SendenChat.Scope.CHANNEL && target.server.equals(serverId)
                ? serverEmoji : Collections.emptyList();
    }
    /**
     * Persistence hook for a volume value; a no-op until the owner replaces it.
     */
    java.util.function.IntConsumer saveVolume = value -> {};
    boolean panelVisible;

    /**
     * Each executor has one daemon thread, so its tasks run one at a time in submission order and
     * do not keep the JVM alive; the null context class loader keeps the thread from holding the
     * creating thread's loader.
     */
    private static ExecutorService singleWorker(String name) {
        return Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "Neutron Senden " + name); t.setDaemon(true); t.setContextClassLoader(null); return t; });
    }

    /**
     * Main executor for chat requests; history, login, job() work and index removal are serialised
     * on it.
     */
    private final ExecutorService worker = singleWorker("chat");
    /**
     * Hand-off from worker and gateway threads to tick(); everything queued here runs on the
     * thread that calls tick().
     */
    private final ConcurrentLinkedQueue<Runnable> changes = new ConcurrentLinkedQueue<>();
    /**
     * Volatile because worker threads read it before starting work and inside cancellation checks.
     */
    private volatile boolean closed;
    SendenExports exports;
    boolean blurMedia;
    String importProgress = "";
    private long nextImportCheck;
    private long importRevision;
    /**
     * Only the open room shows import progress. Bumping importRevision keeps a history load
     * already in flight from clearing the label when it completes; the history is polled after 5
     * seconds and then by tick().
     */
    void importStarted(Target room) {
        if (room != target) return;
        importProgress = "Importing from Discord…"; nextImportCheck = System.nanoTime() + 5_000_000_000L;
        importRevision++; refreshHistory = true;
    }
    private SendenSession session;
    SendenCalls calls;
    SendenInvites invites;
    private SendenCategoryStore categoryStore;
    /** Collapsed channel category ids of the open server. */
    private java.util.Set<String> collapsed = new java.util.HashSet<>();
    /**
     * Bumped on every category load or toggle; a store reply carrying an older value is ignored.
     */
    private long categoryRevision;
    final List<Map<?, ?>> channelCategories = new ArrayList<>();
    SendenAdmin admin;
    /**
     * adminRefresh asks tick() to reload the open server; loadingServer keeps tick() and
     * loadMembers from overlapping a server load.
     */
    private boolean adminRefresh, loadingServer;
    /**
     * Consecutive 429 replies for server loads; drives retryDelayMillis and is reset on success or
     * when another server is opened.
     */
    private int serverFailures;
    private long serverRetryAt, memberRetryAt;
    /**
     * Last rate-limit status text; a later success clears the status line only if it still shows
     * this text.
     */
    private String retryStatus = "";
    private int memberFailures;
    /**
     * The `loaded` callback of a server load deferred by backoff, replayed when tick() retries it.
     */
    private Runnable retryServerLoaded;
    /**
     * Bumped by member join, leave and update events on the open server; loadMembers discards a
     * page fetched before such an event and reloads.
     */
    long rosterRevision;
    Map<?, ?> serverMe = Collections.emptyMap();
    /**
     * Bumped whenever the server list changes; reloadServers refetches if it moved while the
     * request ran.
     */
    private long membershipRevision;
    SendenPeople people;

    /**
     * nextTyping throttles outgoing typing pings; typingExpires is when the incoming typing label
     * is cleared.
     */
    private long nextTyping, typingExpires;
    /**
     * Bumped whenever the room or the typing preference changes, so older preference replies and
     * queued pings are dropped.
     */
    private volatile long typingVersion;
    private volatile boolean typingEnabled;
    boolean typingReady;
    String typingLabel = "";

    /**
     * Keyed by room id and filled from read-state rows and events; absent means zero.
     */
    private final Map<String, Integer> unreadCounts = new HashMap<>(), mentionCounts = new HashMap<>();
    /**
     * Rooms the user marked unread; visibleInCollapsed keeps them listed even when their
     * notification level is NONE.
     */
    private final Set<String> manuallyUnread = new HashSet<>();
    private boolean focused = true;
    void focus(boolean value) { focused = value; }
    int unreadCount(Target room) { return unreadCounts.getOrDefault(room.id, 0); }
    String unreadLabel(Target room) {
        int count = unreadCounts.getOrDefault(room.id, 0), mentions = mentionCounts.getOrDefault(room.id, 0);
        return (count > 0 ? " · " + count : "") + (mentions > 0 ? " (@" + mentions + ")" : "");
    }
    /**
     * Only fields that are present with the right type are applied, so a partial event leaves the
     * other counts unchanged; negative counts are clamped to zero.
     */
    private void readState(String id, Map<?, ?> row) {
        if (id.isEmpty()) return;
        if (row.get("manuallyUnread") instanceof Boolean) {
            if (Boolean.TRUE.equals(row.get("manuallyUnread"))) manuallyUnread.add(id); else manuallyUnread.remove(id);
        }
        if (row.get("unreadCount") instanceof Number) unreadCounts.put(id, Math.max(0, ((Number) row.get("unreadCount")).intValue()));
        if (row.get("mentionCount") instanceof Number) mentionCounts.put(id, Math.max(0, ((Number) row.get("mentionCount")).intValue()));
    }
    /**
     * Room id the user just marked unread; markVisibleRead skips acknowledging it until open() or
     * markServerRead resets it.
     */
    private String noAck = "";
    SendenMedia previews;
    /**
     * createdAt of the newest loaded message when newer messages are still to be fetched; null
     * when nothing is pending. tick() keeps loading while it is set.
     */
    private String newer;
    /**
     * True while a jumped-to window is shown that does not reach the newest message; live merges
     * and automatic refreshes are suspended, and the timeline skips outbox rows.
     */
    boolean detachedHistory;
    SendenSearch search;
    SendenSearch.State indexState;
    boolean indexing, searchHistoryVerified;
    long indexRevision;
    /**
     * buildGeneration discards stale syncIndex replies; backgroundGeneration discards
     * scheduleIndexes replies after resetBackgroundIndexes.
     */
    private long buildGeneration, backgroundGeneration;
    /**
     * Builds waiting for their next page, served in FIFO order; scheduledIndexes maps each room
     * path to its current build so replaced builds can be recognised and cancelled.
     */
    private final ArrayDeque<SendenSearch.Build> pendingIndexes = new ArrayDeque<>();
    private final Map<String, SendenSearch.Build> scheduledIndexes = new HashMap<>();
    private final ExecutorService indexNetwork = singleWorker("index history"), queries = singleWorker("search");
    /**
     * Build whose page is being fetched; non-null blocks nextBackgroundPage, so at most one page
     * is in flight.
     */
    private SendenSearch.Build fetching;
    /**
     * Earliest nanoTime for the next index page; zero means no wait.
     */
    private long nextIndexPage;
    private int indexFailures;
    boolean indexOpenFailed;
    private static final String INDEX_RETRY = "Search index is waiting to retry";
    /**
     * Bumped by open(), jump() and resolveLinkedMessage; each of those replies is accepted only if
     * no newer request started.
     */
    private long jumpRequest;
    /**
     * An incoming call for a channel not in the open server's list, held for 30 seconds while the
     * server is fetched to resolve the channel.
     */
    private java.util.Map<?, ?> pendingChannelInvite;
    private long inviteDeadline;
    private SendenGateway gateway;
    /**
     * Call ids currently subscribed for call:state events; tick() keeps only the active and
     * incoming calls.
     */
    private final java.util.Set<String> callSubscriptions = new java.util.HashSet<>();
    final SendenOutbox outbox = new SendenOutbox(this);
    /**
     * Sends in flight, counted by startedSend and finishSend; while positive, alerts for
     * author-less new messages are deferred.
     */
    private int sends;
    /** History merged with pending sends, rebuilt only when the messages change. */
    private List<Map<?, ?>> timeline = Collections.emptyList();
    /**
     * Starts at -1 so the first timeline() call always builds.
     */
    private long timelineRevision = -1;
    /**
     * Rebuilt only when messageRevision changes, so any code that edits `messages` or the outbox
     * view must bump messageRevision or this returns stale rows.
     */
    List<Map<?, ?>> timeline() {
        if (timelineRevision != messageRevision) {
            timeline = detachedHistory ? messages : outbox.timeline(messages, target);
            timelineRevision = messageRevision;
        }
        return timeline;
    }
    SendenSession session() { return session; }
    /**
     * Lets collaborators queue a state change for the next tick().
     */
    void publish(Runnable update) { changes.add(update); }
    void startedSend() { sends++; }
    /** Alerts for author-less new messages seen while a send is in flight, replayed when all sends finish. */
    private final ArrayDeque<Runnable> pendingAlerts = new ArrayDeque<>();
    /**
     * Live edits received while a history load runs; they are replayed after the load has replaced
     * `messages`.
     */
    private final List<Runnable> duringHistory = new ArrayList<>();
    /**
     * Keys of [reaction path, emoji] with a request in flight; react() ignores a second click on
     * the same emoji until the first finishes.
     */
    private final Set<List<String>> pendingReactions = new HashSet<>();
    private boolean loadingHistory, refreshHistory, loggingIn;
    /**
     * before is the cursor for older pages (null or empty means none); lastAcknowledged is the
     * newest message id already sent in an ack.
     */
    private String before, lastAcknowledged;
    /**
     * Bumped whenever the shown history is replaced; history and jump replies from an earlier
     * epoch are ignored.
     */
    private long historyEpoch;
    long messageRevision;
    public String status = "", self = "";
    public final List<Target> direct = new ArrayList<>(), groups = new ArrayList<>(), channels = new ArrayList<>();
    public final List<Map<?, ?>> servers = new ArrayList<>(), messages = new ArrayList<>();
    public Target target;
    public String serverId = "";
    /**
     * Bumped when a server is opened or the open server is dropped; server, member and read-state
     * replies from an earlier navigation are ignored.
     */
    private long navigation;
    /**
     * Cursor for the next member page; empty means no more pages.
     */
    private String memberCursor = "";
    private boolean loadingMembers;
    private List<Map<?, ?>> serverMembers = Collections.emptyList(), serverRoles = Collections.emptyList();
    /**
     * Keyed by user id; presence here also marks a member as already in serverMembers, which keeps
     * rememberMember from adding duplicates.
     */
    private final Map<String, List<String>> memberRoles = new HashMap<>();
    final ChannelVoice voice = new ChannelVoice();
    /** Only the public constructor uses the saved sign-in. */
    private boolean global;
    /** Sign-in checks run on the worker and never overlap one another. */
    private boolean restoring = true, checking;
    /**
     * Earliest nanoTime for the next sign-in check; zero means check now. A failed login pushes it
     * 30 seconds out.
     */
    private long nextCheck;
    boolean signedOut;
    boolean restoringSession() { return global && restoring; }
    /**
     * Runs only for the public constructor, at most every 3 seconds and never while a check, login
     * or sign-out is pending. With no session it asks whether a saved sign-in exists and resumes
     * it; with a session it asks whether that sign-in is still current and sets signedOut when it
     * is not.
     */
    private void checkSignIn() {
        long now = System.nanoTime();
        // Deadlines are compared through a difference rather than with <, which stays correct if
        // nanoTime wraps.
        if (!global || closed || loggingIn || checking || signedOut || nextCheck != 0 && now - nextCheck < 0) return;
        nextCheck = now + java.util.concurrent.TimeUnit.SECONDS.toNanos(3);
        SendenSession active = session; checking = true;
        execute(() -> {
            try {
                boolean saved = active == null ? SendenSession.hasSavedSignIn() : active.currentSignIn();
                // The result is applied only if no session appeared and no login started
                // meanwhile, so a manual login that won the race is not replaced by a resume.
                changes.add(() -> { checking = false; if (active == null && !loggingIn && session == null) { restoring = saved; if (saved) startLogin(null, new char[0], true); } if (active != null && !saved) signedOut = true; });
            } catch (IOException failure) {
                // A check failure stops restoring and shows the error; checking is released so the
                // next tick may try again.
                changes.add(() -> { checking = false; restoring = false; status = failureMessage("Session", failure); });
            }
        });
    }
    /**
     * The always-true predicate drops every queued outgoing message. Sign-out runs on its own
     * thread rather than the worker; on success loggingIn stays set, so no new login can start on
     * this inbox.
     */
    void signOut() {
        if (session == null || closed || loggingIn) return;
        SendenSession active = session; loggingIn = true;
        outbox.forget((path, server) -> true);
        status = "Signing out…";
        Thread erase = new Thread(() -> {
            try { active.signOut(); changes.add(() -> signedOut = true); }
            catch (IOException failure) { changes.add(() -> { loggingIn = false; status = failureMessage("Sign-out", failure); }); }
        }, "Senden sign-out");
        erase.setDaemon(true); erase.start();
    }

    /**
     * global enables saved sign-in checks in tick(); the package constructors leave it false.
     */
    public SendenInbox() { this(SendenSession::login); global = true; }
    SendenInbox(Login login) { this(login, VoiceHelper::new); }
    SendenInbox(Login login, Supplier<SendenCalls.Media> media) { this.login = login; this.media = media; }

    /**
     * Queued results are applied first so the checks below see them; nothing after that runs while
     * the account awaits deletion. The remaining steps run in order: repeat rings, invite expiry,
     * server and member retries, import polling, typing expiry, call subscriptions, index paging
     * and history refresh.
     */
    public void tick() {
        checkSignIn();
        Runnable update;
        while ((update = changes.poll()) != null) if (!closed) update.run();
        if (deletionPending()) return;
        updateSoundStatus();
        if (!ringingRoom.isEmpty()) {
            Target caller = calls == null ? null : calls.ringingTarget();
            // The repeat stops when the call is gone, no longer ringing, replaced by another
            // incoming call, muted, or has notification level NONE.
            if (caller == null || !calls.ringing() || !ringingRoom.equals(calls.incomingId()) || alerts.muted(caller.id) || "NONE".equals(alerts.level(caller))) ringingRoom = "";
            else if (System.nanoTime() - nextRing >= 0) alertSound(SendenSounds.Event.INCOMING);
        }
        // A channel invite left unresolved for 30 seconds is dropped.
        if (pendingChannelInvite != null && System.nanoTime() - inviteDeadline >= 0) pendingChannelInvite = null;
        // Retries the open server once a requested refresh is due, reusing the loaded callback
        // saved by a rate-limited attempt.
        if (adminRefresh && !loadingServer && !serverId.isEmpty() && (serverRetryAt == 0 || System.nanoTime() - serverRetryAt >= 0)) {
            if (retryServerLoaded == null) openServer(serverId); else openServer(serverId, retryServerLoaded);
        }
        // Members are retried only after a server load has produced a profile or channels, so
        // there is a server to page.
        if (memberRetryAt != 0 && !loadingServer && !loadingMembers && (!serverMe.isEmpty() || !channels.isEmpty()) && System.nanoTime() - memberRetryAt >= 0) loadMembers();
        if (previews != null) previews.tick();
        // During an import the history is polled every 5 seconds; a successful load clears the
        // label unless progress was reported meanwhile.
        if (!importProgress.isEmpty() && !loadingHistory && System.nanoTime() >= nextImportCheck) {
            nextImportCheck = System.nanoTime() + 5_000_000_000L; history(false);
        }
        if (!typingLabel.isEmpty() && System.nanoTime() - typingExpires >= 0) typingLabel = "";
        if (calls != null && gateway != null) {
            String active = calls.subscription(), incoming = calls.incomingId();
            // Call-state subscriptions for calls that are neither active nor incoming are removed
            // from the gateway and the set.
            callSubscriptions.removeIf(id -> {
                if (id.equals(active) || id.equals(incoming)) return false;
                gateway.unsubscribe("call:state", "callId", id);
                return true;
            });
            // subscribeCall ignores empty ids and ones already subscribed.
            subscribeCall(active); subscribeCall(incoming);
        }
        nextBackgroundPage();
        // A detached window is never refreshed or extended automatically.
        if (detachedHistory) return;
        // A full refresh resets `newer` first, so it reloads the newest page instead of continuing
        // from a cursor.
        if (refreshHistory && !loadingHistory && target != null) {
            refreshHistory = false; newer = null; history(false);
        } else if (newer != null && !loadingHistory) history(false);
    }
    /** Updates the active/away state on an open gateway connection. */
    void activity(boolean active, boolean away) { if (gateway != null) gateway.setActivity(active, away); }

    /**
     * Signed in only after the profile id is known, which happens on the tick after the login work
     * succeeds.
     */
    public boolean signedIn() { return session != null && !self.isEmpty(); }
    /**
     * False while a load runs, so the view cannot request overlapping older pages.
     */
    public boolean hasOlder() { return before != null && !before.isEmpty() && !loadingHistory; }

    public void login(String email, char[] password) { startLogin(email, password, false); }
    /**
     * The password array is zeroed on every path: the early return, success, failure and the
     * finally block. resume ignores the credentials and uses the saved session.
     */
    private void startLogin(String email, char[] password, boolean resume) {
        if (closed || loggingIn || session != null) { Arrays.fill(password, '\0'); return; }
        status = resume ? "Restoring Senden session…" : "Signing in…"; loggingIn = true;
        execute(() -> {
            SendenSession opened = null;
            try {
                opened = resume ? SendenSession.resume() : login.open(email, password);
                // A null result, as when nothing is saved, ends restoring without an error
                // message.
                if (opened == null) { changes.add(() -> { loggingIn = false; restoring = false; }); return; }
                Map<?, ?> user = object(opened.request("GET", "/v1/user/me", null));
                String id = string(user, "id");
                // A profile without an id counts as a failed sign-in, so the session is closed by
                // the finally block.
                if (id.isEmpty()) throw new IOException("Missing profile");
                // Synchronised with close(): if close already ran, the new session stays in
                // `opened` and is closed in finally; otherwise close() will find and close it.
                synchronized (this) {
                    if (closed) return;
                    session = opened;
                    search = new SendenSearch(session.searchStore(id), session.chat);
                    previews = new SendenMedia(session);
                    exports = new SendenExports(this, session);
                    admin = new SendenAdmin(this, session);
                    categoryStore = session.categoryStore(id);
                    pickerSettings = session.pickerSettings(id); quickEmoji = SendenEmoji.DEFAULTS;
                    // The picker settings are fetched with no changes; if that fails, the default
                    // quick emoji set just above stays in place.
                    try { applyPickerSettings(pickerSettings.update(null, null, null)); } catch (IOException settings) { /* Keeps the default picker settings. */ }
                    invites = new SendenInvites(this, session);
                    people = new SendenPeople(this, session, user);
                    // Clearing the local hands ownership to the inbox, so the finally block no
                    // longer closes the session.
                    opened = null;
                    changes.add(() -> {
                        restoring = false; loggingIn = false; self = id; status = "";
                        // An account awaiting deletion gets no gateway, calls or room lists.
                        if (!deletionPending()) activateAccount();
                    });
                }
            } catch (IOException | RuntimeException failure) {
                // Sign-in errors also delay the next saved sign-in check by 30 seconds, so a
                // failing resume is not retried every tick.
                changes.add(() -> { restoring = false; loggingIn = false; status = failureMessage("Sign-in", failure);
                    nextCheck = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(30); });
            }
            finally { if (opened != null) opened.close(); Arrays.fill(password, '\0'); }
        });
    }

    boolean deletionPending() { return people != null && !people.purgeAt.isEmpty(); }

    /** Starts the account's calls and gateway and loads its rooms and emoji. */
    void activateAccount() {
        // Calls use the session's request method and preferred relay, with an empty string when
        // none is set; their sound cues go through the shared SendenSounds.
        calls = new SendenCalls(session::request, session.preferredRelay == null ? "" : session.preferredRelay.toString(), media);
        calls.cue = sounds::play;
        connectGateway(); reloadTargets(); loadOwnEmoji();
    }

    /** Detaches the gateway and calls and closes them on the worker. */
    void suspendAccount() {
        // Fields are cleared first so tick() and incoming() stop using the old objects at once;
        // the close calls themselves run on the worker.
        SendenGateway previousGateway = gateway; SendenCalls previousCalls = calls;
        gateway = null; calls = null; callSubscriptions.clear(); pendingChannelInvite = null; pendingAlerts.clear();
        worker.execute(() -> {
            if (previousGateway != null) previousGateway.close();
            if (previousCalls != null) previousCalls.close(() -> {});
        });
    }

    /**
     * Listener callbacks arrive on the gateway's thread and are only queued; the state changes run
     * in tick(). Once the gateway opens, five user-level topics are subscribed for this account.
     */
    private void connectGateway() {
        SendenSession active = session;
        run("Gateway", () -> active.openGateway(new SendenGateway.Listener() {
            @Override public void connected(boolean reconnect) { changes.add(() -> gatewayConnected(reconnect)); }
            @Override public void disconnected() { changes.add(() -> status = "Reconnecting to Senden…"); }
            @Override public void event(String type, Map<?, ?> frame) { changes.add(() -> incoming(type, frame)); }
        }), opened -> {
            gateway = opened;
            for (String type : Arrays.asList("user:notifications", "user:friends", "user:friends:presence",
                    "user:friends:profile", "user:emojis")) gateway.subscribe(type, "userId", self);
        });
    }
    /**
     * Set.add returns false for an id already present, so each call is subscribed once.
     */
    private void subscribeCall(String id) {
        if (!id.isEmpty() && callSubscriptions.add(id)) gateway.subscribe("call:state", "callId", id);
    }
    /**
     * Replaces the matching call message with a copy carrying the final status and duration;
     * bumping messageRevision makes timeline() rebuild. During a history load the update is also
     * queued for after the load replaces the list.
     */
    private void endCallMessage(Map<?, ?> data) {
        String id = string(data, "callId");
        if (id.isEmpty()) return;
        if (loadingHistory) { duringHistory.add(() -> endCallMessage(data)); }
        for (int i = 0; i < messages.size(); i++) {
            Map<?, ?> row = messages.get(i);
            if (id.equals(row.get("id")) && CallMessage.isCall(row)) {
                Map<Object, Object> ended = new LinkedHashMap<>(row);
                ended.put("status", CallMessage.outcome(data));
                ended.put("duration", data.get("duration"));
                messages.set(i, ended); messageRevision++; return;
            }
        }
    }

    /**
     * Runs on every connect, and reopening the open server renews its server-level subscriptions.
     * After a reconnect, everything that may have changed while disconnected is reloaded: exports,
     * emoji, background index builds, room lists, the shown history and the open room's index
     * state.
     */
    void gatewayConnected(boolean reconnect) {
        if (deletionPending()) return;
        if (!serverId.isEmpty()) openServer(serverId);
        if (reconnect) {
            if (calls != null) calls.gatewayReconnected();
            if (exports != null && exports.loaded) exports.list();
            loadOwnEmoji(); resetBackgroundIndexes(); reloadTargets();
            refreshHistory = !detachedHistory; syncIndex(null);
        }
    }
    /**
     * Entry point for gateway events, run from tick(). Order matters: export and import progress
     * return early, message events feed outbox echo and search indexing before anything else, and
     * voice events return before calls, alerts, typing and history see them. The final switch
     * maintains servers, channels and rooms.
     */
    void incoming(String type, Map<?, ?> frame) {
        if (deletionPending()) return;
        Map<?, ?> data = object(frame.get("data"));
        if (type.equals("export:progress") && exports != null) { exports.progress(data); return; }
        if (type.equals("import:progress")) {
            // Import progress names its room in the payload, not in the subscription.
            if (target == null || target.scope == SendenChat.Scope.CHANNEL || !target.id.equals(data.get(scopeField(target)))) return;
            // Bumping the revision keeps a history load in flight from clearing the progress just
            // shown.
            importRevision++;
            if ("RUNNING".equals(data.get("status"))) {
                importProgress = "Importing from Discord · " + data.get("importedMessages") + " / " + data.get("totalMessages");
                // While progress arrives, polling waits 6 seconds; any status other than RUNNING
                // ends the import and reloads history.
                nextImportCheck = System.nanoTime() + 6_000_000_000L;
            } else { importProgress = ""; refreshHistory = true; }
            return;
        }
        // The event prefix selects the scope: channel:, group:, or none for DMs. The room id comes
        // from the payload, falling back to the subscription.
        if (type.endsWith("message:new") || type.endsWith("message:edit") || type.endsWith("message:delete")) {
            SendenChat.Scope scope = type.startsWith("channel:") ? SendenChat.Scope.CHANNEL
                    : type.startsWith("group:") ? SendenChat.Scope.GROUP : SendenChat.Scope.DM;
            String field = scope == SendenChat.Scope.CHANNEL ? "channelId"
                    : scope == SendenChat.Scope.GROUP ? "groupId" : "conversationId";
            String room = string(data, field);
            if (room.isEmpty()) room = string(object(frame.get("subscription")), field);
            // Only the first sighting of a new message id is passed to outbox.echo;
            // alerts.seenMessage returns false for that case.
            if (type.endsWith("message:new") && !alerts.seenMessage(scope, room, string(data, "id"))) {
                outbox.echo(scope, room, data, self);
            }
            if (!room.isEmpty()) indexEvent(scope, room, data, type.endsWith("message:delete"));
        }
        if (type.equals("call:end")) endCallMessage(data);
        // Voice attendance applies to every channel of the server, not only the open one.
        if (type.startsWith("channel:voice:")) { voice.event(type, data, string(object(frame.get("subscription")), "serverId")); return; }
        if (calls != null) {
            Target channel = null;
            // An incoming call is matched only against the open server's channel list.
            if (type.equals("call:incoming")) for (Target c : channels) if (c.id.equals(data.get("channelId"))) { channel = c; break; }
            if (type.equals("call:incoming")) {
                pendingChannelInvite = null;
                // A channel call outside the open server is kept pending and its server is
                // fetched; resolveInvite runs only if this exact invite is still pending when the
                // reply arrives.
                if (channel == null && !string(data, "channelId").isEmpty()) {
                    pendingChannelInvite = data; inviteDeadline = System.nanoTime() + 30_000_000_000L;
                    String server = string(data, "serverId");
                    if (server.isEmpty()) server = string(object(frame.get("subscription")), "serverId");
                    if (!server.isEmpty()) {
                        String path = "/v1/servers/" + part(server);
                        run("Call channel", () -> object(session.request("GET", path, null)), row -> {
                            if (pendingChannelInvite == data) resolveInvite(row);
                        });
                    }
                }
            } else if (pendingChannelInvite != null
                    && string(pendingChannelInvite, "callId").equals(string(data, "callId"))
                    && (type.equals("call:end") || type.equals("call:declined") && self.equals(data.get("userId")))) {
                pendingChannelInvite = null;
            }
            calls.signal(type, data, self, channel);
        }
        if (type.equals("readstate:update")) readState(string(data, "scopeId"), data);
        if (people != null) people.signal(type, data);
        updateSoundStatus();
        // Typing events count only for the open room, excluding this user. Groups also accept
        // user:typing, and the label expires after 5 seconds.
        if (typingEnabled && target != null && (typingSubscription(target).equals(type)
                || target.scope == SendenChat.Scope.GROUP && "user:typing".equals(type))
                && target.id.equals(string(data, scopeField(target))) && !self.equals(data.get("userId"))) {
            String name = label(people.profile(string(data, "userId")));
            typingLabel = (name.isEmpty() ? "Someone" : SendenAlerts.senderLabel(name)) + " is typing…";
            typingExpires = System.nanoTime() + 5_000_000_000L;
        }
        // Alerts are told which room is being read only while the panel is visible and the window
        // focused.
        Target reading = panelVisible && focused ? target : null;
        Runnable alert = () -> alerts.event(type, data, object(frame.get("subscription")), self, reading);
        // While a send is in flight, a new message without an author may be this client's own echo;
        // its alert waits until the sends finish.
        if (sends > 0 && type.endsWith("message:new") && string(data, "authorId").isEmpty()
                && string(object(data.get("author")), "id").isEmpty()) {
            // At most 128 alerts wait; the oldest is dropped to make room for a newer one.
            if (pendingAlerts.size() == 128) pendingAlerts.removeFirst(); pendingAlerts.add(alert);
        } else alert.run();
        // The room field is chosen from the open room's scope, so an event for another scope does
        // not match its id.
        if (type.contains("message:") && target != null) {
            String field = target.scope == SendenChat.Scope.DM ? "conversationId"
                    : target.scope == SendenChat.Scope.GROUP ? "groupId" : "channelId";
            String id = string(data, field);
            if (id.isEmpty()) id = string(object(frame.get("subscription")), field);
            if (id.equals(target.id)) {
                String prefix = target.scope == SendenChat.Scope.DM ? "" : target.scope == SendenChat.Scope.GROUP ? "group:" : "channel:";
                if (type.equals(prefix + "message:reaction:add") || type.equals(prefix + "message:reaction:remove")) {
                    updateReaction(data, type.endsWith(":add")); return;
                }
                if (type.equals(prefix + "message:delete")) { removeMessage(string(data, "id")); return; }
                if (detachedHistory) {
                    if (type.endsWith("message:edit")) for (int i = 0; i < messages.size(); i++) if (string(data, "id").equals(messages.get(i).get("id"))) {
                        Map<Object, Object> edited = new LinkedHashMap<>(messages.get(i)); edited.putAll(data);
                        messages.set(i, edited); messageRevision++; break;
                    }
                    return;
                }
                // Sets `newer` from the newest loaded message if not already set, so tick()
                // fetches from there. A complete message is also merged at once as an older-page
                // merge, which keeps the retained history and the current `before`.
                if (type.endsWith("message:new") && !messages.isEmpty() && !refreshHistory) {
                    // A complete live message is merged directly; anything after the newest loaded one
                    // is fetched from `newer`.
                    if (newer == null) newer = string(messages.get(messages.size() - 1), "createdAt");
                    if (!string(data, "id").isEmpty() && !string(data, "createdAt").isEmpty()
                            && (data.containsKey("content") || CallMessage.isCall(data))) mergeHistory(Collections.singletonList(data), before, true);
                } else refreshHistory = true;
            }
        }
        String id = string(data, "serverId");
        switch (type) {
            case "server:created": case "server:joined": addServer(data); break;
            case "server:left": case "server:kicked": case "server:banned": case "server:deleted":
                dropServer(id); break;
            case "server:update":
                if (!id.isEmpty()) { updateServerSummary(id, data);
                    // With cached admin details, only name, description and icon are patched in;
                    // without them, a full refresh is requested.
                    if (id.equals(serverId)) { if (admin != null && !admin.detail.isEmpty()) admin.detail = serverSummary(admin.detail, data); else refreshAdmin(); }
                }
                break;
            case "channel:created": case "channel:updated": case "channels:reordered":
            case "category:created": case "category:updated": case "category:deleted": case "server:roles:update":
                if (id.equals(serverId)) refreshAdmin(); break;
            case "channel:deleted":
                if (id.equals(serverId)) refreshAdmin();
                forgetRoom(SendenChat.Scope.CHANNEL, string(data, "channelId"));
                break;
            case "channel:left": case "channel:kicked": case "channel:banned":
                forgetRoom(SendenChat.Scope.CHANNEL, string(data, "channelId")); break;
            case "group:deleted": case "group:left": case "group:kicked": case "group:banned":
                forgetRoom(SendenChat.Scope.GROUP, string(data, "groupId")); break;
            case "conversation:deleted": forgetRoom(SendenChat.Scope.DM, string(data, "conversationId")); break;
            case "subscription:revoked":
                // Revoking server-level subscriptions drops the whole server; other entries forget
                // whichever channel, group or conversation they name.
                for (Map<?, ?> subscription : rows(data.get("subscriptions"))) {
                    if ("server:events".equals(subscription.get("type")) || "server:members".equals(subscription.get("type"))) {
                        dropServer(string(subscription, "serverId"));
                    } else {
                        String channel = string(subscription, "channelId");
                        // A revoked channel that was listed also requires reloading the open
                        // server.
                        if (!channel.isEmpty() && channels.stream().anyMatch(room -> channel.equals(room.id))) refreshAdmin();
                        forgetRoom(SendenChat.Scope.CHANNEL, channel);
                        forgetRoom(SendenChat.Scope.GROUP, string(subscription, "groupId"));
                        forgetRoom(SendenChat.Scope.DM, string(subscription, "conversationId"));
                    }
                }
                break;
            case "emoji:update": loadOwnEmoji();
                if (previews != null) previews.invalidateEmoji(string(object(data.get("emoji")), "id")); break;
            case "server:emojis:update":
                if (previews != null) previews.invalidateEmoji(string(object(data.get("emoji")), "id"));
                if (id.equals(serverId)) refreshAdmin(); break;
            case "server:member:update": case "server:member:join": case "server:member:leave":
                // Member events count only for the open server. An update to this user reloads the
                // server because own permissions may change; other events patch the roster.
                if (!id.isEmpty() && id.equals(serverId)) { rosterRevision++;
                    if (type.equals("server:member:update") && self.equals(data.get("userId"))) refreshAdmin();
                    else memberEvent(type, data);
                }
                break;
            case "group:member:add": case "conversation:created": case "group:created": reloadTargets(); break;
            case "group:member:leave":
                // Leaving a group removes it only when this user left; another member leaving
                // reloads the room lists.
                if (self.equals(data.get("userId"))) forgetRoom(SendenChat.Scope.GROUP, string(data, "groupId")); else reloadTargets();
                break;
        }
    }

    /**
     * The closed check is repeated when the task runs, so work queued before close() is skipped.
     */
    private void execute(Runnable action) { worker.execute(() -> { if (!closed) action.run(); }); }
    <T> void run(String operation, Task<T> work, java.util.function.Consumer<T> done) { job(operation, work, done, () -> {}); }
    /** Reports a failure in the status line; `finished` runs after either outcome. */
    <T> void job(String operation, Task<T> work, java.util.function.Consumer<T> done, Runnable finished) {
        // Failures replace the status line with failureMessage for the named operation.
        job(work, done, failed -> status = failureMessage(operation, failed), finished);
    }
    /** Lets a feature show a dedicated message without changing the account-wide status line. */
    <T> void job(Task<T> work, java.util.function.Consumer<T> done,
                 java.util.function.Consumer<Exception> onError, Runnable finished) {
        job(worker, work, done, onError, finished);
    }
    /** Runs searches on their own executor so they do not wait behind chat work. */
    void searchPage(Target room, String term, Map<?, ?> cursor, java.util.function.BooleanSupplier cancelled,
                           java.util.function.Consumer<SendenSearch.Page> done,
                           java.util.function.Consumer<Exception> onError, Runnable finished) {
        // The cancellation check also stops once the inbox closes.
        job(queries, () -> search.find(room, term, cursor, () -> closed || cancelled.getAsBoolean()), done, onError, finished);
    }
    private <T> void job(ExecutorService executor, Task<T> work, java.util.function.Consumer<T> done,
                         java.util.function.Consumer<Exception> onError, Runnable finished) {
        job(executor, work, done, onError, finished, () -> {});
    }
    /** Runs `wipe` after the work, and also when the inbox is already closed and the work never starts. */
    <T> void accountJob(Task<T> work, java.util.function.Consumer<T> done,
                               java.util.function.Consumer<Exception> onError, Runnable finished, Runnable wipe) {
        job(worker, work, done, onError, finished, wipe);
    }
    /**
     * Synchronised with close(). When already closed, `wipe` runs at once and nothing is queued.
     * Otherwise the work runs on the executor; success queues done followed by finished, failure
     * queues onError followed by finished, and wipe runs on the executor after either outcome. If
     * closed turns true before the task starts, no callbacks are queued but wipe still runs.
     */
    private synchronized <T> void job(ExecutorService executor, Task<T> work, java.util.function.Consumer<T> done,
                         java.util.function.Consumer<Exception> onError, Runnable finished, Runnable wipe) {
        if (closed) { wipe.run(); return; }
        executor.execute(() -> {
            try {
                if (closed) return;
                T result = work.run();
                // finished runs even when done throws.
                changes.add(() -> { try { done.accept(result); } finally { finished.run(); } });
            } catch (IOException | RuntimeException failed) {
                changes.add(() -> { onError.accept(failed); finished.run(); });
            } finally { wipe.run(); }
        });
    }
    /**
     * Example: a StatusException with status 404 for "History" yields "History failed (HTTP 404)";
     * any other exception yields "History failed".
     */
    private static String failureMessage(String operation, Exception failure) {
        if (failure instanceof SendenSession.StatusException) {
            return operation + " failed (HTTP " + ((SendenSession.StatusException) failure).status + ")";
        }
        return operation + " failed";
    }

    /**
     * Issues three independent requests; each list is rebuilt in its own reply, so the lists may
     * update on different ticks.
     */
    public void reloadTargets() {
        SendenSession s = session;
        if (s == null) return;
        run("Direct messages", () -> rows(s.request("GET", "/v1/conversations/", null)), list -> {
            direct.clear();
            for (Map<?, ?> row : list) {
                // Each row also supplies notification preferences and read state for its room.
                alerts.preferences(string(row, "id"), row); readState(string(row, "id"), row);
                Map<?, ?> peer = object(row.get("recipient")); people.remember(peer);
                Target room = new Target(SendenChat.Scope.DM, string(row, "id"), label(peer));
                // A DM's members are the peer and this user's own profile.
                room.peerId = string(peer, "id"); room.members = Arrays.asList(peer, people.profile(self));
                direct.add(room);
            }
            scheduleIndexes(direct);
        });
        run("Groups", () -> rows(s.request("GET", "/v1/groups/", null)), list -> {
            groups.clear();
            for (Map<?, ?> row : list) {
                alerts.preferences(string(row, "id"), row); readState(string(row, "id"), row);
                for (Map<?, ?> member : rows(row.get("members"))) people.remember(member);
                String name = groupName(row, self), id = string(row, "id");
                // The open group keeps its existing Target instance, so identity checks such as
                // `room == target` in pending callbacks still match after a reload.
                Target group = target != null && target.scope == SendenChat.Scope.GROUP && target.id.equals(id)
                        ? target : new Target(SendenChat.Scope.GROUP, id, name);
                group.name = name; group.iconHash = string(row, "iconHash"); group.members = rows(row.get("members"));
                groups.add(group);
            }
            Set<String> accessible = new HashSet<>();
            for (Target group : groups) accessible.add(group.scope.path(group.id));
            // Indexes of groups no longer listed are forgotten, but not as revoked.
            forgetIndexes((path, owner) -> path.startsWith("/v1/groups/") && !accessible.contains(path), false);
            scheduleIndexes(groups);
        });
        reloadServers(s);
    }
    void reloadServers(SendenSession s) {
        // A membership change while the request runs makes its response stale, so the list is fetched again.
        long revision = membershipRevision;
        run("Servers", () -> rows(s.request("GET", "/v1/servers/", null)), list -> {
            // A stale response triggers another full request rather than being applied.
            if (revision != membershipRevision) { reloadServers(s); return; }
            Set<String> ids = new HashSet<>();
            for (Map<?, ?> row : list) ids.add(string(row, "id"));
            for (Map<?, ?> old : new ArrayList<>(servers)) {
                String id = string(old, "id");
                if (!ids.contains(id)) dropServer(id);
            }
            // Index entries whose owning server is no longer listed are forgotten; entries with an
            // empty owner, such as DMs and groups, are kept.
            forgetIndexes((path, owner) -> !owner.isEmpty() && !ids.contains(owner), false);
            // addServer also subscribes server events on the gateway for each id.
            servers.clear(); for (Map<?, ?> row : list) addServer(row);
        });
    }
    Map<?, ?> server(String id) {
        for (Map<?, ?> row : servers) if (id.equals(row.get("id"))) return row;
        return null;
    }
    /**
     * Only name, description and iconHash are copied; membershipRevision is bumped only when the
     * row actually changed.
     */
    private void updateServerSummary(String id, Map<?, ?> data) {
        Map<?, ?> old = server(id); if (old == null) return;
        Map<?, ?> row = serverSummary(old, data);
        if (!row.equals(old)) { membershipRevision++; servers.set(servers.indexOf(old), row); }
    }
    private static Map<?, ?> serverSummary(Map<?, ?> source, Map<?, ?> update) {
        Map<Object, Object> result = new LinkedHashMap<>(source);
        for (String key : Arrays.asList("name", "description", "iconHash")) if (update.containsKey(key)) result.put(key, update.get(key));
        return result;
    }
    /**
     * Empty or already-listed ids are ignored, so repeated created or joined events add a server
     * once.
     */
    void addServer(Map<?, ?> row) {
        String id = string(row, "id");
        if (id.isEmpty() || server(id) != null) return;
        membershipRevision++; servers.add(row);
        if (gateway != null) gateway.subscribe("server:events", "serverId", id);
    }
    /**
     * For any server: forgets its channel indexes (including channel entries with no owner),
     * invites, call state, pending invite and event subscription, and closes the room if it
     * belongs there. If it is the open server, all open-server state is reset as well.
     */
    void dropServer(String id) {
        if (id.isEmpty()) return;
        forgetIndexes((path, owner) -> path.startsWith("/v1/channels/") && (owner.isEmpty() || id.equals(owner)), true);
        membershipRevision++; servers.removeIf(row -> id.equals(row.get("id")));
        if (invites != null) invites.forgetServer(id);
        if (calls != null) calls.leftServer(id);
        if (pendingChannelInvite != null && id.equals(pendingChannelInvite.get("serverId"))) pendingChannelInvite = null;
        if (gateway != null) gateway.unsubscribe("server:events", "serverId", id);
        if (target != null && id.equals(target.server)) open(null);
        if (!id.equals(serverId)) return;
        // Bumping navigation makes replies for the dropped server's loads be ignored.
        navigation++; categoryRevision++; channelCategories.clear(); collapsed.clear();
        if (gateway != null) gateway.unsubscribe("server:members", "serverId", id);
        loadingServer = false; adminRefresh = false; retryServerLoaded = null;
        if (admin != null) admin.clear(); memberRetryAt = 0; memberCursor = ""; serverId = ""; channels.clear();
        serverMe = Collections.emptyMap(); serverEmoji = Collections.emptyList();
        serverMembers = serverRoles = Collections.emptyList(); memberRoles.clear();
        // Begins and finishes an empty voice snapshot, which clears voice occupancy.
        voice.begin(""); voice.finish();
    }
    /**
     * Requires an explicit isOwner false; a missing field counts as not allowed.
     */
    boolean mayLeaveServer() { return !serverId.isEmpty() && Boolean.FALSE.equals(serverMe.get("isOwner")); }
    void leaveServer(Runnable done, Runnable finished) {
        // finished still runs when leaving is not allowed, so the caller can reset its busy state.
        if (!mayLeaveServer()) { finished.run(); return; }
        String id = serverId;
        job("Leave server", () -> session.request("POST", "/v1/servers/" + part(id) + "/leave", null),
                ignored -> { dropServer(id); done.run(); }, finished);
    }
    /** Renames, changes or removes the icon of, or leaves the open group. */
    void group(String action, String value, Runnable done) {
        Target group = target; if (group == null || group.scope != SendenChat.Scope.GROUP) return;
        String path = group.scope.path(group.id);
        if (action.equals("icon")) {
            // The icon value is a file path that is uploaded, followed by a room list reload.
            run("Group icon", () -> { SendenAttachment.groupIcon(session, group.id, java.nio.file.Paths.get(value)); return null; },
                    ignored -> { reloadTargets(); done.run(); });
            return;
        }
        Object body; String method;
        if ("rename".equals(action) && !value.trim().isEmpty()) { body = Collections.singletonMap("name", value.trim()); method = "PATCH"; }
        else if ("removeIcon".equals(action)) { path += "/icon"; method = "DELETE"; body = null; }
        else if ("leave".equals(action)) { path += "/leave"; body = null; method = "POST"; }
        else return;
        // Copied into an effectively final local so the lambda can capture it.
        String route = path;
        run("Group", () -> session.request(method, route, body), ignored -> {
            if ("leave".equals(action)) forgetRoom(SendenChat.Scope.GROUP, group.id);
            reloadTargets(); done.run();
        });
    }
    /**
     * Hides only the open DM. If it is still open when the reply arrives, the room is closed in
     * place rather than through open(null), leaving typing and history state for the next open().
     */
    void hide(Runnable done) {
        Target room = target; if (room == null || room.scope != SendenChat.Scope.DM) return;
        run("Hide conversation", () -> session.request("PATCH", room.scope.path(room.id) + "/hide", null), ignored -> {
            direct.removeIf(entry -> entry.id.equals(room.id));
            if (room == target) { if (gateway != null) gateway.unsubscribe(typingSubscription(room), scopeField(room), room.id); duringHistory.clear(); historyEpoch++; target = null; if (previews != null) previews.setRoom(""); syncIndex(null); messages.clear(); }
            done.run();
        });
    }
    /** Loads one page of the users who reacted to a message with an emoji. */
    void reactionUsers(String id, String emoji, String cursor, java.util.function.Consumer<Map<?, ?>> done) {
        Target room = target; if (room == null) return;
        String suffix = "?limit=50" + (cursor.isEmpty() ? "" : "&cursor=" + part(cursor));
        run("Reactions", () -> object(session.request("GET", room.scope.path(room.id)
                        + "/messages/" + part(id) + "/reactions/" + part(emoji) + suffix, null)), page -> {
            if (room == target) done.accept(page);
        });
    }

    /**
     * The room lists are reloaded before `done` receives the created server's row.
     */
    void createServer(String name, java.util.function.Consumer<Map<?, ?>> done, Runnable finished) {
        SendenSession active = session;
        job("Create server", () -> object(active.request(
                "POST", "/v1/servers/", Collections.singletonMap("name", name))), server -> {
            reloadTargets(); done.accept(server);
        }, finished);
    }

    /**
     * Example: voting true, past false, empty cursor gives "/v1/voting/rounds?state=current".
     */
    void communityPage(boolean voting, boolean past, String cursor,
                              java.util.function.Consumer<Map<?, ?>> done, Runnable finished) {
        String path = communityPath(voting) + "?state=" + (past ? "past" : "current")
                + (cursor.isEmpty() ? "" : "&cursor=" + part(cursor));
        communityRequest("GET", path, null, done, finished);
    }
    private static String communityPath(boolean voting) { return voting ? "/v1/voting/rounds" : "/v1/support/tickets"; }
    void communityDetail(boolean voting, String id, java.util.function.Consumer<Map<?, ?>> done) {
        communityRequest("GET", communityPath(voting) + "/" + part(id), null, done, () -> {});
    }
    /**
     * Routes: empty id with voting posts to /v1/voting/proposals; empty id without voting posts to
     * /v1/support/tickets; otherwise a round's ballot is replaced with PUT or a ticket message is
     * posted.
     */
    void submitCommunityForm(boolean voting, String id, Map<String, Object> body,
                                       Runnable done, Runnable finished) {
        String path = id.isEmpty() ? voting ? "/v1/voting/proposals" : communityPath(false)
                : communityPath(voting) + "/" + part(id) + (voting ? "/ballot" : "/messages");
        communityRequest(voting && !id.isEmpty() ? "PUT" : "POST", path, body,
                ignored -> done.run(), finished);
    }
    /**
     * The status label is "Voting" for voting paths and "Support" for everything else.
     */
    private void communityRequest(String method, String path, Map<String, Object> body,
                                  java.util.function.Consumer<Map<?, ?>> done, Runnable finished) {
        SendenSession active = session;
        job(path.startsWith("/v1/voting/") ? "Voting" : "Support",
                () -> object(active.request(method, path, body)), done, finished);
    }
    /**
     * A blank reason or empty id sends nothing and does not run `finished`. DMs are reported as
     * "DIRECT"; priority 2 becomes "P2".
     */
    void reportMessage(String id, String category, int priority, String reason,
                              Runnable done, Runnable finished) {
        Target room = target; SendenSession active = session;
        if (room == null || id.isEmpty() || reason.trim().isEmpty()) return;
        Map<String, String> body = new LinkedHashMap<>();
        body.put("targetType", "MESSAGE"); body.put("messageType",
                room.scope == SendenChat.Scope.DM ? "DIRECT" : room.scope.name());
        body.put("contextId", room.id); body.put("messageId", id); body.put("category", category);
        body.put("priority", "P" + priority); body.put("reason", reason.trim());
        job("Report message", () -> active.request("POST", "/v1/reports/", body),
                ignored -> done.run(), finished);
    }
    /**
     * Example: no name and members self, A, B, C, D, E gives "A, B, C, +2"; only self gives
     * "Group".
     */
    static String groupName(Map<?, ?> group, String self) {
        String name = string(group, "name");
        if (!name.trim().isEmpty()) return name;
        List<String> names = new ArrayList<>(); int count = 0;
        for (Map<?, ?> member : rows(group.get("members"))) {
            if (self.equals(string(member, "id"))) continue;
            if (++count <= 3) names.add(label(member));
        }
        if (count > 3) names.add("+" + (count - 3));
        return names.isEmpty() ? "Group" : String.join(", ", names);
    }
    /**
     * For a DM the whole trimmed text is one id; otherwise ids are split on commas with
     * surrounding spaces. Errors replace the status line, and the new room is opened.
     */
    public void create(SendenChat.Scope scope, String members, Runnable done) {
        List<String> ids = scope == SendenChat.Scope.DM ? Collections.singletonList(members.trim())
                : Arrays.asList(members.trim().split("\\s*,\\s*"));
        create(scope, ids, "", room -> { open(room); done.run(); }, error -> status = error, () -> {});
    }
    /**
     * The open Target is patched only if the reply names this group; lists are reloaded either
     * way. Errors go through SendenPeople.formError.
     */
    void addMembers(Target group, Map<String, ?> body, Runnable done,
                           java.util.function.Consumer<String> error, Runnable finished) {
        SendenSession s = session;
        job(() -> object(s.submitForm(group.scope.path(group.id) + "/members", body)), result -> {
            Map<?, ?> updated = object(result.get("group"));
            if (group.id.equals(string(updated, "id"))) {
                group.members = rows(updated.get("members")); group.name = groupName(updated, self);
                for (Map<?, ?> member : group.members) people.remember(member);
            }
            reloadTargets(); done.run();
        }, failure -> error.accept(SendenPeople.formError(failure)), finished);
    }
    /**
     * The room lists are reloaded, but the new Target is built from the reply. An empty id skips
     * `done`. For a DM without a recipient in the reply, the first requested id becomes the peer.
     */
    void create(SendenChat.Scope scope, List<String> ids, String name, java.util.function.Consumer<Target> done,
                       java.util.function.Consumer<String> error, Runnable finished) {
        SendenSession s = session;
        Map<String, ?> body = SendenFriendPicker.createPayload(scope, ids, name);
        String path = scope == SendenChat.Scope.DM ? "/v1/conversations/" : "/v1/groups/";
        job(() -> object(s.submitForm(path, body)), row -> {
            reloadTargets(); String id = string(row, "id");
            if (id.isEmpty()) return;
            Map<?, ?> peer = object(row.get("recipient")); people.remember(peer);
            Target room = new Target(scope, id, scope == SendenChat.Scope.DM ? label(peer) : groupName(row, self));
            room.peerId = scope == SendenChat.Scope.DM ? string(peer, "id") : "";
            if (scope == SendenChat.Scope.DM && room.peerId.isEmpty()) room.peerId = ids.get(0);
            room.iconHash = string(row, "iconHash");
            room.members = scope == SendenChat.Scope.DM ? Arrays.asList(people.profile(room.peerId), people.profile(self))
                    : rows(row.get("members"));
            done.accept(room);
        }, failure -> error.accept(SendenPeople.formError(failure)), finished);
    }
    /**
     * Also clears cached admin data; tick() performs the reload.
     */
    void refreshAdmin() { adminRefresh = !serverId.isEmpty(); if (admin != null) admin.clear(); }
    boolean moreAdminMembers() { return !memberCursor.isEmpty(); }
    /** Names of the open server's non-default roles held by a member; empty when unknown. */
    List<String> roles(String user) { return memberRoles.getOrDefault(user, Collections.emptyList()); }

    boolean collapsed(String category) { return collapsed.contains(category); }
    /**
     * Toggles locally right away and saves in the background. The saved set replaces the local one
     * only if no later toggle or load happened; on failure the set is reloaded from the store.
     */
    void toggleCategory(String server, String category) {
        if (!server.equals(serverId)) return;
        // remove returns true when the category was collapsed, so collapse is the new state.
        boolean collapse = !collapsed.remove(category);
        if (collapse) collapsed.add(category);
        long revision = ++categoryRevision;
        job(() -> categoryStore.set(server, category, collapse), saved -> {
            if (revision == categoryRevision) collapsed = saved;
        }, failure -> {
            if (revision != categoryRevision) return;
            status = failureMessage("Save sidebar preferences", failure);
            job(() -> categoryStore.load(server), ids -> { if (revision == categoryRevision) collapsed = ids; },
                    ignored -> {}, () -> {});
        }, () -> {});
    }
    /** Keeps the active channel, unread rows and occupied voice channels visible while their category is collapsed. */
    boolean visibleInCollapsed(Target room) {
        // A room stays visible if it is open, has mentions, has unread messages and is either
        // marked unread or not set to NONE, or is a voice channel with occupants.
        return target != null && target.scope == SendenChat.Scope.CHANNEL && target.id.equals(room.id)
                || mentionCounts.getOrDefault(room.id, 0) > 0
                || unreadCount(room) > 0 && (manuallyUnread.contains(room.id) || !"NONE".equals(alerts.level(room)))
                || room.voice && !voice.occupants(room.id).isEmpty();
    }
    /** Clears the open server's local unread counts and acknowledges it; on failure the read state is reloaded. */
    void markServerRead() {
        // Requires a loaded server with a profile. Local counts are cleared before the request,
        // and a failed ack restores them from a fresh server fetch, but only for non-voice
        // channels and only if the user has not navigated away.
        String server = serverId;
        if (server.isEmpty() || loadingServer || serverMe.isEmpty()) return;
        for (Target room : channels) {
            unreadCounts.remove(room.id); mentionCounts.remove(room.id); manuallyUnread.remove(room.id);
            if (noAck.equals(room.id)) noAck = "";
        }
        long choice = navigation; String path = "/v1/servers/" + part(server);
        job(() -> session.request("POST", path + "/ack", null), ignored -> {}, failure -> {
            if (choice != navigation) return;
            status = failureMessage("Mark server as read", failure);
            job(() -> object(session.request("GET", path, null)), detail -> {
                if (choice != navigation) return;
                for (Map<?, ?> row : rows(detail.get("channels"))) if (!"VOICE".equals(row.get("type"))) readState(string(row, "id"), row);
            }, ignored -> {}, () -> {});
        }, () -> {});
    }
    public void openServer(String id) { openServer(id, () -> {}); }
    /** Fetches the server first and opens it only if the caller still wants it. */
    void followServer(String id, java.util.function.BooleanSupplier current, Runnable loaded) {
        // The server is fetched before anything changes, so a reply for a server the user moved
        // away from, or that `current` rejects, leaves the open server untouched.
        long choice = navigation;
        job(() -> object(session.request("GET", "/v1/servers/" + part(id), null)), detail -> {
            if (choice == navigation && current.getAsBoolean() && !detail.isEmpty()) openServer(id, detail, loaded);
        }, ignored -> {}, () -> {});
    }
    void openServer(String id, Runnable loaded) { openServer(id, null, loaded); }
    /**
     * Resets every piece of open-server state at once, then loads the saved collapsed categories
     * and the server itself. navigation and categoryRevision are bumped so replies from earlier
     * loads are ignored.
     */
    private void openServer(String id, Map<?, ?> fetched, Runnable loaded) {
        SendenSession s = session; long choice = ++navigation, revision = ++categoryRevision;
        // A fresh set is assigned so a pending store reply from the previous server cannot fill
        // it.
        channelCategories.clear(); collapsed = new java.util.HashSet<>();
        job(() -> categoryStore.load(id), ids -> { if (revision == categoryRevision) collapsed = ids; }, failure -> {
            if (revision == categoryRevision) status = failureMessage("Read sidebar preferences", failure);
        }, () -> {});
        // Member backoff restarts only when a different server is opened.
        if (!id.equals(serverId)) { memberRetryAt = 0; memberFailures = 0; }
        // server:members is moved from the previous server to this one; reopening the same server
        // keeps it.
        if (gateway != null && !id.equals(serverId)) {
            if (!serverId.isEmpty()) gateway.unsubscribe("server:members", "serverId", serverId);
            gateway.subscribe("server:members", "serverId", id);
        }
        adminRefresh = false; retryServerLoaded = null;
        loadingServer = true; if (admin != null) admin.clear(); serverId = id; serverMe = Collections.emptyMap();
        serverEmoji = Collections.emptyList(); voice.begin(id);
        for (Map<?, ?> server : servers) if (id.equals(server.get("id"))) voice.snapshot(server.get("voice"));
        memberRoles.clear(); channels.clear(); serverMembers = new ArrayList<>(); memberCursor = ""; loadingMembers = false;
        // While server backoff is still running, nothing is requested; the request is left for
        // tick() to retry with the same `loaded` callback.
        if (fetched == null && serverRetryAt != 0 && System.nanoTime() - serverRetryAt < 0) {
            retryServerLoaded = loaded; adminRefresh = true; loadingServer = false; return;
        }
        job(() -> fetched == null ? object(s.request("GET", "/v1/servers/" + part(id), null)) : fetched, row -> {
            // A pending channel invite is resolved even if the user has already navigated away.
            resolveInvite(row);
            if (choice != navigation) return;
            if (status.equals(retryStatus)) status = "";
            serverFailures = 0; serverRetryAt = 0;
            if (row.containsKey("voice")) voice.snapshot(row.get("voice"));
            // During an admin refresh the summary and cached details are not overwritten.
            if (!adminRefresh) { updateServerSummary(id, row); if (admin != null) admin.detail = row; }
            serverEmoji = emojiEntries(row.get("emojis"));
            serverMe = object(row.get("me")); serverRoles = rows(row.get("roles"));
            // Categories are sorted by position and indexed by id, so each channel can take its
            // category's position.
            Map<String, Map<?, ?>> categories = new HashMap<>(); channelCategories.addAll(rows(row.get("categories")));
            channelCategories.sort(Comparator.comparingInt(SendenAdmin::position));
            for (Map<?, ?> category : channelCategories) categories.put(string(category, "id"), category);
            for (Map<?, ?> item : rows(row.get("channels"))) {
                alerts.preferences(string(item, "id"), item); readState(string(item, "id"), item);
                Target channel = channel(item); channel.server = id;
                channel.channelPosition = SendenAdmin.position(item);
                Map<?, ?> category = categories.get(string(item, "categoryId"));
                if (category != null) { channel.categoryId = string(category, "id");
                    channel.categoryPosition = SendenAdmin.position(category); }
                channel.members = serverMembers;
                // Channels without the VIEW bit are left out.
                if (channel.allows(Target.VIEW)) channels.add(channel);
            }
            // Sorted by category position, then category id (keeping channels of equal-position
            // categories together), then channel position.
            channels.sort(Comparator.comparingInt((Target t) -> t.categoryPosition)
                    .thenComparing(t -> t.categoryId).thenComparingInt(t -> t.channelPosition));
            Set<String> readable = new HashSet<>();
            for (Target channel : channels) if (channel.allows(Target.HISTORY)) readable.add(channel.scope.path(channel.id));
            // Indexes of this server's channels that are gone or lack HISTORY are forgotten.
            forgetIndexes((path, owner) -> id.equals(owner) && !readable.contains(path), false);
            if (target != null && target.scope == SendenChat.Scope.CHANNEL && target.server.equals(id)) {
                Target current = null; for (Target channel : channels) if (channel.id.equals(target.id)) current = channel;
                // If the open channel vanished or its permissions changed, it is reopened, or
                // closed when null, so permission checks use the new bits.
                if (current == null || !Objects.equals(target.permissions, current.permissions)) { open(current); }
                else { target.members = serverMembers; target.name = current.name; }
            }
            // Members load only when there are channels or admin data is available.
            if (!channels.isEmpty() || admin != null && admin.available()) loadMembers();
            loaded.run();
        }, failure -> {
            if (choice != navigation) return; status = failureMessage("Server channels", failure);
            if (failure instanceof SendenSession.StatusException
                    && ((SendenSession.StatusException) failure).status == 429) {
                // Example: the first 429 with "Retry-After: 5" waits at least 5000 ms; the status
                // then shows "Retrying in 5s." because adding 999 before dividing rounds up.
                long delay = retryDelayMillis(++serverFailures, ((SendenSession.StatusException) failure).retryAfter);
                serverRetryAt = System.nanoTime() + delay * 1_000_000L; retryServerLoaded = loaded; adminRefresh = true;
                status = retryStatus = "Rate limited (429). Retrying in " + (delay + 999L) / 1000L + "s.";
            }
        }, () -> { if (choice == navigation) { loadingServer = false; voice.finish(); } });
    }
    boolean hasMoreMembers(Target room) {
        return room.scope == SendenChat.Scope.CHANNEL && room.server.equals(serverId) && !memberCursor.isEmpty();
    }
    void moreMembers() { if (!memberCursor.isEmpty() && !loadingMembers) loadMembers(); }
    /**
     * Loads one page from memberCursor. Replies from another navigation are ignored; a page
     * fetched before a roster event is dropped, and the `finished` callback reloads so events and
     * pages do not overwrite each other.
     */
    private void loadMembers() {
        String path = "/v1/servers/" + part(serverId) + "/members", cursor = memberCursor;
        long choice = navigation, revision = rosterRevision;
        // Does nothing while member backoff is running; tick() retries once it ends.
        if (memberRetryAt != 0 && System.nanoTime() - memberRetryAt < 0) return;
        loadingMembers = true;
        job(() -> object(session.request("GET", path + (cursor.isEmpty() ? ""
                : "?cursor=" + part(cursor)), null)), page -> {
            if (choice != navigation) return;
            memberRetryAt = 0; memberFailures = 0; if (status.equals(retryStatus)) status = "";
            // Backoff is cleared even for a stale page, since the request itself succeeded.
            if (revision != rosterRevision) return;
            for (Map<?, ?> member : rows(page.get("members"))) {
                String id = string(member, "userId");
                // The id comes from userId, otherwise from the nested user or the row itself.
                if (id.isEmpty()) id = string(member.containsKey("user") ? object(member.get("user")) : member, "id");
                // Members already known are skipped, so live updates are not overwritten by page
                // data.
                if (!id.isEmpty() && !memberRoles.containsKey(id)) rememberMember(id, member);
            }
            String next = string(page, "nextCursor");
            // Pagination stops when hasMore is false or the server returns the same cursor again,
            // which avoids repeating one page forever.
            memberCursor = Boolean.TRUE.equals(page.get("hasMore")) && !next.equals(cursor) ? next : "";
        }, failure -> {
            if (choice != navigation) return;
            memberRetryAt = 0; status = failureMessage("Server members", failure);
            if (failure instanceof SendenSession.StatusException
                    && ((SendenSession.StatusException) failure).status == 429) {
                // The member list is retried from tick() after a backoff.
                long delay = retryDelayMillis(++memberFailures, ((SendenSession.StatusException) failure).retryAfter);
                memberRetryAt = System.nanoTime() + delay * 1_000_000L;
                status = retryStatus = "Members rate limited (429). Retrying in " + (delay + 999L) / 1000L + "s.";
            }
        }, () -> {
            if (choice != navigation) return;
            loadingMembers = false;
            // A roster event during the load causes a reload unless a full server refresh is
            // already pending.
            if (revision != rosterRevision && !adminRefresh) loadMembers();
        });
    }
    /**
     * Patches the roster from a member event: leave removes every record of the user, join adds
     * one with no roles unless already known, and an update replaces only roleIds on an existing
     * entry.
     */
    private void memberEvent(String type, Map<?, ?> data) {
        String id = string(data, "userId");
        if (id.isEmpty() || admin == null) return;
        Map<?, ?> current = admin.members.get(id);
        if ("server:member:leave".equals(type)) { admin.members.remove(id); memberRoles.remove(id); serverMembers.removeIf(user -> id.equals(user.get("id"))); }
        else if ("server:member:join".equals(type)) {
            if (current != null) return;
            Map<Object, Object> joined = new HashMap<>(data); joined.put("roleIds", Collections.emptyList());
            joined.put("isOwner", false); rememberMember(id, joined);
        } else if (current != null && data.get("roleIds") instanceof List) {
            Map<Object, Object> updated = new HashMap<>(current); updated.put("roleIds", data.get("roleIds"));
            rememberMember(id, updated);
        }
    }
    /**
     * Records a member in memberRoles, serverMembers, the admin map and people. A profile whose id
     * differs from `id` is copied with `id` set, so lookups by user id work.
     */
    private void rememberMember(String id, Map<?, ?> member) {
        Map<?, ?> user = member.containsKey("user") ? object(member.get("user")) : member;
        if (!id.equals(user.get("id"))) { Map<Object, Object> profile = new HashMap<>(user); profile.put("id", id); user = profile; }
        List<String> names = new ArrayList<>(); Object ids = member.get("roleIds");
        // Role names come from the open server's roles, skipping the default role; ids that match
        // no role are ignored.
        if (ids instanceof List) for (Map<?, ?> role : serverRoles)
            if (!Boolean.TRUE.equals(role.get("isDefault")) && ((List<?>) ids).contains(role.get("id"))) names.add(string(role, "name"));
        // Checked before the put below, so each user enters serverMembers once.
        if (!memberRoles.containsKey(id)) serverMembers.add(user);
        memberRoles.put(id, names);
        if (admin != null) admin.members.put(id, member);
        people.remember(user);
    }
    /**
     * Channel rows carry the user's permission value and a type; only "VOICE" makes a voice room.
     */
    private static Target channel(Map<?, ?> item) {
        return new Target(SendenChat.Scope.CHANNEL, string(item, "id"), label(item), item.get("myPermissions"), "VOICE".equals(item.get("type")));
    }
    /**
     * Signals the held invite to calls with a Target built from the fetched server's channel row;
     * nothing happens if the invite expired or the channel is not in that server.
     */
    private void resolveInvite(Map<?, ?> server) {
        if (pendingChannelInvite == null || System.nanoTime() - inviteDeadline >= 0) return;
        for (Map<?, ?> item : rows(server.get("channels"))) if (string(pendingChannelInvite, "channelId").equals(string(item, "id"))) {
            Target room = channel(item); room.server = string(server, "id");
            calls.signal("call:incoming", pendingChannelInvite, self, room);
            pendingChannelInvite = null; return;
        }
    }
    /**
     * Only DMs and groups are checked, and not while calls is busy or ringing. The result is
     * applied only if calls, the history epoch and the open room are unchanged.
     */
    private void refreshOngoing(Target room) {
        SendenCalls owner = calls; if (owner == null || room == null || room.scope == SendenChat.Scope.CHANNEL
                || owner.busy() || owner.ringing()) return;
        SendenSession current = session; long revision = owner.offerRevision(), epoch = historyEpoch;
        String scope = room.scope.name().toLowerCase(java.util.Locale.ROOT);
        job(() -> object(current.request("GET", "/v1/calls/" + scope + "/" + part(room.id) + "/active", null)),
                lookup -> { if (calls == owner && historyEpoch == epoch && target == room) owner.ongoing(room, lookup, revision); },
                ignored -> {}, () -> {});
    }

    /**
     * Leaving a room unsubscribes its typing and channel message events and resets all per-room
     * state, including history, typing, decrypted text, index state and acknowledgement; bumping
     * the epochs discards replies for the old room. Voice rooms get no subscriptions or history.
     */
    public void open(Target next) {
        if (target != null && !target.voice && gateway != null) gateway.unsubscribe(typingSubscription(target), scopeField(target), target.id);
        if (target != null && !target.voice && target.scope == SendenChat.Scope.CHANNEL && gateway != null) gateway.unsubscribe("channel:messages", "channelId", target.id);
        duringHistory.clear(); historyEpoch++; jumpRequest++;
        target = next; if (previews != null) previews.setRoom(next == null ? "" : next.scope.path(next.id));
        refreshOngoing(next); importProgress = ""; importRevision++; messageRevision++; clearDecoded(); detachedHistory = false; syncIndex(null);
        before = null; newer = null; refreshHistory = loadingHistory = false; status = "";
        typingVersion++; typingReady = false; typingEnabled = false; typingLabel = ""; nextTyping = 0; noAck = "";
        messages.clear(); lastAcknowledged = null;
        if (next == null || next.voice) return;
        // Channels always show typing; DMs and groups load the stored preference first.
        if (next.scope == SendenChat.Scope.CHANNEL) { typingReady = true; typingEnabled = true; }
        else loadTyping(next, null);
        if (gateway != null) gateway.subscribe(typingSubscription(next), scopeField(next), next.id);
        if (next.scope == SendenChat.Scope.CHANNEL && gateway != null) gateway.subscribe("channel:messages", "channelId", next.id);
        history(false);
    }

    /**
     * Bumping the generation voids schedule replies in flight, and every scheduled build is marked
     * cancelled so a running page stops.
     */
    private void resetBackgroundIndexes() {
        backgroundGeneration++; pendingIndexes.clear();
        for (SendenSearch.Build build : scheduledIndexes.values()) build.cancelled = true;
        scheduledIndexes.clear();
    }
    /** Queues background index builds for configured rooms that are still listed. */
    private void scheduleIndexes(List<Target> rooms) {
        // A copy of the list is passed to the search store, so later edits to `direct` or `groups`
        // do not affect it.
        long generation = backgroundGeneration; List<Target> snapshot = new ArrayList<>(rooms);
        run("Search index", () -> search.configuredRooms(snapshot), builds -> {
            if (generation != backgroundGeneration) return;
            for (SendenSearch.Build build : builds) {
                // contains() uses identity because Target defines no equals, so a build whose room
                // was replaced by a later reload is skipped.
                List<Target> accessible = build.room.scope == SendenChat.Scope.DM ? direct : groups;
                if (accessible.contains(build.room)) enqueueBuild(build);
            }
        });
    }
    /**
     * A build with the same start generation as the scheduled one is a duplicate and is ignored; a
     * different one cancels and replaces the old build.
     */
    private void enqueueBuild(SendenSearch.Build build) {
        String path = build.room.scope.path(build.room.id);
        SendenSearch.Build existing = scheduledIndexes.get(path);
        if (existing != null && existing.start.generation.equals(build.start.generation)) return;
        if (existing != null) { existing.cancelled = true; pendingIndexes.remove(existing); }
        scheduledIndexes.put(path, build); pendingIndexes.addLast(build);
    }
    private boolean selected(Target room) { return target != null && target.scope == room.scope && target.id.equals(room.id); }
    /**
     * Takes the next build and runs one page on the index executor. Fetch errors go to
     * indexFailed, and errors while storing the page go to indexPageFinished.
     */
    private void nextBackgroundPage() {
        if (closed || fetching != null || pendingIndexes.isEmpty() || nextIndexPage != 0 && System.nanoTime() - nextIndexPage < 0) return;
        SendenSearch.Build build = pendingIndexes.removeFirst(); fetching = build;
        indexNetwork.execute(() -> {
            Map<?, ?> page;
            try { page = build.fetch(); } catch (IOException | RuntimeException error) { changes.add(() -> indexFailed(build, error)); return; }
            try { boolean more = build.accept(page, () -> closed || build.cancelled); changes.add(() -> indexPageFinished(build, more, null)); }
            catch (IOException | RuntimeException error) { changes.add(() -> indexPageFinished(build, false, error)); }
        });
    }
    /**
     * Each finished page waits 250 ms before the next and resets the failure count. A build that
     * was replaced meanwhile is not requeued. A replacement state that is enabled and running
     * starts a new build.
     */
    private void indexPageFinished(SendenSearch.Build build, boolean more, Exception error) {
        fetching = null; nextIndexPage = System.nanoTime() + 250_000_000L; indexFailures = 0;
        String path = build.room.scope.path(build.room.id);
        if (scheduledIndexes.get(path) != build) return;
        if (more) pendingIndexes.addLast(build); else scheduledIndexes.remove(path);
        SendenSearch.State replacement = build.replacedBy;
        if (replacement != null && replacement.enabled && replacement.running) { enqueueBuild(search.new Build(build.room, replacement)); more = true; }
        // Only the open room's index flags and status are updated.
        if (!selected(build.room)) return;
        if (replacement != null) indexState = replacement;
        indexing = more;
        if (error != null) { status = failureMessage("Search index", error); return; }
        if (INDEX_RETRY.equals(status)) status = "";
        searchHistoryVerified = true;
        // indexRevision changes once the build completes, which tells the view the index is done.
        if (!more) indexRevision++;
    }
    /** Exponential backoff with jitter; Retry-After raises the minimum, and the result is capped at five minutes. */
    static long retryDelayMillis(int failures, String retryAfter) {
        long backoff = 1_000L << Math.min(failures - 1, 8);
        long delay = backoff + java.util.concurrent.ThreadLocalRandom.current().nextLong(backoff / 4L + 1L);
        if (retryAfter != null) {
            String value = retryAfter.trim();
            try {
                if (value.matches("[0-9]+")) {
                    int seconds = 0;
                    // Parsing stops once the value reaches 300 seconds, so long digit strings
                    // cannot overflow; "99999" stops at 999 and is then capped at five minutes.
                    for (int i = 0; i < value.length() && seconds < 300; i++) seconds = seconds * 10 + value.charAt(i) - '0';
                    delay = Math.max(delay, seconds * 1_000L);
                } else {
                    // Any other value is read as an HTTP date; a date in the past gives a negative
                    // value, which max() ignores.
                    long until = java.time.ZonedDateTime.parse(value, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
                            .toInstant().toEpochMilli();
                    delay = Math.max(delay, until - System.currentTimeMillis());
                }
            } catch (java.time.DateTimeException malformed) { /* Use exponential backoff. */ }
        }
        return Math.min(300_000L, delay);
    }
    /**
     * 403 and 404 are read as losing access to the room.
     */
    private static boolean accessLost(Exception error) {
        if (!(error instanceof SendenSession.StatusException)) return false;
        int code = ((SendenSession.StatusException) error).status;
        return code == 403 || code == 404;
    }
    /**
     * IOExceptions without an HTTP status, 429 and 503 are retried with backoff; other errors drop
     * the build, and 403 or 404 also removes the room.
     */
    private void indexFailed(SendenSearch.Build build, Exception error) {
        fetching = null;
        String path = build.room.scope.path(build.room.id);
        SendenSession.StatusException http = error instanceof SendenSession.StatusException
                ? (SendenSession.StatusException) error : null;
        boolean retry = http == null ? error instanceof IOException : http.status == 429 || http.status == 503;
        // Non-retried failures still wait 250 ms before the next page.
        long delay = retry ? retryDelayMillis(++indexFailures, http == null ? null : http.retryAfter) : 250L;
        nextIndexPage = System.nanoTime() + delay * 1_000_000L;
        if (scheduledIndexes.get(path) != build) return;
        if (retry) {
            pendingIndexes.addLast(build); if (selected(build.room)) status = INDEX_RETRY;
        } else {
            scheduledIndexes.remove(path);
            if (accessLost(error)) forgetRoom(build.room.scope, build.room.id);
            if (selected(build.room)) { indexing = false; status = failureMessage("Search index", error); }
        }
    }
    /** Reloads the search index state of the open room, applying `action` first when one is given. */
    void syncIndex(SendenSearch.Action action) {
        // Clears the open room's index state and reloads it; voice rooms and rooms without HISTORY
        // get none. An action resets background builds first and reschedules DMs and groups if
        // indexing is running afterwards.
        long generation = ++buildGeneration;
        Target room = target; indexState = null; indexOpenFailed = false; indexing = false; searchHistoryVerified = false; indexRevision++;
        if (search == null || room == null || room.voice || !room.allows(Target.HISTORY)) return;
        String path = room.scope.path(room.id);
        if (action != null) resetBackgroundIndexes();
        job(() -> search.state(path, room.server, action), state -> {
            if (generation != buildGeneration || room != target) return;
            indexState = state;
            // After an action such as enabling indexing, all background rooms are scheduled again.
            if (action != null && state.running) { scheduleIndexes(direct); scheduleIndexes(groups); }
            if (state.enabled && state.running) { indexing = true; enqueueBuild(search.new Build(room, state)); }
        }, error -> { if (generation == buildGeneration) { indexOpenFailed = true; status = failureMessage("Search index", error); } }, () -> {});
    }
    /**
     * Removes the room from its list, closes it if open, and forgets its index as revoked. Does
     * nothing before the search store exists.
     */
    private void forgetRoom(SendenChat.Scope scope, String id) {
        if (id.isEmpty() || search == null) return;
        String path = scope.path(id);
        if (scope == SendenChat.Scope.GROUP) groups.removeIf(group -> group.id.equals(id));
        if (scope == SendenChat.Scope.DM) direct.removeIf(room -> room.id.equals(id));
        if (scope == SendenChat.Scope.CHANNEL) channels.removeIf(channel -> channel.id.equals(id));
        if (target != null && target.scope == scope && target.id.equals(id)) open(null);
        forgetIndexes((entry, server) -> entry.equals(path), true);
    }
    /**
     * The predicate receives a room path and the owning server id (empty for DMs and groups). The
     * outbox, scheduled builds and the stored indexes are all filtered with it; the stored removal
     * runs on the worker.
     */
    private void forgetIndexes(java.util.function.BiPredicate<String, String> lost, boolean revoked) {
        outbox.forget(lost);
        if (search == null) return;
        scheduledIndexes.entrySet().removeIf(entry -> {
            if (!lost.test(entry.getKey(), entry.getValue().room.server)) return false;
            entry.getValue().cancelled = true; pendingIndexes.remove(entry.getValue()); return true;
        });
        worker.execute(() -> {
            try { search.forgetRooms(lost, revoked); }
            catch (IOException error) {
                changes.add(() -> status = failureMessage("Remove search index", error));
            }
        });
    }
    /**
     * The event is written to the index on the worker; indexRevision changes only if the room is
     * still open.
     */
    private void indexEvent(SendenChat.Scope scope, String id, Map<?, ?> data, boolean deleted) {
        if (search == null) return;
        String path = scope.path(id);
        run("Search index", () -> { search.event(path, data, deleted); return null; },
                ignored -> { if (target != null && target.scope == scope && target.id.equals(id)) indexRevision++; });
    }
    /** Finds a linked message in the loaded history or fetches it by id. */
    void resolveLinkedMessage(SendenChat.Scope scope, String room, String id,
                                     java.util.function.Consumer<Map<?, ?>> resolved) {
        // A message already loaded in the open room resolves immediately; otherwise the fetched
        // row is accepted only if its id matches and createdAt is non-empty and at most 64
        // characters, else null.
        long request = ++jumpRequest;
        if (target != null && target.scope == scope && target.id.equals(room)) {
            for (Map<?, ?> row : messages) if (id.equals(row.get("id"))) { resolved.accept(row); return; }
        }
        job(() -> object(session.request("GET", scope.path(room) + "/messages/" + part(id), null)), row -> {
            if (request != jumpRequest) return;
            String time = string(row, "createdAt");
            resolved.accept(id.equals(row.get("id")) && !time.isEmpty() && time.length() <= 64 ? row : null);
        }, ignored -> { if (request == jumpRequest) resolved.accept(null); }, () -> {});
    }
    /** Loads the history around a message, then runs `located` once it is shown. */
    void jump(Map<?, ?> result, Runnable located) { jump(result, located, false); }
    /**
     * If the message is already loaded, `located` runs at once. Otherwise a window around it
     * replaces the history; detachedHistory stays set while newer messages exist. quiet suppresses
     * status messages.
     */
    void jump(Map<?, ?> result, Runnable located, boolean quiet) {
        long request = ++jumpRequest;
        Target room = target; if (room == null || room.voice || !room.allows(Target.HISTORY)) return;
        String id = string(result, "id"), time = string(result, "createdAt");
        for (Map<?, ?> row : messages) if (id.equals(row.get("id"))) { located.run(); return; }
        // Starting a new epoch discards any regular history load still running.
        long epoch = ++historyEpoch; loadingHistory = true; duringHistory.clear();
        job(() -> session.chat.around(room.scope, room.id, id, time), window -> {
            if (epoch != historyEpoch || room != target || request != jumpRequest) return;
            if (!window.contains(id)) { if (!quiet) status = "Message is no longer available"; return; }
            // A jump result behaves like a bidirectional history replacement, not a live tail.
            detachedHistory = window.hasNewer; newer = null; refreshHistory = false; messages.clear();
            mergeHistory(window.messages, window.olderCursor, false);
            located.run();
        }, error -> {
            if (!quiet && epoch == historyEpoch && request == jumpRequest) status = failureMessage("Jump to message", error);
        }, () -> {
            // Live events queued during the jump are replayed against the new window.
            if (epoch != historyEpoch) return; loadingHistory = false;
            for (Runnable delivery : duringHistory) delivery.run();
            duringHistory.clear();
        });
    }
    /**
     * Field that carries the room id in events and subscriptions for each scope.
     */
    private static String scopeField(Target room) {
        return room.scope == SendenChat.Scope.DM ? "conversationId" : room.scope == SendenChat.Scope.GROUP ? "groupId" : "channelId";
    }
    private static String typingSubscription(Target room) {
        return room.scope == SendenChat.Scope.DM ? "user:typing"
                : room.scope == SendenChat.Scope.GROUP ? "group:typing" : "channel:typing";
    }
    boolean typingEnabled() { return typingEnabled; }
    /**
     * Channels and rooms whose preference has not loaded yet cannot be toggled.
     */
    void toggleTyping() {
        if (target == null || target.scope == SendenChat.Scope.CHANNEL || !typingReady) return;
        loadTyping(target, !typingEnabled);
    }
    /** Loads or explicitly changes this account's DM/group typing preference. */
    private void loadTyping(Target room, Boolean enabled) {
        // A null `enabled` only reads the stored preference; a Boolean saves it. Typing is off
        // until the reply arrives, and a newer call supersedes this one.
        long version = ++typingVersion; String account = self; SendenSession active = session;
        typingEnabled = false; typingReady = false; typingLabel = "";
        job(() -> active.typingPreference(account, room.id, enabled), saved -> {
            if (version != typingVersion) return;
            typingEnabled = saved; typingReady = true;
        }, failure -> { if (version == typingVersion) status = "Could not load or save typing indicators"; }, () -> {});
    }
    /**
     * Sends at most one typing ping every 3 seconds, only with SEND permission. For DMs and groups
     * the stored preference is checked again on the worker, and the ping is skipped if the room or
     * preference changed meanwhile. Failures are ignored.
     */
    void typing() {
        Target room = target; long now = System.nanoTime();
        if (!typingEnabled || room == null || room.voice || !room.allows(Target.SEND) || now - nextTyping < 0) return;
        nextTyping = now + 3_000_000_000L; long version = typingVersion;
        String account = self; SendenSession s = session;
        execute(() -> {
            try {
                if (room.scope != SendenChat.Scope.CHANNEL && !s.typingPreference(account, room.id, null)) return;
                if (version == typingVersion && typingEnabled)
                    s.request("POST", room.scope.path(room.id) + "/typing", null);
            } catch (IOException | RuntimeException optional) {}
        });
    }

    /**
     * Loads 50 messages: older pages from `before`, or newer ones from `newer` or, in a detached
     * window, from the newest loaded message. An empty cursor loads the latest page. The reply is
     * dropped if the room or epoch changed.
     */
    public void history(boolean older) {
        SendenSession s = session; Target room = target;
        if (room == null || room.voice || !room.allows(Target.HISTORY) || loadingHistory || older && !hasOlder()) return;
        long epoch = historyEpoch, importVersion = importRevision;
        boolean forward = !older && detachedHistory && !messages.isEmpty();
        String after = older ? null : forward ? string(messages.get(messages.size() - 1), "createdAt") : newer;
        String pageCursor = older ? before : after;
        // Clearing `newer` before the load means a failed load does not repeat itself on every
        // tick.
        if (!older) newer = null; duringHistory.clear(); loadingHistory = true;
        execute(() -> {
            try {
                Map<?, ?> page = s.chat.history(room.scope, room.id, pageCursor, !older, 50);
                changes.add(() -> {
                    if (epoch != historyEpoch) return;
                    loadingHistory = false;
                    // Progress is cleared only if no import progress arrived during the load.
                    if (importVersion == importRevision) importProgress = "";
                    List<Map<?, ?>> fetched = rows(page.get("messages"));
                    // A null cursor means no further page.
                    String cursor = Boolean.TRUE.equals(page.get("hasMore")) ? string(page, "nextCursor") : null;
                    if (after != null && !after.isEmpty()) {
                        // Newer pages keep the current older-page cursor, since merging them must
                        // not change where older history continues.
                        String previous = before; mergeHistory(fetched, cursor, true); before = previous;
                        if (forward) detachedHistory = Boolean.TRUE.equals(page.get("hasMore"));
                        if (!forward && Boolean.TRUE.equals(page.get("hasMore"))) {
                            // Messages merged out of band may have timestamps in the cursor gap; extend only
                            // from the messages this page actually returned.
                            String next = after;
                            // createdAt values are compared as strings, which orders ISO-8601
                            // timestamps of the same format chronologically.
                            for (Map<?, ?> row : fetched) { String created = string(row, "createdAt"); if (created.compareTo(next) > 0) next = created; }
                            if (!after.equals(next)) newer = next;
                        }
                    } else mergeHistory(fetched, cursor, older);
                    for (Runnable delivery : duringHistory) delivery.run();
                    duringHistory.clear();
                });
            } catch (IOException | RuntimeException failure) {
                changes.add(() -> {
                    if (epoch != historyEpoch) return; loadingHistory = false;
                    if (failure instanceof SendenSession.ChatLocked) {
                        // The room is locked while an import runs; poll until it finishes.
                        importProgress = "Importing from Discord…";
                        nextImportCheck = System.nanoTime() + 5_000_000_000L;
                        return;
                    }
                    // 403 or 404 removes the room from the lists and closes it.
                    if (accessLost(failure)) forgetRoom(room.scope, room.id);
                    status = failureMessage("History", failure);
                });
            }
        });
    }
    /**
     * Orders by parsed createdAt, then id; unparseable timestamps count as Instant.MIN and sort
     * first.
     */
    static final Comparator<Map<?, ?>> MESSAGE_ORDER = Comparator.comparing((Map<?, ?> row) -> messageTime(string(row, "createdAt")))
            .thenComparing(row -> string(row, "id"));
    static final int MESSAGE_DISPLAY_LIMIT = 6_000;
    private static final String TRUNCATED = "\n[message truncated]";
    private static Instant messageTime(String timestamp) { try { return Instant.parse(timestamp); } catch (DateTimeParseException invalid) { return Instant.MIN; } }
    /**
     * Example: loaded m1..m5, and a newer page m4..m8 with more results. Because m4 is already
     * loaded, m4 onward is removed and replaced by the page, giving m1..m8. Had m4 been missing,
     * the history would have been replaced by the page alone. Rows are deduplicated by id and
     * sorted.
     */
    private void mergeHistory(List<Map<?, ?>> fetched, String cursor, boolean older) {
        // Older pages extend the retained history. A newer page that has more results keeps it
        // only if its oldest message is already loaded.
        boolean keepOlder = older;
        if (!older && cursor != null && !fetched.isEmpty() && !messages.isEmpty()) {
            Map<?, ?> oldest = Collections.min(fetched, MESSAGE_ORDER);
            keepOlder = messages.stream().anyMatch(row -> string(row, "id").equals(string(oldest, "id")));
            // Once the response joins the retained window, everything at or after that join is
            // defined by the page.
            if (keepOlder) messages.removeIf(row -> MESSAGE_ORDER.compare(row, oldest) >= 0);
        }
        if (!keepOlder) messages.clear();
        Map<String, Map<?, ?>> unique = new LinkedHashMap<>(); for (Map<?, ?> msg : messages) unique.put(string(msg, "id"), msg);
        for (Map<?, ?> msg : fetched) unique.put(string(msg, "id"), msg);
        messages.clear(); messages.addAll(unique.values());
        messages.sort(MESSAGE_ORDER);
        messageRevision++;
        // Only older pages and full replacements move the older-page cursor.
        if (older || !keepOlder) before = cursor;
    }
    /**
     * TRUNCATED is 20 characters, so text over 6000 is cut to 5980 characters, at the cluster
     * boundary that TextClusters.floor returns, and the marker is appended. The two extra
     * characters give floor some room beyond the limit.
     */
    static String messageDisplayText(String value) {
        if (value.length() <= MESSAGE_DISPLAY_LIMIT) return value;
        int limit = MESSAGE_DISPLAY_LIMIT - TRUNCATED.length();
        String prefix = value.substring(0, limit + 2);
        return prefix.substring(0, TextClusters.floor(prefix, limit)) + TRUNCATED;
    }

    /**
     * Acknowledges the newest loaded message once. Nothing is sent for a detached window, an
     * unfocused client or a room the user marked unread; local counts are cleared after the server
     * accepts.
     */
    void markVisibleRead() {
        if (detachedHistory || !focused || messages.isEmpty() || target == null || noAck.equals(target.id)) return;
        Map<?, ?> newest = messages.get(messages.size() - 1);
        String id = string(newest, "id"), created = string(newest, "createdAt");
        if (id.isEmpty() || created.isEmpty() || id.equals(lastAcknowledged)) return;
        lastAcknowledged = id;
        Map<String, String> ack = new LinkedHashMap<>();
        ack.put("lastReadAt", created); ack.put("lastReadMessageId", id);
        String path = target.scope.path(target.id) + "/ack"; SendenSession s = session; String room = target.id;
        run("Mark read", () -> s.request("POST", path, ack), ignored -> {
            unreadCounts.remove(room); mentionCounts.remove(room);
        });
    }
    /** Queues a message without mentions in the open room. */
    public void send(String text, String reply, List<Path> attachments, java.util.function.Consumer<Boolean> result) {
        // The release callback is a no-op here.
        enqueue(text, reply, attachments, Collections.emptyList(), result, () -> {});
    }
    /** Queues a message in the open room; returns false when it cannot be sent there. */
    boolean enqueue(String text, String reply, List<Path> attachments, List<String> mentions,
                           java.util.function.Consumer<Boolean> result, Runnable release) {
        // Returns false without calling `result` for a missing, voice, importing or read-only
        // room, or while the session is unavailable. A missing ATTACH bit or a locked or damaged
        // vault sets the status and calls result(false).
        Target room = target;
        if (room == null || room.voice || !importProgress.isEmpty() || closed || loggingIn || signedOut
                || session == null || !room.allows(Target.SEND)) return false;
        if (!attachments.isEmpty() && !room.allows(Target.ATTACH)) {
            status = "You cannot attach files in this channel"; result.accept(false); return false;
        }
        if (room.scope != SendenChat.Scope.CHANNEL && (session.chat.vault() == SendenChat.Vault.LOCKED
                || session.chat.vault() == SendenChat.Vault.DAMAGED)) {
            status = session.chat.vault() == SendenChat.Vault.LOCKED ? "Unlock the chat key vault to send"
                    : "Reset damaged chat keys to send";
            result.accept(false); return false;
        }
        // Return to the live history before sending from a jumped-to position.
        if (detachedHistory) open(room);
        outbox.add(room, text, reply, attachments, mentions, result, release);
        return true;
    }

    /**
     * Records the sent message for alerts and the index. A complete row is merged into the open
     * live history; during a load the merge is queued again for after the load, and an incomplete
     * row triggers a full refresh.
     */
    void delivered(Target room, Map<?, ?> message) {
        alerts.sent(room.scope, room.id, string(message, "id"));
        indexEvent(room.scope, room.id, message, false);
        if (!selected(room) || detachedHistory) return;
        if (!string(message, "createdAt").isEmpty() && message.containsKey("content")) {
            String id = string(message, "id");
            Runnable merge = () -> {
                if (!detachedHistory && messages.stream().noneMatch(row -> id.equals(row.get("id")))) {
                    mergeHistory(Collections.singletonList(message), before, true);
                }
            };
            merge.run();
            // A history load in flight may replace the list, so the row is merged again afterwards.
            if (loadingHistory) duringHistory.add(merge);
        } else refreshHistory = true;
    }
    /**
     * Deferred alerts run only when the last pending send finishes.
     */
    void finishSend() {
        if (--sends != 0) return;
        while (!pendingAlerts.isEmpty()) pendingAlerts.removeFirst().run();
    }
    /**
     * A null level sends DELETE without a body; otherwise PATCH. The alert preferences are updated
     * from the same body either way.
     */
    void notification(String level, String until, Runnable done) {
        Target room = target; if (room == null) return;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("level", level); body.put("mutedUntil", until);
        String path = room.scope.path(room.id) + "/notifications";
        run("Notification settings", () -> session.request(level == null ? "DELETE" : "PATCH", path, level == null ? null : body), ignored -> {
            alerts.preferences(room.id, body); done.run();
        });
    }
    /**
     * After the server accepts, noAck blocks markVisibleRead for this room until it is reopened.
     */
    void unread(Map<?, ?> message, Runnable done) {
        Target room = target; String id = string(message, "id"), at = string(message, "createdAt");
        if (room == null || id.isEmpty() || at.isEmpty()) return;
        Map<String, String> body = new LinkedHashMap<>();
        body.put("messageId", id); body.put("messageAt", at);
        run("Mark unread", () -> session.request("POST", room.scope.path(room.id) + "/unread", body), ignored -> {
            if (target != room) return; noAck = room.id; done.run();
        });
    }
    /**
     * The reply may be a list or a map holding "messages"; both give rows.
     */
    void pins(java.util.function.Consumer<List<Map<?, ?>>> done) {
        Target room = target; if (room == null) return;
        run("Pinned messages", () -> {
            Object reply = session.request("GET", room.scope.path(room.id) + "/pins", null);
            return rows(reply instanceof Map ? object(reply).get("messages") : reply);
        }, done);
    }
    /**
     * The history is refreshed only if the room is still open.
     */
    public void pin(String id, boolean pinned, Runnable done) {
        Target room = target; SendenSession s = session;
        String path = room.scope.path(room.id) + "/messages/" + part(id) + "/pin";
        run("Pin", () -> s.request(pinned ? "PUT" : "DELETE", path, null), ignored -> { if (room == target) { refreshHistory = true; done.run(); } });
    }

    /**
     * Applies a reaction change to the loaded message with a copy from SendenReactions.apply;
     * revision changes only when a new map is returned. During a history load the change is also
     * queued for after the load.
     */
    private void updateReaction(Map<?, ?> event, boolean add) {
        if (loadingHistory) { duringHistory.add(() -> updateReaction(event, add)); }
        String id = string(event, "messageId");
        for (int i = 0; i < messages.size(); i++) {
            Map<?, ?> m = messages.get(i);
            if (!id.equals(m.get("id"))) continue;
            Map<?, ?> next = SendenReactions.apply(m, event, add);
            if (next != m) { messages.set(i, next); messageRevision++; }
            return;
        }
    }
    /**
     * During a load, the removal is also queued for after the load.
     */
    private void removeMessage(String id) {
        if (loadingHistory) { duringHistory.add(() -> removeMessage(id)); }
        if (messages.removeIf(message -> id.equals(message.get("id")))) messageRevision++;
    }
    /**
     * The index entry is removed even if the room was closed in the meantime.
     */
    public void delete(String id, Runnable done) {
        Target room = target; SendenSession s = session;
        run("Delete", () -> s.request("DELETE", room.scope.path(room.id) + "/messages/" + part(id), null), ignored -> {
            indexEvent(room.scope, room.id, Collections.singletonMap("id", id), true);
            if (room == target) { removeMessage(id); done.run(); }
        });
    }
    /**
     * The reply may wrap the message in "message"; the index takes the inner row when present.
     */
    public void edit(String id, String text, Runnable done) {
        SendenSession s = session; Target room = target;
        run("Edit", () -> s.chat.edit(room.scope, room.id, id, text), result -> {
            Map<?, ?> row = object(result);
            indexEvent(room.scope, room.id, row.containsKey("message") ? object(row.get("message")) : row, false);
            if (target == room) refreshHistory = true;
            done.run();
        });
    }
    /**
     * Reaction changes are applied locally after the request succeeds. Rooms without REACT, and
     * repeats while one is pending, are ignored.
     */
    public void react(String id, String emoji, boolean remove) {
        Target room = target; SendenSession s = session;
        String path = room.scope.path(room.id) + "/messages/" + part(id) + "/reactions";
        List<String> key = Arrays.asList(path, emoji);
        if (!room.allows(Target.REACT) || !pendingReactions.add(key)) return;
        job("Reaction", () -> remove ? s.request("DELETE", path + "/" + part(emoji), null)
                : s.request("POST", path, Collections.singletonMap("emoji", emoji)), ignored -> {
            if (room != target) return;
            Map<String, String> event = new LinkedHashMap<>();
            event.put("messageId", id); event.put("userId", self); event.put("emoji", emoji);
            updateReaction(event, !remove);
        }, () -> pendingReactions.remove(key));
    }
    /** Display text of a message, truncated when very long. */
    public String content(Map<?, ?> message) { return messageDisplayText(rawContent(message)); }
    /** Untruncated text; encrypted DM and group content is decrypted in the background. */
    String rawContent(Map<?, ?> message) {
        // Returned as is: pending outgoing rows, channel messages, text over 65536 characters, and
        // text not starting with "{". Other text is cached by its raw value; a placeholder is
        // shown while a worker decrypts it, and a failure leaves the placeholder. The cache holds
        // 512 entries, evicting in insertion order.
        if (target == null || session == null) return "";
        String raw = string(message, "content");
        // Pending outgoing rows are already plaintext.
        if (outbox.get(string(message, "id")) != null || target.scope == SendenChat.Scope.CHANNEL
                || raw.length() > 65_536 || !raw.startsWith("{")) return raw;
        if (decoded.containsKey(raw)) return decoded.get(raw);
        if (decoded.size() >= 512) decoded.remove(decoded.keySet().iterator().next());
        decoded.put(raw, "Encrypted message");
        Target room = target; long epoch = decodeEpoch; SendenSession active = session;
        execute(() -> {
            String result;
            try { result = active.chat.readContent(room.scope, room.id, raw); }
            catch (IOException locked) { result = "Encrypted message"; }
            String text = result;
            // The result is kept only if the cache was not cleared and the same room is still
            // open.
            changes.add(() -> { if (decodeEpoch == epoch && target == room && decoded.containsKey(raw)) { decoded.put(raw, text); messageRevision++; } });
        });
        return "Encrypted message";
    }
    /**
     * Insertion-ordered, so the first key is the oldest entry for eviction.
     */
    private final Map<String, String> decoded = new LinkedHashMap<>();
    private long decodeEpoch;
    /** Drops decrypted text and discards decryptions that are still running. */
    private void clearDecoded() { decodeEpoch++; decoded.clear(); }

    /** Shortens long text to 4096 characters for display. */
    static String displayText(String value) {
        // Longer text is cut at the cluster boundary floor returns for 4095, followed by an
        // ellipsis.
        if (value.length() <= 4096) return value;
        int end = TextClusters.floor(value, 4095);
        return value.substring(0, end) + "…";
    }

    public void gifs(String query, java.util.function.Consumer<List<Map<?, ?>>> done) {
        SendenSession s = session;
        // Results come from the "items" field of the search reply.
        run("GIF search", () -> rows(object(s.searchGifs(query)).get("items")), done);
    }
    void gifCollections(java.util.function.Consumer<List<Map<?, ?>>> done) {
        run("GIF collections", () -> rows(session.request("GET", "/v1/gifs/collections", null)), done);
    }
    void savedGifs(String collection, java.util.function.Consumer<List<Map<?, ?>>> done) {
        // Only ids are returned, each wrapped in a single-entry map.
        run("Saved GIFs", () -> {
            Object ids = object(session.request("GET", "/v1/gifs/collections/"
                    + part(collection) + "/items", null)).get("gifs");
            List<Map<?, ?>> items = new ArrayList<>();
            // Only well-formed GIF ids are kept.
            if (ids instanceof List) for (Object id : (List<?>) ids) if (id instanceof String
                    && neutron.core.features.senden.SendenMedia.ID.matcher((String) id).matches())
                items.add(Collections.singletonMap("id", id));
            return items;
        }, done);
    }
    /**
     * An empty collection targets the collection root, which is used to create; a blank name
     * cancels anything but DELETE.
     */
    void changeCollection(String method, String collection, String name, Runnable done) {
        String path = "/v1/gifs/collections" + (collection.isEmpty() ? "" : "/" + part(collection));
        if (!method.equals("DELETE") && name.trim().isEmpty()) return;
        run("GIF collection", () -> session.request(method, path, method.equals("DELETE") ? null
                        : Collections.singletonMap("name", name.trim())), ignored -> done.run());
    }
    void saveGif(String collection, String gif, boolean remove, Runnable done) {
        String path = "/v1/gifs/collections/" + part(collection) + "/items";
        // Removing deletes the GIF's item path; adding posts its id.
        run("Saved GIF", () -> remove ? session.request("DELETE", path + "/" + part(gif), null)
                : session.request("POST", path, Collections.singletonMap("gifId", gif)), ignored -> done.run());
    }

    /** Fetches a quoted message of the open room by id. */
    void readMessage(String id, java.util.function.Consumer<Map<?, ?>> done) {
        // Rows are delivered only while the same room is open.
        Target room = target;
        if (room == null || !room.allows(Target.HISTORY)) return;
        run("Quoted message", () -> object(session.request(
                "GET", room.scope.path(room.id) + "/messages/" + part(id), null)),
                row -> { if (target == room) done.accept(row); });
    }

    void loadOwnEmoji() {
        if (session == null) return;
        // Other failures are ignored and keep the previous list.
        job(() -> session.request("GET", "/v1/emojis/", null),
                value -> ownEmoji = emojiEntries(value instanceof Map ? object(value).get("emojis") : value),
                ignored -> {}, () -> {});
    }
    /** Saves, restores or deletes the passphrase-protected key backup of the open room; the passphrase is always cleared. */
    void backup(String action, char[] passphrase, Runnable done) {
        // Works only for DMs and groups with an open session. Any action other than "Save" or
        // "Restore" deletes the backup. A restore clears decrypted text, since keys changed.
        Target room = target; SendenSession s = session;
        if (room == null || room.scope == SendenChat.Scope.CHANNEL || s == null || closed) {
            Arrays.fill(passphrase, '\0'); return;
        }
        String account = self;
        run("Chat key backup", () -> {
            try {
                // Backups are stored per account and room under the config root's senden/keys
                // directory.
                SendenKeyBackup storage = new SendenKeyBackup(neutron.core.module.config.ConfigPaths.defaultRoot()
                        .resolve("senden/keys"), account, room.scope, room.id);
                if (action.equals("Save")) storage.save(s.chat.exportKey(room.scope, room.id, false), passphrase);
                else if (action.equals("Restore")) s.chat.importKey(room.scope, room.id, storage.load(passphrase));
                else storage.delete();
            } finally { Arrays.fill(passphrase, '\0'); }
            return null;
        }, ignored -> {
            if (action.equals("Restore")) keyChanged();
            if (target == room) done.run();
        });
    }
    /** Generates, imports, forgets or exports the key of the open room; generate and export return the key. */
    void key(String action, String input, java.util.function.Consumer<String> done) {
        // The exported key is returned for "generate" and "export"; other actions return "". An
        // unknown action fails with an error, which is shown as the status.
        SendenSession active = session; Target room = target;
        if (room == null || active == null) return;
        job(() -> {
            switch (action) {
                case "generate": active.chat.generateKey(room.scope, room.id); break;
                case "import": active.chat.importKey(room.scope, room.id, input); break;
                case "forget": active.chat.forgetKey(room.scope, room.id); break;
                case "export": break;
                default: throw new IOException("Unknown key action");
            }
            return action.equals("generate") || action.equals("export")
                    ? active.chat.exportKey(room.scope, room.id, true) : "";
        }, result -> {
            if (!action.equals("export")) keyChanged();
            if (target == room) done.accept(result);
        }, failed -> status = failed.getMessage(), () -> {});
    }
    /**
     * False when no room is open or the session is missing.
     */
    public boolean encrypted() { return target != null && session != null && session.chat.encrypted(target.scope, target.id); }
    SendenChat.Vault vault() { return session.chat.vault(); }
    /** Unlocks, protects or resets the chat key vault; the password is always cleared. */
    void vault(boolean reset, char[] password, Runnable done) {
        // Resets, unlocks a LOCKED vault, or otherwise protects it with the password; any success
        // clears decrypted text.
        SendenSession active = session;
        job(() -> {
            try {
                if (reset) active.chat.resetVault();
                else if (active.chat.vault() == SendenChat.Vault.LOCKED) active.chat.unlock(password);
                else active.chat.protect(password);
            } finally { Arrays.fill(password, '\0'); }
            return null;
        }, ignored -> { keyChanged(); done.run(); }, failed -> status = reset
                ? "Could not reset chat keys" : "Could not open vault. Check the password or reset the keys.", () -> {});
    }
    /**
     * Forces re-decryption and redraws history and index views.
     */
    private void keyChanged() { clearDecoded(); messageRevision++; indexRevision++; }

    /**
     * Non-map values become an empty map, so lookups never fail on malformed JSON.
     */
    static Map<?, ?> object(Object value) { return value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap(); }
    /**
     * Non-list values give an empty list, and non-map elements are skipped.
     */
    static List<Map<?, ?>> rows(Object value) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (value instanceof List) for (Object row : (List<?>) value) if (row instanceof Map) result.add((Map<?, ?>) row);
        return result;
    }
    /**
     * Missing and non-string values read as "".
     */
    static String string(Map<?, ?> row, String key) { Object value = row.get(key); return value instanceof String ? (String) value : ""; }
    /**
     * The first non-empty field in this order wins; {username: "ann", id: "7"} gives "ann", and a
     * row with none of them gives "".
     */
    static String label(Map<?, ?> row) {
        for (String key : Arrays.asList("displayName", "name", "username", "title", "id")) {
            String value = string(row, key); if (!value.isEmpty()) return value;
        }
        return "";
    }
    /**
     * Encodes an id as one URL path segment through SendenChat.segment.
     */
    static String part(String id) { return SendenChat.segment(id); }
    /**
     * Synchronised with job() and the login block. Calls close first and then close the session
     * through the callback; without calls the session closes directly. Index and search executors
     * are interrupted, while the worker finishes queued tasks, which see `closed` and skip.
     */
    @Override public synchronized void close() {
        closed = true; outbox.close(); timeline = Collections.emptyList(); clearDecoded(); sounds.close();
        if (previews != null) previews.close();
        if (gateway != null) gateway.close();
        if (calls != null) calls.close(session::close);
        else if (session != null) session.close();
        indexNetwork.shutdownNow(); queries.shutdownNow(); worker.shutdown(); changes.clear(); messages.clear(); self = "";
    }
}
