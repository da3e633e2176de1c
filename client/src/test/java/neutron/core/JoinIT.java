package neutron.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.module.config.Json;
import neutron.test.GameProcess;

/**
 * The whole runtime joined, from the README's start command on the game stand-in: core starts with
 * its modules registered, Right Shift opens the menu, each catalogued module is either registered
 * (and so has its card) or rejected with the reason the log gives, detach leaves the game running,
 * and the config written in one start is read back in the next.
 */
class JoinIT {
    static final Duration START = Duration.ofSeconds(90);
    static final Duration STEP = Duration.ofSeconds(45);

    @TempDir
    Path home;
    @TempDir
    Path jars;

    @Test
    void startOpensTheMenuWithTheRegisteredModulesAndKeepsTheConfig() throws Exception {
        copyJars(jars);
        Path config = home.resolve(".config/neutron/config.json");
        try (GameProcess game = GameProcess.start(true, "", home)) {
            game.await("[Neutron] [boot] core started", START);
            String line = game.await("[Neutron] modules registered: ", STEP);
            Set<String> registered = new HashSet<>(Arrays.asList(
                    line.substring(line.indexOf(": ") + 2).split(", ")));
            assertTrue(registered.containsAll(List.of("HUD", "FPS", "Chat", "Senden")), line);

            game.send("key 54");
            game.await("[Neutron] [ui] clickgui first frame", STEP);
            int mark = game.output().length();
            game.send("state");
            assertTrue(lineAfter(game, mark, "ok state").contains("screen=neutron.core.hook.ClickGuiScreen"));

            // Every registered module has its card; every other module of the catalog has a
            // placeholder card with the reason the manifest gives.
            String cards = game.await("[Neutron] menu cards: ", STEP);
            assertTrue(new HashSet<>(Arrays.asList(cards.substring(cards.indexOf(": ") + 2).split(", ")))
                    .containsAll(registered), cards);
            Map<String, String> unavailable = unavailable(game.await("[Neutron] menu unavailable: ", STEP));
            List<Map<String, Object>> modules = manifest(home, "runtime-modules.json");
            Set<String> available = modules.stream().filter(entry -> Boolean.TRUE.equals(entry.get("available")))
                    .map(entry -> (String) entry.get("name")).collect(Collectors.toSet());
            assertEquals(registered, available);
            for (Map<String, Object> entry : modules) {
                if (Boolean.TRUE.equals(entry.get("available"))) continue;
                String reason = (String) entry.get("reason");
                String card = unavailable.get(entry.get("name"));
                assertNotNull(card, entry.toString());
                assertTrue(reason.startsWith("Module did not register") ? card.startsWith("Module did not register")
                        : card.equals(reason), entry + " / " + card);
            }

            mark = game.output().length();
            game.send("key 1");
            lineAfter(game, mark, "[Neutron] [config] Flushed settings to " + config);
            // Session-only modules (Held Item Debug) are not saved.
            Set<String> saved = savedModules(config).keySet();
            assertTrue(saved.contains("FPS") && registered.containsAll(saved), saved + " / " + registered);

            mark = game.output().length();
            game.send("inject cmd=detach;dir=" + jars);
            lineAfter(game, mark, "[Neutron] [boot] core unloaded");
            mark = game.output().length();
            game.send("state");
            assertTrue(lineAfter(game, mark, "ok state").contains("screen=none"));
            assertFalse(manifest(home, "final-modules.json").isEmpty());
        }

        // A setting made between two starts is what the next start reads back.
        @SuppressWarnings("unchecked")
        Map<String, Object> document = (Map<String, Object>) Json.parse(Files.readString(config));
        @SuppressWarnings("unchecked")
        Map<String, Object> fps = (Map<String, Object>) ((Map<String, Object>) document.get("modules")).get("FPS");
        assertEquals(false, fps.get("enabled"));
        fps.put("enabled", true);
        Files.writeString(config, Json.toJson(document), StandardCharsets.UTF_8);
        try (GameProcess game = GameProcess.start(true, "", home)) {
            game.await("[Neutron] [boot] core started", START);
            Map<String, Object> entry = manifest(home, "runtime-modules.json").stream()
                    .filter(module -> "FPS".equals(module.get("name"))).findFirst().orElseThrow();
            assertEquals(true, entry.get("enabled"), entry.toString());
        }
    }

