/*
 * Runs one daemon thread that publishes the local account's badge presence (equipment plus an
 * optional emote) to a badge service, withdraws it when broadcasting stops or the worker closes,
 * and fetches batched lookups for other players. Public setters run under this object's monitor,
 * replace volatile snapshots or bump generation, then notifyAll to wake the loop, which otherwise
 * polls every 100 ms. Each pass withdraws if needed, pulls the next heartbeat forward on changes,
 * publishes when the policy allows, maintains the watch and fetches one batch. Three Schedule
 * objects keep retry times with doubling backoff, all gated by a shared service cooldown.
 */
package neutron.core.module.mods.badges;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import neutron.bridge.BadgeSessions;
import neutron.core.cosmetics.Catalog;
import neutron.core.net.HttpTransport;
import neutron.core.portable.badges.BadgeEquipment;
import neutron.core.portable.badges.BadgeLookup;
import neutron.core.portable.badges.BadgePolicy;
import neutron.core.portable.badges.BadgeService;
import neutron.core.portable.badges.PresenceEmote;
import neutron.core.portable.badges.PresencePublication;
import neutron.core.portable.badges.PresenceWatch;
import neutron.core.portable.emotes.EmotePlayback;

public final class BadgeWorker implements AutoCloseable {
    /**
     * Minimum gap between sign-in attempts; authenticate moves nextChallenge this far ahead before
     * posting, so even a failed challenge cannot be retried sooner.
     */
    static final int SIGNING_COOLDOWN_MS = 5_000;

    private final PresenceWatch watch;
    private final PresencePublication publication;
    /**
     * Passed to every publication call as the owner of this worker's visible, hidden and retry
     * operations.
     */
    private final Object publicationOwner = new Object();
    private final URI base;
    private final BadgeSessions.Account account;
    private final UUID accountId;
    private final boolean registryAccount;
    private final BadgeLookup lookup;
    private final LongSupplier nanoTime;
    /**
     * Captured at construction; now() counts milliseconds from here, so all schedule times start
     * near zero.
     */
    private final long origin;

    private volatile boolean closed;
    private volatile boolean broadcast;
    /**
     * Incremented on every broadcast toggle; the loop compares its observed value to drop work
     * started under an older setting, and tokenGeneration records the generation a token was
     * issued under.
     */
    private volatile long generation;
    /**
     * Always replaced whole, never mutated, so one read gives a consistent snapshot.
     */
    private volatile Map<String, String> equipment = Collections.emptyMap();

    final Runnable task = this::run;
    private Thread thread;
    private BadgeHttp transport;
    /**
     * Null means nothing is known to be published; set after a successful heartbeat and cleared on
     * failure or hide, which also stops change-driven early heartbeats.
     */
    private Map<String, String> publishedEquipment;
    private volatile PresenceEmote localEmote;
    private PresenceEmote publishedEmote;
    private final PresencePublication.Pacer pacer = new PresencePublication.Pacer();
    /**
     * Earliest time, taken from the pacer after each heartbeat, that a change may pull the next
     * heartbeat to.
     */
    private long changeReady;
    private volatile boolean renderedLookups;
    private volatile boolean legacyLookup;
    /**
     * Whether the session accepts full equipment and emotes; set from the auth response and
     * cleared when the service rejects emote fields.
     */
    private boolean extended;
    private long nextChallenge;
    private String token;
    private long expiresAt;
    private long renewAt;
    /**
     * Set just before a heartbeat is sent, so a heartbeat that failed after reaching the service
     * still leads to withdrawal; cleared only by a successful hide.
     */
    private boolean mayBeVisible;
    private long renewalMillis;
    private long tokenGeneration;
    /**
     * Service-wide cooldown from failure responses; every schedule waits for the maximum of this,
     * the watch's cooldown and its own ready time.
     */
    private long serviceReady;

    private final Schedule presence = new Schedule();
    private final Schedule batches = new Schedule();
    private final Schedule withdrawal = new Schedule();

    public BadgeWorker(String serviceUrl, BadgeSessions.Account account) {
        this(serviceUrl, account, System::nanoTime);
    }

