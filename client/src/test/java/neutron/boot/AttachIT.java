package neutron.boot;

import static neutron.boot.AgentStartIT.STEP;
import static neutron.boot.AgentStartIT.awaitAfter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.test.GameProcess;

/**
 * A game started without the agent, reached through the stand-in's injector (Boot.run and
 * Boot.runOwned inside the game). Every test starts from a game with nothing loaded.
 */
class AttachIT {
    @TempDir
    static Path home;
    @TempDir
    static Path dir;
    static GameProcess game;
    static int mark;

    @BeforeAll
    static void startGame() throws Exception {
        AgentStartIT.copyJars(dir);
        game = GameProcess.start(false, null, home);
        game.await("game ready", AgentStartIT.START);
    }

    @AfterAll
    static void closeGame() throws InterruptedException {
        if (game != null) game.close();
    }

    /** Detaches whatever a test left; "uninject ignored" when nothing was loaded. */
    @BeforeEach
    void nothingLoaded() throws Exception {
        mark = game.output().length();
        game.send("inject cmd=detach;dir=" + dir);
        mark = awaitEither("[Neutron] [boot] core unloaded", "[Neutron] [boot] uninject ignored");
    }

    @Test
    void attachesToRunningGame() throws Exception {
        send("inject dir=" + dir);
        expect("[Neutron] hooks installed: ");
        expect("[Neutron] [boot] core started");
    }

    @Test
    void ownedSessionsReportTheirStatus() throws Exception {
        send("inject-owned cmd=detach-owned;owner=a;stage=" + dir);
        expect("runOwned status 4183");
        send("inject-owned cmd=attach-owned;owner=a;stage=" + dir);
        expect("[Neutron] [boot] core started");
        expect("runOwned status 0");
        send("inject-owned cmd=attach-owned;owner=b;stage=" + dir);
        expect("runOwned status 4182");
        send("inject-owned cmd=detach-owned;owner=b;stage=" + dir);
        expect("runOwned status 4182");
        // Core's resources are released on the client thread, so the owner's detach is deferred
        // and finishes by itself.
        send("inject-owned cmd=detach-owned;owner=a;stage=" + dir);
        expect("runOwned status 4186");
        expect("[Neutron] [boot] core unloaded");
    }

    /**
     * A core.jar without its relocated ASM fails inside Core.start: the session is rolled back
     * and the next attach with the whole core.jar starts. The broken jar takes the place of
     * core.jar in dir, because the injector keeps one Boot per folder.
     */
    @Test
    void failedStartRollsBack(@TempDir Path saved) throws Exception {
        Path core = dir.resolve("core.jar");
        Files.copy(core, saved.resolve("core.jar"));
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(saved.resolve("core.jar")));
                ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(core))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().startsWith("neutron/shaded/")) continue;
                out.putNextEntry(new ZipEntry(entry.getName()));
                in.transferTo(out);
            }
        }
        try {
            send("inject dir=" + dir);
            expect("[Neutron] [boot] core unloaded");
            expect("[Neutron] [boot] boot failed");
        } finally {
            Files.copy(saved.resolve("core.jar"), core, StandardCopyOption.REPLACE_EXISTING);
        }
        send("inject dir=" + dir);
        expect("[Neutron] [boot] core started");
    }

    private static void send(String command) throws IOException {
        game.send(command);
    }

    private static void expect(String fragment) throws InterruptedException {
        mark = awaitAfter(game, mark, fragment, STEP);
    }

    private static int awaitEither(String first, String second) throws InterruptedException {
        long deadline = System.nanoTime() + STEP.toNanos();
        while (true) {
            String output = game.output();
            for (String fragment : new String[] {first, second}) {
                if (output.indexOf(fragment, mark) >= 0) return awaitAfter(game, mark, fragment, STEP);
            }
            if (System.nanoTime() > deadline) throw new AssertionError("No detach outcome:\n" + output.substring(mark));
            Thread.sleep(50);
        }
    }
}