    /**
     * Detach flushes the config on the client thread; while it cannot be written the detach
     * fails, the game runs on without the client, and the next detach finishes the release.
     */
    @Test
    void aDetachThatCannotFlushTheConfigIsFinishedByTheNextOne() throws Exception {
        copyJars(jars);
        Path folder = home.resolve(".config/neutron");
        Path away = home.resolve(".config/neutron.away");
        try (GameProcess game = GameProcess.start(true, "", home)) {
            game.await("[Neutron] [boot] core started", START);
            Files.move(folder, away);
            Files.createFile(folder);

            int mark = game.output().length();
            game.send("inject cmd=detach;dir=" + jars);
            assertTrue(lineAfter(game, mark, "[Neutron] [boot] Deferred detach failed: ")
                    .contains("Preferences could not be flushed. Retry detach."));
            mark = game.output().length();
            game.send("state");
            assertTrue(lineAfter(game, mark, "ok state").contains("screen=none"));
            // While the release is pending, an attach is refused.
            mark = game.output().length();
            game.send("inject dir=" + jars);
            lineAfter(game, mark, "Core cleanup pending; retry detach before attaching");

            Files.delete(folder);
            Files.move(away, folder);
            mark = game.output().length();
            game.send("inject cmd=detach;dir=" + jars);
            lineAfter(game, mark, "[Neutron] [config] Flushed settings to " + folder.resolve("config.json"));
            lineAfter(game, mark, "[Neutron] [boot] core unloaded");
        }
    }

    /** "Name (reason); Name (reason)" of the log line, by name. */
    static Map<String, String> unavailable(String line) {
        Map<String, String> cards = new HashMap<>();
        for (String card : line.substring(line.indexOf(": ") + 2).split("; ")) {
            int open = card.indexOf(" (");
            cards.put(card.substring(0, open), card.substring(open + 2, card.length() - 1));
        }
        return cards;
    }

    /** The "modules" section of the config file. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> savedModules(Path config) throws IOException, Json.ParseException {
        return (Map<String, Object>) ((Map<String, Object>) Json.parse(Files.readString(config))).get("modules");
    }

    /** The entries of the newest manifest file of that name under the config's runtime folder. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> manifest(Path home, String name) throws IOException, Json.ParseException {
        Path newest;
        try (Stream<Path> files = Files.walk(home.resolve(".config/neutron/runtime"))) {
            newest = files.filter(file -> file.getFileName().toString().equals(name))
                    .max((a, b) -> Long.compare(a.toFile().lastModified(), b.toFile().lastModified()))
                    .orElseThrow(() -> new AssertionError("No " + name + " under " + home));
        }
        Map<String, Object> manifest = (Map<String, Object>) Json.parse(Files.readString(newest));
        return (List<Map<String, Object>>) manifest.get("modules");
    }

    /** The first output line after mark that contains the fragment. */
    static String lineAfter(GameProcess game, int mark, String fragment) throws InterruptedException {
        long deadline = System.nanoTime() + STEP.toNanos();
        while (true) {
            String output = game.output();
            int at = output.indexOf(fragment, mark);
            if (at >= 0) {
                int end = output.indexOf('\n', at);
                return output.substring(output.lastIndexOf('\n', at) + 1, end < 0 ? output.length() : end);
            }
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting for \"" + fragment + "\"; output after the command:\n"
                        + output.substring(Math.min(mark, output.length())));
            }
            Thread.sleep(50);
        }
    }

    /** core.jar, neutron-bridge.jar and neutron-agent.jar, for the injector's detach. */
    static void copyJars(Path dir) throws IOException {
        Path target = Paths.get("").toAbsolutePath();
        while (!Files.isDirectory(target.resolve("stubs/game"))) target = target.getParent();
        target = target.resolve("client").resolve("target");
        for (String jar : new String[] {"core.jar", "neutron-bridge.jar", "neutron-agent.jar"}) {
            Files.copy(target.resolve(jar), dir.resolve(jar), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