    BadgeWorker(String serviceUrl, BadgeSessions.Account account, LongSupplier nanoTime) {
        this.nanoTime = nanoTime;
        origin = nanoTime.getAsLong();
        lookup = new BadgeLookup(nanoTime);
        base = BadgeHttp.endpoint(serviceUrl);
        watch = new PresenceWatch(base, new HttpTransport().badges(), lookup, nanoTime);
        this.account = account;
        // An account that was the current session account at construction stays valid only while
        // it remains current, as checked in currentAccount.
        registryAccount = account != null && account == BadgeSessions.current();
        accountId = account == null ? null : account.uuid();
        publication = PresencePublication.forPlayer(base, accountId);
    }

    public static boolean validServiceUrl(String value) {
        return BadgeHttp.endpoint(value) != null;
    }

    public synchronized void start() {
        // Calling start again is harmless; no thread starts once closed or when the URL gave no
        // endpoint.
        if (thread != null || closed || base == null) return;
        thread = new Thread(task, "Neutron badges");
        thread.setDaemon(true);
        thread.setContextClassLoader(null);
        thread.start();
    }

    public synchronized void setEmote(EmotePlayback emote) {
        if (closed || !broadcast) return;
        // Each emote gets a fresh random id, so the new object differs from publishedEmote and
        // triggers a paced change heartbeat; emotes set while not broadcasting are dropped.
        localEmote = emote == null ? null : new PresenceEmote(UUID.randomUUID(), emote);
        notifyAll();
    }

    public synchronized EmotePlayback rendered(UUID player) {
        if (closed || player == null) return null;
        watch.seen(player);
        renderedLookups = true;
        // Marks that rendering happened so later batches ask for emotes, unless the service has
        // already rejected that field.
        return lookup.rendered(player, !legacyLookup);
    }

    public synchronized void setBroadcast(boolean shown) {
        if (broadcast == shown || closed) return;
        // The bump makes an in-flight publish stop at its next wants check and lets
        // needsWithdrawal judge the token against the new generation.
        generation++;
        broadcast = shown;
        if (!shown) localEmote = null;
        notifyAll();
    }

    public synchronized void setCosmetics(Map<String, String> selected) {
        if (closed) return;
        Map<String, String> next = BadgeEquipment.catalogEquipment(selected);
        // An equal selection neither replaces the map nor wakes the loop.
        if (equipment.equals(next)) return;
        equipment = next;
        // Equipment is committed even while hidden; publication is governed separately.
        notifyAll();
    }

    public Map<String, String> cosmetics(UUID player) {
        return closed ? Collections.emptyMap() : lookup.cosmetics(player);
    }
    public synchronized void request(UUID player) {
        if (closed || base == null) return;
        // The own account is never registered with the watch.
        if (player != null && !player.equals(accountId)) watch.seen(player);
        lookup.request(player);
    }

