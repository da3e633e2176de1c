package neutron.boot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.test.GameProcess;

/**
 * The game started with -javaagent:neutron-agent.jar: the agent waits for the client class and
 * starts core, which installs its hooks; detaching and attaching again through the injector works
 * in the same game.
 */
class AgentStartIT {
    static final Duration START = Duration.ofSeconds(90);
    static final Duration STEP = Duration.ofSeconds(45);

    @TempDir
    static Path home;
    @TempDir
    static Path dir;
    static GameProcess game;

    @BeforeAll
    static void startGame() throws IOException {
        copyJars(dir);
        game = GameProcess.start(true, "", home);
    }

    @AfterAll
    static void closeGame() throws InterruptedException {
        if (game != null) game.close();
    }

    @Test
    void agentStartsCoreAndInstallsHooks() throws Exception {
        game.await("[Neutron] [boot] core started", START);
        String line = game.await("[Neutron] hooks installed: ", STEP);
        List<String> hooks = Arrays.asList(line.substring(line.indexOf(": ") + 2).split(", "));
        assertTrue(hooks.containsAll(List.of("TICK", "KEYBOARD", "HUD")), line);
    }

    @Test
    void detachesAndAttachesAgain() throws Exception {
        game.await("[Neutron] [boot] core started", START);
        int mark = game.output().length();
        game.send("inject cmd=detach;dir=" + dir);
        mark = awaitAfter(game, mark, "[Neutron] [boot] core unloaded", STEP);
        game.send("inject dir=" + dir);
        mark = awaitAfter(game, mark, "[Neutron] hooks installed: ", STEP);
        awaitAfter(game, mark, "[Neutron] [boot] core started", STEP);
    }

    /**
     * Waits for a line containing the fragment in the output after mark (a length of
     * game.output()) and returns the length of the output up to the end of that line.
     */
    static int awaitAfter(GameProcess game, int mark, String fragment, Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            String output = game.output();
            int at = output.indexOf(fragment, mark);
            if (at >= 0) {
                int end = output.indexOf('\n', at);
                return end < 0 ? output.length() : end;
            }
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting for \"" + fragment + "\"; output after the command:\n"
                        + output.substring(Math.min(mark, output.length())));
            }
            Thread.sleep(50);
        }
    }

    /**
     * Copies the packaged jars into dir, the folder inject's dir= names: core.jar and
     * neutron-bridge.jar for Boot, neutron-agent.jar for the injector, which loads Boot from it.
     */
    static void copyJars(Path dir) throws IOException {
        Path target = Paths.get("").toAbsolutePath();
        while (!Files.isDirectory(target.resolve("stubs/game"))) target = target.getParent();
        target = target.resolve("client").resolve("target");
        for (String jar : new String[] {"core.jar", "neutron-bridge.jar", "neutron-agent.jar"}) {
            Files.copy(target.resolve(jar), dir.resolve(jar), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
