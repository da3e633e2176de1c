/*
 * Runs BadgeWorker instances against a local BadgeStandin service, each worker reading time from a
 * shared AtomicLong of nanoseconds that only advance and await move, so backoffs and cooldowns
 * pass when a test says and not with wall time. A publisher holds an Account and broadcasts its
 * cosmetics, emote and presence; a viewer built with a null account asks for others through
 * request and reads badge, cosmetics and rendered. Every worker made through worker is closed
 * after each test, before the service. Account answers the auth challenge by posting a join to the
 * service's session endpoint, or skips it when join is false.
 */
package neutron.core.module.mods.badges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import neutron.bridge.BadgeSessions;
import neutron.core.module.config.Json;
import neutron.core.net.HttpTransport;
import neutron.core.portable.emotes.Emote;
import neutron.core.portable.emotes.EmotePlayback;
import standin.badges.BadgeStandin;

/** BadgeWorker against the badge service stand-in, on a clock the test moves. */
class BadgeWorkerTest {
    private BadgeStandin service;
    /**
     * Nanoseconds read by every worker through clock::get; it starts at 1 s and moves only by
     * advance, so a worker's backoffs run on test time.
     */
    private final AtomicLong clock = new AtomicLong(1_000_000_000L);
    private final List<BadgeWorker> workers = new ArrayList<>();

    @BeforeEach
    void start() throws IOException { service = BadgeStandin.start(0); }

    @AfterEach
    void stop() {
        workers.forEach(BadgeWorker::close);
        service.close();
    }

    @Test
    void publishedOutfitEmoteAndBadgeReachAnotherPlayersLookup() {
        Account alex = new Account("Alex");
        service.setBadge(alex.id, "staff");
        BadgeWorker publisher = worker(alex);
        Map<String, String> outfit = new LinkedHashMap<>();
        outfit.put("cape", "custom");            // a local file: never published
        outfit.put("head", "tophat");
        // Sent in lower case, the colour is expected back as #12AB34 from both the service and the
        // viewer, with no cape entry.
        outfit.put("color", "#12ab34");
        publisher.setCosmetics(outfit);
        publisher.setBroadcast(true);
        publisher.setEmote(new EmotePlayback(Emote.WAVE, clock.get()));
        publisher.start();
        await(() -> service.isOnline(alex.id), 0);
        assertEquals(Map.of("head", "tophat", "color", "#12AB34"), service.equipment(alex.id));
        assertEquals("wave", service.emote(alex.id));

        BadgeWorker viewer = worker(null);
        viewer.start();
        // Step 0 keeps the clock still here, so no timed retry or cache expiry can help the viewer
        // see Alex.
        await(() -> viewer.rendered(alex.id) != null, 0);
        assertEquals(Emote.WAVE, viewer.rendered(alex.id).emote);
        assertEquals("staff", viewer.badge(alex.id));
        Map<String, String> seen = viewer.cosmetics(alex.id);
        assertEquals(Map.of("head", "tophat", "color", "#12AB34"), seen);
        // The same answer gives the same map, so the cosmetics runtime keeps its frame.
        assertSame(seen, viewer.cosmetics(alex.id));

        // Broadcast off withdraws the presence.
        publisher.setBroadcast(false);
        await(() -> !service.isOnline(alex.id), 0);
    }

    @Test
    void presenceWatchReportsJoinsAndLeavesWithoutWaitingForTheCache() {
        Account sam = new Account("Sam");
        BadgeWorker viewer = worker(null);
        viewer.start();
        // Sam is offline: the lookup caches a miss, which on its own would last five minutes.
        await(() -> { viewer.request(sam.id); return service.calls("watch") >= 2; }, 250);
        assertNull(viewer.badge(sam.id));

        BadgeWorker player = worker(sam);
        player.setBroadcast(true);
        player.start();
        await(() -> { viewer.request(sam.id); return "neutron".equals(viewer.badge(sam.id)); }, 250);
        // The clock began at 1 s and each 20 ms pass adds 250 ms, so staying under 300 s means Sam
        // showed up before the five-minute miss could expire.
        assertTrue(clock.get() < TimeUnit.SECONDS.toNanos(300), "joined through the watch, not the cache");

        int lookups = service.calls("lookup");
        player.setBroadcast(false);
        await(() -> { viewer.request(sam.id); return viewer.badge(sam.id) == null; }, 250);
        assertEquals(lookups, service.calls("lookup"), "the leave came from the watch");
    }