    public String badge(UUID player) { return closed ? null : lookup.badge(player); }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        watch.close();
        lookup.clear();
        // Only interrupt the worker when its pending request could be cancelled.
        if (thread != null && (transport == null || transport.cancel())) thread.interrupt();
        notifyAll();
    }

    private void run() {
        synchronized (this) {
            if (closed || base == null) return;
            // Records the thread actually running the task so close() can interrupt it.
            thread = Thread.currentThread();
        }
        try (BadgeHttp http = new BadgeHttp(base)) {
            // Checked again under the lock so close() either sees closed here or finds the
            // transport and cancels it.
            synchronized (this) { if (closed) return; transport = http; }
            try {
                while (!closed) {
                    long observed = generation;
                    if (needsWithdrawal(observed) && ready(withdrawal)) {
                        hide(http);
                        // With no token left, presence becomes ready at once so a later broadcast
                        // can publish on the next pass.
                        if (token == null) presence.success(now(), 0L);
                    }
                    // Changed equipment or emote pulls the next heartbeat forward to the paced change time.
                    if (publishedEquipment != null && (!publishedEquipment.equals(equipment)
                        || extended && publishedEmote != localEmote)) presence.ready = Math.min(
                            presence.ready, changeReady
                    );
                    // Withdrawal state is read again because hide above may have cleared the
                    // token.
                    boolean candidate = BadgePolicy.shouldPublish(broadcast, account != null, needsWithdrawal(observed));
                    if (candidate && ready(presence)) publish(http, observed);
                    watch.maintain();
                    if (!closed && ready(batches)) fetchBatch(http);
                    // Waits only if no broadcast toggle arrived during this pass; setters wake it
                    // early through notifyAll.
                    synchronized (this) { if (!closed && generation == observed) wait(100L); }
                }
            } catch (InterruptedException interrupted) {
                // Interrupted by close(); the presence is withdrawn below.
            } finally {
                // Clears a pending interrupt so the final hide's HTTP calls are not aborted by it.
                Thread.interrupted();
                long delay = withdrawalDelay();
                // A delay of zero or less means nothing is left to withdraw or the service is
                // ready now; a single hide is tried, and any remaining delay passes the retry to
                // publication, where retryWithdrawal returns the next delay.
                if (delay <= 0) { hide(http); delay = withdrawalDelay(); }
                if (delay > 0) {
                    publication.retryWithdrawal(publicationOwner, delay, () ->
                        retryWithdrawal());
                }
                // Cleared under the lock so a later close() neither cancels nor interrupts a
                // finished worker.
                synchronized (this) { transport = null; thread = null; }
            }
        } catch (IOException ignored) {
            // The HTTP client could not be opened or closed; the worker simply stops.
        }
    }

    private boolean needsWithdrawal(long observed) {
        return BadgePolicy.needsWithdrawal(mayBeVisible, token != null, tokenGeneration, observed);
    }

    private long withdrawalDelay() {
        // For example, with now at 10,000, service ready at 12,000 and withdrawal ready at 8,000,
        // the delay is 2,000 ms.
        return !mayBeVisible && token == null ? 0
            : Math.max(watch.serviceReady(origin), Math.max(serviceReady, withdrawal.ready)) - now();
    }

    private long retryWithdrawal() {
        // Each retry opens its own client because the loop's client is closed once run returns.
        try (BadgeHttp retry = new BadgeHttp(base)) { hide(retry); }
        catch (IOException failure) { failed(withdrawal, failure); }
        return withdrawalDelay();
    }

    /**
     * Monotonic, not wall clock: a reading 3,500,000,000 ns past origin gives 3,500.
     */
    private long now() { return TimeUnit.NANOSECONDS.toMillis(nanoTime.getAsLong() - origin); }

    private boolean ready(Schedule schedule) {
        return now() >= Math.max(
            watch.serviceReady(origin), Math.max(serviceReady, schedule.ready));
    }

    private boolean wants(long observed) { return !closed && broadcast && generation == observed && currentAccount(); }

    private boolean currentAccount() {
        // A missing uuid or a registry account no longer current never counts, and the account's
        // uuid must still match the one captured at construction.
        if (accountId == null || registryAccount && account != BadgeSessions.current()) return false;
        return accountId.equals(account.uuid());
    }

    private boolean authenticate(BadgeHttp http, long observed, boolean hiding)
        throws IOException {
        if (!currentAccount()) return false;
        if (now() < nextChallenge) {
            (hiding ? withdrawal : presence).ready = nextChallenge;
            return false;
        }
        String name = account.name();
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) throw new IOException("Invalid badge account");

        // State is checked again after every blocking step because setters and close run
        // concurrently; hiding skips the wants check so withdrawal proceeds after broadcast is
        // off.
        if (!currentAccount() || !hiding && !wants(observed)) return false;
        nextChallenge = now() + SIGNING_COOLDOWN_MS;
        Map<?, ?> challenge = http.post("challenge", fields("name", name,
            "uuid", accountId.toString()), null, hiding);
        String serverId = string(challenge.get("serverId"));
        long serverExpires = expiry(challenge);
        if (!BadgeAccount.validChallenge(serverId) || serverExpires <= epochSeconds())
            throw new IOException("Invalid badge challenge");

        if (!currentAccount() || !hiding && !wants(observed)) return false;
        try {
            account.joinBadgeChallenge(serverId);
        } catch (LegacyBadgeAccounts.RetryJoin retry) {
            // The join's own retry delay replaces the cooldown, and rethrowing lets the caller's
            // failed() back off as well.
            long retryAt = now() + retry.delayMillis;
            nextChallenge = retryAt;
            throw retry;
        }
        BadgeLog.info("join ok");
        if (!currentAccount() || !hiding && !wants(observed)) return false;

        // Signing can take long enough for the challenge to lapse, so its expiry is checked again.
        if (serverExpires <= epochSeconds()) throw new IOException("Badge challenge expired while signing");
        Map<?, ?> session = http.post("auth", fields("name", name, "serverId", serverId),
            null, hiding);
        String nextToken = string(session.get("token"));
        long expiry = TimeUnit.SECONDS.toMillis(expiry(session));
        long wall = System.currentTimeMillis();
        if (!nextToken.matches("[A-Za-z0-9._~+/=-]{1,512}") || expiry <= wall)
            throw new IOException("Invalid badge session");
        // Lifetime is measured on the wall clock, then moved to the monotonic scale; renewal comes
        // min(5 s, half) early, so 60,000 ms renews at 55,000 and 6,000 ms at 3,000.
        long lifetime = expiry - wall;
        expiresAt = now() + lifetime;
        renewAt = expiresAt - Math.min(5_000L, lifetime / 2);
        extended = Boolean.TRUE.equals(session.get("emotePresence"));
        renewalMillis = BadgeService.renewalMillis(session);
        // publish refuses a token whose generation differs from the one it observed.
        tokenGeneration = observed;
        token = nextToken;
        return true;
    }

    private void publish(BadgeHttp http, long observed) {
        try {
            if (!wants(observed)) return;
            if (token == null || now() >= renewAt) {
                if (!authenticate(http, observed, false)) return;
            }
            if (!wants(observed) || tokenGeneration != observed) return;
            // Read once so the heartbeat and publishedEquipment agree even if setCosmetics
            // replaces the field meanwhile.
            Map<String, String> snapshot = equipment;
            Map<String, Object> heartbeat = new HashMap<>();
            heartbeat.put("visible", true);
            heartbeat.put("cosmetics", extended ? snapshot : Catalog.legacyEquipment(snapshot));
            PresenceEmote play = localEmote;
            if (extended && play != null) {
                Map<String,Object> wire = play.wire(nanoTime.getAsLong());
                if (wire != null) heartbeat.put("emote", wire);
            }
            mayBeVisible = true;
            try { publication.visible(publicationOwner, () -> http.post(
                "heartbeat", heartbeat, token)); }
            catch (BadgeHttp.Failure failure) {
                // Only a 400 or 422 on an extended session triggers the downgrade; any other
                // failure reaches the outer catch.
                if (!extended || failure.status != 400 && failure.status != 422) throw failure;
                // Preserve session and equipment when only optional emote validation failed.
                extended = false;
                if (!wants(observed)) return;
                heartbeat.remove("emote");
                heartbeat.put("cosmetics", Catalog.legacyEquipment(snapshot));
                publication.visible(publicationOwner, () -> http.post(
                    "heartbeat", heartbeat, token));
            }
            // After the first successful heartbeat, a cached miss for the own account is dropped
            // so lookups fetch it again.
            if (publishedEquipment == null) lookup.invalidateMiss(accountId);
            publishedEmote = play;
            changeReady = pacer.published(now());
            publishedEquipment = snapshot;
            // The next heartbeat comes after renewalMillis but never after renewAt.
            presence.success(now(), renewalMillis);
            presence.ready = Math.min(presence.ready, renewAt);
        } catch (IOException | RuntimeException failure) {
            if (failure instanceof BadgeHttp.Failure &&
                    ((BadgeHttp.Failure) failure).status == 401) token = null;
            publishedEquipment = null;
            failed(presence, failure);
        }
    }

    private void hide(BadgeHttp http) {
        // Cleared first so no change heartbeat is pulled forward during withdrawal.
        publishedEquipment = null;
        // Do not sign in merely to delete a session this process never established.
        if (token == null && !mayBeVisible) return;
        try {
            if (token == null || now() >= expiresAt) {
                // A new sign-in happens only if a heartbeat may have gone out; otherwise the stale
                // token is simply dropped.
                if (!mayBeVisible) {
                    token = null;
                    return;
                }
                if (!authenticate(http, tokenGeneration, true)) return;
            }
            publication.hidden(publicationOwner, () -> http.post("heartbeat",
                Collections.singletonMap("visible", false), token));
            token = null;
            mayBeVisible = false;
            // Resets the withdrawal backoff to its 2,000 ms start.
            withdrawal.success(now(), 0L);
        } catch (IOException | RuntimeException failure) {
            if (failure instanceof BadgeHttp.Failure &&
                    ((BadgeHttp.Failure) failure).status == 401) token = null;
            failed(withdrawal, failure);
        }
    }

    private void fetchBatch(BadgeHttp http) {
        List<UUID> batch = lookup.nextBatch();
        if (batch.isEmpty()) return;
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("uuids", batch);
            request.put("includeCosmetics", true);
            // Emotes are asked for only after something was rendered and while the service has not
            // rejected the field.
            boolean requestEmotes = renderedLookups && !legacyLookup;
            if (requestEmotes) request.put("includeEmotes", true);
            long started = nanoTime.getAsLong();
            Map<?, ?> response;
            try {
                response = http.post("lookup", request, null);
            } catch (BadgeHttp.Failure failure) {
                if (!requestEmotes || failure.status != 400 && failure.status != 422) throw failure;
                // The service rejected the emote field; retry without it from now on.
                legacyLookup = true;
                request.remove("includeEmotes");
                response = http.post("lookup", request, null);
            }
            // After the fallback, legacyLookup makes this false, so the response is read without
            // emotes.
            lookup.completeWire(batch, response, requestEmotes && !legacyLookup, started);
            watch.capability(Boolean.TRUE.equals(response.get("presenceWatch")));
            // The next batch waits at least one second after a success.
            batches.success(now(), 1_000L);
        } catch (IOException | RuntimeException failure) {
            // The batch goes back to the lookup so its players are asked for again.
            lookup.retry(batch);
            failed(batches, failure);
        }
    }

    private void failed(Schedule schedule, Exception failure) {
        cooldown(failure);
        // Backoff doubles from 2,000: ready at now+2 s with retry 4,000, then 8, 16, 32 s, capped
        // at 60,000.
        schedule.ready = now() + schedule.retry;
        schedule.retry = Math.min(60_000L, schedule.retry * 2);
    }

    private void cooldown(Exception failure) {
        if (failure instanceof BadgeHttp.Failure) {
            long seconds = ((BadgeHttp.Failure) failure).cooldownSeconds;
            watch.defer(seconds);
            // The shared cooldown only ever moves later.
            serviceReady = Math.max(serviceReady, now() + TimeUnit.SECONDS.toMillis(seconds));
        }
    }

    private static Map<String, String> fields(String k1, String v1, String k2, String v2) {
        Map<String, String> fields = new HashMap<>();
        fields.put(k1, v1);
        fields.put(k2, v2);
        return fields;
    }
    private static long epochSeconds() { return System.currentTimeMillis() / 1_000; }

    private static long expiry(Map<?, ?> object) throws IOException {
        Object value = object.get("expires");
        if (!(value instanceof Number)) throw new IOException("Missing expiry");
        double number = ((Number) value).doubleValue();
        // Rejects NaN, infinities and fractional values such as 1.5 before the long conversion.
        if (!Double.isFinite(number) || number != Math.rint(number)) throw new IOException("Invalid expiry");
        return ((Number) value).longValue();
    }

    private static String string(Object value) throws IOException {
        if (!(value instanceof String)) throw new IOException("Expected a string");
        return (String) value;
    }

    /**
     * Retry timing for one kind of request: ready is the earliest start in now() milliseconds, and
     * retry is the next backoff step.
     */
    private static final class Schedule {
        long ready;
        long retry = 2_000L;

        void success(long now, long millis) { ready = now + millis; retry = 2_000L; }
    }
}
