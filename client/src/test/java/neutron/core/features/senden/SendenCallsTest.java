package neutron.core.features.senden;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.senden.HelperDownloads;

/**
 * Drives SendenCalls with the real VoiceHelper against the stand-ins: the helper JAR built by
 * stubs/voicehelper, served by a loopback download mirror and checked against the client's own pin
 * table, and the Senden stand-in's calls with its media relay.
 */
class SendenCallsTest extends SendenFixture {
    static HelperDownloads downloads;
    static Path home;
    static String savedHome, savedMirror;

    /** The first row of the client's pin table: platform, size, sha, url. */
    static String[] pinRow() throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                SendenCallsTest.class.getResourceAsStream("/neutron/senden/media/artifacts.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) if (!line.startsWith("#")) return line.split("\t", -1);
        }
        throw new AssertionError("Empty pin table");
    }

    /** The helper JAR this build made (stubs/voicehelper), as Maven leaves it next to client/. */
    static Path builtHelper() {
        String configured = System.getProperty("neutron.test.voiceHelperJar");
        for (String candidate : configured != null ? List.of(configured)
                : List.of("../stubs/voicehelper/target/voicehelper-standin.jar", "stubs/voicehelper/target/voicehelper-standin.jar")) {
            if (Files.isRegularFile(Paths.get(candidate))) return Paths.get(candidate);
        }
        throw new AssertionError("Build stubs/voicehelper first");
    }

    @BeforeAll static void mirror() throws IOException {
        Path served = Files.createTempDirectory("helper-mirror-");
        Path file = served.resolve(URI.create(pinRow()[3]).getPath().substring(1));
        Files.createDirectories(file.getParent());
        Files.copy(builtHelper(), file);
        downloads = HelperDownloads.start(served, 0);
        home = Files.createTempDirectory("calls-home-");
        savedHome = System.getProperty("user.home");
        savedMirror = System.getProperty("neutron.helper.downloads");
        System.setProperty("user.home", home.toString());
        System.setProperty("neutron.helper.downloads", downloads.uri().toString());
    }

    @AfterAll static void restore() {
        downloads.close();
        System.setProperty("user.home", savedHome);
        if (savedMirror == null) System.clearProperty("neutron.helper.downloads"); else System.setProperty("neutron.helper.downloads", savedMirror);
    }

    /** Ticks every inbox until done holds, for at most 30 seconds. */
    static void until(BooleanSupplier done, SendenInbox... inboxes) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                List<String> states = new ArrayList<>();
                for (SendenInbox inbox : inboxes) states.add(inbox.calls == null ? inbox.status : inbox.calls.status());
                throw new AssertionError("Timed out; call states: " + states);
            }
            for (SendenInbox inbox : inboxes) inbox.tick();
            try { Thread.sleep(5); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }

    /**
     * Waits until the callee's client is live in the DM: it lists and opens the room and shows the
     * caller typing there. Its gateway subscriptions are sent in order, so the ring's stream is by
     * then subscribed too; a ring pushed earlier is lost, and the client shows it only as an
     * ongoing call when the room is opened, never as ringing.
     */
    static void live(SendenInbox caller, SendenInbox callee) {
        callee.reloadTargets();
        until(() -> callee.direct.size() == 1, caller, callee);
        callee.open(callee.direct.get(0));
        until(() -> callee.typingReady && caller.typingReady, caller, callee);
        // Typing is sent at most every 3 s; repeating it covers the callee's subscription still being on its way.
        until(() -> { caller.typing(); return callee.typingLabel.endsWith("is typing…"); }, caller, callee);
    }

    static SendenCalls.Peer remote(SendenCalls calls) {
        for (SendenCalls.Peer peer : calls.peers()) if (!peer.self) return peer;
        return null;
    }

    @Test void aDirectCallIsAnsweredHeardMutedSeenOnCameraSharedAndHungUp() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        SendenInbox.Target room = dm(alice, bob.self);
        live(alice, bob);

        alice.calls.start(room);
        until(() -> bob.calls.ringing(), alice, bob);
        assertTrue(bob.calls.incomingLabel().startsWith("Call from "), bob.calls.incomingLabel());
        bob.calls.accept();
        until(() -> alice.calls.status().startsWith("In call") && bob.calls.status().startsWith("In call")
                && remote(alice.calls) != null && remote(bob.calls) != null, alice, bob);
        SendenCalls.Peer aliceSeenByBob = remote(bob.calls);
        assertEquals(alice.self, aliceSeenByBob.userId);

        // The helper's first microphone is a tone: alice speaks until she picks the silent one.
        until(() -> bob.calls.speaking(aliceSeenByBob.id), alice, bob);
        alice.calls.device(5, 0);
        until(() -> alice.calls.devices().contains("DEVICE 6 1 " + Base64.getEncoder().encodeToString("Silence".getBytes(StandardCharsets.UTF_8))), alice, bob);
        alice.calls.device(6, 1);
        until(() -> !bob.calls.speaking(aliceSeenByBob.id), alice, bob);
        alice.calls.device(6, 0);
        until(() -> bob.calls.speaking(aliceSeenByBob.id), alice, bob);
        assertEquals(" · Speaking", bob.calls.voiceState(aliceSeenByBob));
        alice.calls.controls(true, false);
        until(() -> " · Muted".equals(bob.calls.voiceState(aliceSeenByBob)) && !bob.calls.speaking(aliceSeenByBob.id), alice, bob);

        // Alice's camera is the helper's test pattern; bob asks for her tile and gets its frames.
        alice.calls.camera(true);
        until(() -> alice.calls.cameraLive() && !bob.calls.cameraFor(aliceSeenByBob).isEmpty(), alice, bob);
        String tile = bob.calls.cameraFor(aliceSeenByBob);
        bob.calls.visibleCameras(Set.of(tile));
        until(() -> bob.calls.cameraFrame(tile) != null, alice, bob);
        VideoFrame frame = bob.calls.cameraFrame(tile);
        assertEquals(160, frame.image.getWidth());
        assertEquals(0xFFFFFFFF, frame.image.getRGB(5, 5));
        assertEquals(0xFFFFFF00, frame.image.getRGB(25, 5));

        // Alice shares the game: her captured frames reach bob once he watches her share.
        alice.calls.share(ShareQuality.DEFAULT);
        until(() -> !bob.calls.shareFor(aliceSeenByBob.id).isEmpty(), alice, bob);
        bob.calls.watch(bob.calls.shareFor(aliceSeenByBob.id));
        byte[] red = new byte[64 * 36 * 3];
        for (int i = 0; i < red.length; i += 3) red[i] = (byte) 255;
        until(() -> { alice.calls.frame(alice.calls.captureSession(), 64, 36, red); return bob.calls.remoteFrame() != null; }, alice, bob);
        assertEquals(0xFFFF0000, bob.calls.remoteFrame().image.getRGB(10, 10));
        alice.calls.share(null);
        until(() -> bob.calls.shareFor(aliceSeenByBob.id).isEmpty() && bob.calls.remoteFrame() == null, alice, bob);

        // Alice hangs up: the service ends the 1:1 call and bob's side ends too.
        alice.calls.hangup();
        assertEquals("Call ended", alice.calls.status());
        until(() -> !bob.calls.busy(), alice, bob);
        assertEquals("Call ended", bob.calls.status());
        // The service ended it: calling again rings anew instead of joining the old call.
        alice.calls.start(room);
        until(() -> bob.calls.ringing(), alice, bob);
    }

    /** Declining a DM call ends it for the caller too. */
    @Test void aDeclinedCallEndsForTheCaller() throws IOException {
        SendenInbox alice = signedIn(register()), bob = signedIn(register());
        SendenInbox.Target room = dm(alice, bob.self);
        live(alice, bob);
        alice.calls.start(room);
        until(() -> bob.calls.ringing(), alice, bob);
        bob.calls.decline();
        assertEquals("Call declined", bob.calls.status());
        until(() -> !alice.calls.busy(), alice, bob);
        assertFalse(bob.calls.ringing());
    }

    /** A voice channel call shows its member in the channel until the call ends. */
    @Test void aVoiceChannelCallShowsWhoIsInTheChannel() throws IOException {
        SendenInbox alice = signedIn(register());
        AtomicReference<Map<?, ?>> server = new AtomicReference<>();
        alice.createServer("Home", server::set, () -> {});
        until(() -> server.get() != null && alice.calls != null, alice);
        alice.openServer(SendenInbox.string(server.get(), "id"));
        until(() -> alice.channels.stream().anyMatch(room -> room.voice), alice);
        SendenInbox.Target lounge = alice.channels.stream().filter(room -> room.voice).findFirst().get();

        alice.calls.start(lounge);
        until(() -> alice.calls.status().startsWith("In call") && alice.voice.occupants(lounge.id).size() == 1, alice);
        assertEquals(alice.self, SendenInbox.string(alice.voice.occupants(lounge.id).iterator().next(), "id"));
        alice.calls.hangup();
        until(() -> alice.voice.occupants(lounge.id).isEmpty(), alice);
    }

    /** The pin table's hash is checked for every source: wrong bytes are never installed. */
    @Test void onlyBytesMatchingThePinAreInstalled() throws IOException {
        VoiceHelper.Pin pin = new VoiceHelper.Pin(pinRow());
        byte[] good = Files.readAllBytes(builtHelper());
        byte[] tampered = good.clone();
        tampered[tampered.length / 2] ^= 1;
        Path cache = dir.resolve("voice");

        SendenCalls.CallFailure refused = assertThrows(SendenCalls.CallFailure.class,
                () -> VoiceHelper.install(cache, pin, (uri, max) -> tampered));
        assertEquals("Voice helper verification failed", refused.getMessage());
        try (var files = Files.list(cache)) { assertTrue(files.noneMatch(f -> f.toString().endsWith(".jar"))); }

        // The mirror comes first; when it serves wrong bytes, the pinned address is tried next.
        List<URI> asked = new ArrayList<>();
        Path installed = VoiceHelper.install(cache, pin, (uri, max) -> { asked.add(uri); return asked.size() == 1 ? tampered : good; });
        assertEquals(2, asked.size());
        assertEquals(pin.url, asked.get(1));
        assertArrayEquals(good, Files.readAllBytes(installed));
    }
}
