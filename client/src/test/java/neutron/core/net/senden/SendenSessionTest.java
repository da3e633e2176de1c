/*
 * Runs SendenSession, SendenChat, SendenKeyBackup and SendenGateway against one SendenStandin,
 * started once for the whole class on a free port. The service keeps its accounts between tests,
 * so register counts upward to make every username unique. Each account signs in with its own temp
 * folder as home, so saved sign-ins stay apart. The helpers id and dm pull fields out of JSON
 * replies through SendenSession.object and string. Tests go from sign-in and error mapping to the
 * key vault, key backups and the event gateway with its reconnect.
 */
package neutron.core.net.senden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.net.HttpTransport;
import standin.senden.SendenStandin;

/** The rules under the Senden jobs: saved sign-in, error mapping, the key vault, key backups and the gateway. */
class SendenSessionTest {
    static SendenStandin service;
    static URI base;
    /**
     * Counts registrations across all tests in the class, so names never repeat on the shared
     * service.
     */
    static int accounts;
    @TempDir Path dir;

    /**
     * Port 0 picks a free port, and uri reports the address the sessions must use.
     */
    @BeforeAll static void start() throws IOException { service = SendenStandin.start(0); base = service.uri(); }
    @AfterAll static void stop() { service.close(); }

    static String register() throws IOException {
        String name = "session" + (++accounts);
        byte[] body = ("{\"email\":\"" + name + "@example.org\",\"username\":\"" + name + "\",\"password\":\"password1\"}").getBytes(StandardCharsets.UTF_8);
        // Registration must return 200 before a test goes on; the email and password follow the
        // same pattern that login rebuilds from the name.
        assertEquals(200, new HttpTransport().send("POST", base.resolve("/v1/auth/register"),
                Collections.singletonMap("Content-Type", "application/json"), body, 1 << 20).status);
        return name;
    }
    SendenSession login(String name, Path home) throws IOException { return SendenSession.login(base, home, name + "@example.org", "password1".toCharArray()); }
    /**
     * Reads the user's id from /v1/user/me. Because this is a signed-in request, it also shows
     * whether the session's sign-in still holds.
     */
    static String id(SendenSession session) throws IOException { return SendenSession.string(SendenSession.object(session.request("GET", "/v1/user/me", null)), "id"); }

    @Test void savedSignInResumesUntilSignedOut() throws IOException {
        String name = register();
        SendenSession first = login(name, dir);
        // login saved the sign-in under dir for this base address; the same folder with a
        // different address counts as having none.
        assertTrue(SendenSession.hasSavedSignIn(base, dir));
        assertFalse(SendenSession.hasSavedSignIn(URI.create("http://127.0.0.1:1"), dir), "saved for another address");
        SendenSession resumed = SendenSession.resume(base, dir);
        assertEquals(id(first), id(resumed));
        // Signing out the resumed session also ends the first one, because both rest on the same
        // saved sign-in.
        resumed.signOut();
        assertFalse(SendenSession.hasSavedSignIn(base, dir));
        assertNull(SendenSession.resume(base, dir));
        assertFalse(first.currentSignIn());
        // The first session's next request gets 401, which comes back as StatusException with its
        // status.
        SendenSession.StatusException expired = assertThrows(SendenSession.StatusException.class, () -> id(first));
        assertEquals(401, expired.status);
    }

    @Test void rejectionsBecomeFormAndStatusErrors() throws IOException {
        SendenSession session = login(register(), dir);
        // The service's rejection message comes through unchanged as the FormException message.
        SendenSession.FormException unknown = assertThrows(SendenSession.FormException.class,
                () -> session.submitForm("/v1/friends/request/nobody-here", null));
        assertEquals("No user with that username", unknown.getMessage());
        // The first export succeeds. The second, right after it, is rate-limited, and the
        // Retry-After value is kept as the string "86400".
        session.request("POST", "/v1/export", null);
        SendenSession.StatusException limited = assertThrows(SendenSession.StatusException.class,
                () -> session.request("POST", "/v1/export", null));
        assertEquals(429, limited.status);
        assertEquals("86400", limited.retryAfter);
    }

    /** A DM of two fresh accounts, seen from the first. */
    String dm(SendenSession alice, SendenSession bob) throws IOException {
        // Posting recipientId to the conversations endpoint creates the DM; its id is read from
        // the reply.
        return SendenSession.string(SendenSession.object(alice.submitForm("/v1/conversations/", Map.of("recipientId", id(bob)))), "id");
    }

    @Test void lockedVaultNeedsItsPasswordAndResetDropsKeys() throws IOException {
        String name = register();
        // bob's home is a subfolder, so resume(base, dir) below finds alice's saved sign-in.
        SendenSession alice = login(name, dir), bob = login(register(), dir.resolve("bob"));
        String room = dm(alice, bob);
        alice.chat.generateKey(SendenChat.Scope.DM, room);
        String sealed = alice.chat.prepare(SendenChat.Scope.DM, room, "for alice only", true).wire;
        // After protect, the vault's keys need "vault pass" before they can be read again.
        alice.chat.protect("vault pass".toCharArray());

        SendenSession again = SendenSession.resume(base, dir);
        // A resumed session starts with the vault LOCKED; while it is locked, the room reports as
        // not encrypted and sealed content can't be read.
        assertEquals(SendenChat.Vault.LOCKED, again.chat.vault());
        assertFalse(again.chat.encrypted(SendenChat.Scope.DM, room));
        assertThrows(IOException.class, () -> again.chat.readContent(SendenChat.Scope.DM, room, sealed));
        // A wrong password fails and leaves the vault LOCKED.
        assertThrows(IOException.class, () -> again.chat.unlock("wrong".toCharArray()));
        assertEquals(SendenChat.Vault.LOCKED, again.chat.vault());
        again.chat.unlock("vault pass".toCharArray());
        assertEquals(SendenChat.Vault.OPEN, again.chat.vault());
        assertEquals("for alice only", again.chat.readContent(SendenChat.Scope.DM, room, sealed));

        // resetVault drops the keys and turns the vault PLAIN. After that, a send that asks for
        // encryption fails instead of going out unencrypted.
        again.chat.resetVault();
        assertEquals(SendenChat.Vault.PLAIN, again.chat.vault());
        assertThrows(IOException.class, () -> again.chat.prepare(SendenChat.Scope.DM, room, "must not go out plain", true));
    }