    @Test
    void failedCallsAreRetriedAfterBackoffAndServiceCooldown() throws InterruptedException {
        Account kim = new Account("Kim");
        BadgeWorker player = worker(kim);
        // One heartbeat fails with status 500; the clock is left still afterwards, so only advance
        // can let the retry through.
        service.failNext("heartbeat", 500, 1, -1);
        player.setBroadcast(true);
        player.start();
        await(() -> service.calls("heartbeat") == 1, 0);
        Thread.sleep(300);
        assertEquals(1, service.calls("heartbeat"), "no retry before the 2 s backoff");
        // 2,000 ms is exactly the backoff, after which the heartbeat is retried and Kim comes
        // online.
        advance(2_000);
        await(() -> service.isOnline(kim.id), 0);

        // A 503 asking for 5 s holds lookups past the 2 s backoff.
        BadgeWorker viewer = worker(null);
        service.failNext("lookup", 503, 1, 5);
        viewer.request(kim.id);
        viewer.start();
        await(() -> service.calls("lookup") == 1, 0);
        Thread.sleep(300);                       // the worker takes the failure at time 0
        // From the failure at 0, 2.5 s is past the 2 s backoff but inside the 5 s the 503 asked
        // for; the next step brings the total to 5.1 s, past both.
        advance(2_500);
        Thread.sleep(300);
        assertEquals(1, service.calls("lookup"), "the service cooldown outlasts the backoff");
        advance(2_600);
        await(() -> "neutron".equals(viewer.badge(kim.id)), 0);

        // An account whose join the session server has not seen is refused, and not tried again
        // within the signing cooldown.
        Account lee = new Account("Lee");
        lee.join = false;
        BadgeWorker refused = worker(lee);
        refused.setBroadcast(true);
        refused.start();
        // With the clock still, a steady auth count over 300 ms of real time shows no further
        // attempt, and Lee never comes online.
        await(() -> service.calls("auth") >= 2, 0);
        int auths = service.calls("auth");
        Thread.sleep(300);
        assertEquals(auths, service.calls("auth"));
        assertFalse(service.isOnline(lee.id));
    }

    @Test
    void emoteFieldsRefusedByAnOlderServiceFallBackToThePlainProtocol() {
        Account ana = new Account("Ana");
        BadgeWorker player = worker(ana);
        player.setBroadcast(true);
        player.setEmote(new EmotePlayback(Emote.CLAP, clock.get()));
        player.start();
        await(() -> service.isOnline(ana.id), 0);
        // The service drops emote support: the next heartbeat's emote is refused, the worker
        // sends the plain heartbeat instead and stays visible; lookups stop asking for emotes.
        service.setEmotes(false);
        player.setEmote(new EmotePlayback(Emote.DAB, clock.get()));
        int beats = service.calls("heartbeat");
        // Two more heartbeats, with the clock stepping 100 ms, cover the refused emote heartbeat
        // and the plain one after it.
        await(() -> service.calls("heartbeat") >= beats + 2, 100);
        assertTrue(service.isOnline(ana.id));
        assertNull(service.emote(ana.id));

        BadgeWorker viewer = worker(null);
        viewer.start();
        // Once Ana's badge arrives her lookup has been answered, yet rendered is expected to stay
        // null because the lookups no longer ask for emotes.
        await(() -> { viewer.rendered(ana.id); return "neutron".equals(viewer.badge(ana.id)); }, 0);
        assertNull(viewer.rendered(ana.id));
    }

    private BadgeWorker worker(Account account) {
        // The viewers in these tests pass a null account; every worker shares the test's clock
        // through clock::get.
        BadgeWorker worker = new BadgeWorker(service.uri().toString(), account, clock::get);
        workers.add(worker);
        return worker;
    }

    private void advance(long millis) { clock.addAndGet(TimeUnit.MILLISECONDS.toNanos(millis)); }

    /** Waits up to 10 s, moving the worker's clock stepMillis every 20 ms. */
    private void await(BooleanSupplier condition, long stepMillis) {
        // The deadline is on System.nanoTime, not on the test clock, so a large step cannot end
        // the wait early.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("Timed out");
            // A step of 0 leaves the worker's time frozen while the loop polls.
            advance(stepMillis);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** A signed-in account whose join goes to the stand-in's session server. */
    private final class Account implements BadgeSessions.Account {
        final UUID id = UUID.randomUUID();
        final String name;
        boolean join = true;

        Account(String name) { this.name = name; }

        @Override public UUID uuid() { return id; }

        @Override public String name() { return name; }

        @Override
        public void joinBadgeChallenge(String serverId) throws IOException {
            // With join false nothing reaches the session server, so the service's check of the
            // challenge fails and auth is refused.
            if (!join) return;
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("accessToken", "token-" + name);
            // The profile id goes as the UUID without dashes, the form the session join body
            // takes.
            body.put("selectedProfile", id.toString().replace("-", ""));
            body.put("serverId", serverId);
            try (HttpTransport http = new HttpTransport(5_000)) {
                HttpTransport.Response response = http.send("POST", service.uri().resolve("session/minecraft/join"),
                    Map.of("Content-Type", "application/json"), Json.toJson(body).getBytes(StandardCharsets.UTF_8), 1 << 16);
                // Any status outside 200 to 299 fails the join; a 403, for example, gives 4 after
                // the division.
                if (response.status / 100 != 2) throw new IOException("join refused");
            }
        }
    }
}