    @Test void keyBackupRestoresOnlyWithItsPassphrase() throws IOException {
        SendenSession alice = login(register(), dir), bob = login(register(), dir.resolve("bob"));
        String room = dm(alice, bob);
        alice.chat.generateKey(SendenChat.Scope.DM, room);
        // The backup lives under dir/keys and is tied to this user's id, the scope and the room.
        SendenKeyBackup backup = new SendenKeyBackup(dir.resolve("keys"), id(alice), SendenChat.Scope.DM, room);
        backup.save(alice.chat.exportKey(SendenChat.Scope.DM, room, false), "backup pass".toCharArray());
        String sealed = alice.chat.prepare(SendenChat.Scope.DM, room, "restored", true).wire;
        // With the key forgotten, reading sealed below works only with the key restored from the
        // backup.
        alice.chat.forgetKey(SendenChat.Scope.DM, room);

        // A wrong passphrase fails to load the backup.
        assertThrows(IOException.class, () -> backup.load("nope".toCharArray()));
        alice.chat.importKey(SendenChat.Scope.DM, room, backup.load("backup pass".toCharArray()));
        assertEquals("restored", alice.chat.readContent(SendenChat.Scope.DM, room, sealed));
        // A key for another room does not open this one: the ciphertext is bound to its room.
        alice.chat.importKey(SendenChat.Scope.GROUP, "other", alice.chat.exportKey(SendenChat.Scope.DM, room, true));
        assertThrows(IOException.class, () -> alice.chat.readContent(SendenChat.Scope.GROUP, "other", sealed));
    }

    @Test void eventsFollowTheSubscriptionAcrossAReconnect() throws Exception {
        // Separate homes a and b keep the two saved sign-ins apart.
        SendenSession alice = login(register(), dir.resolve("a")), bob = login(register(), dir.resolve("b"));
        // bob opens the DM, so the messages he posts reach alice as events.
        String room = dm(bob, alice), self = id(alice);
        LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // The listener turns each callback into a string in seen; events become their type plus
        // the content field of the frame's data.
        SendenGateway gateway = alice.openGateway(new SendenGateway.Listener() {
            @Override public void connected(boolean reconnect) { seen.add(reconnect ? "reconnected" : "connected"); }
            @Override public void disconnected() { seen.add("disconnected"); }
            @Override public void event(String type, Map<?, ?> frame) { seen.add(type + " " + SendenSession.string(SendenSession.object(frame.get("data")), "content")); }
        });
        try {
            // The first connection reports reconnect as false.
            assertEquals("connected", seen.poll(5, TimeUnit.SECONDS));
            gateway.subscribe("user:notifications", "userId", self);
            // 300 ms gives the subscription time to register before bob posts.
            Thread.sleep(300);
            bob.chat.prepare(SendenChat.Scope.DM, room, "one", false).post(null, null, null);
            assertEquals("message:new one", next(seen, "message:new"));

            // The service forgets the gateway session; the client reconnects and subscribes again.
            alice.request("DELETE", "/v1/gateway/" + gateway.id, null);
            // Deleting the gateway session on the service must first show up as a disconnect and
            // then as a reconnect; next skips any other entries in between.
            assertNotNull(next(seen, "disconnected"));
            assertNotNull(next(seen, "reconnected"));
            bob.chat.prepare(SendenChat.Scope.DM, room, "two", false).post(null, null, null);
            // "two" arrives only if the client subscribed again after reconnecting.
            assertEquals("message:new two", next(seen, "message:new"));

            gateway.unsubscribe("user:notifications", "userId", self);
            // After unsubscribing and a 300 ms pause, "three" must not arrive within 1 s.
            Thread.sleep(300);
            bob.chat.prepare(SendenChat.Scope.DM, room, "three", false).post(null, null, null);
            assertNull(next(seen, "message:new", 1), "no event once unsubscribed");
        } finally { gateway.close(); }
    }

    /** The next entry starting with prefix within 5 s, skipping others. */
    static String next(LinkedBlockingQueue<String> seen, String prefix) throws InterruptedException {
        // Waits up to 5 s.
        return next(seen, prefix, 5);
    }

    static String next(LinkedBlockingQueue<String> seen, String prefix, int seconds) throws InterruptedException {
        // The deadline is fixed once, so the whole wait stays within seconds however many entries
        // fail to match. Entries that don't match are taken from the queue and dropped.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            // Each poll waits only for the time left; say an entry that doesn't match turns up at
            // 1 s of 5, the next poll then waits about 4 s.
            String item = seen.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (item != null && item.startsWith(prefix)) return item;
        }
        // Null means no matching entry before the deadline.
        return null;
    }
}
