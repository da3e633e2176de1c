/*
 * Checks BuildLimitSetting, which gets the current server and its storage folder from suppliers.
 * Without a server it reads and writes the config value; with one it keeps a per-server limit in
 * the folder.
 */
package neutron.core.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The build limit follows the connected server and falls back to the config value. */
class BuildLimitSettingTest {
    @TempDir Path dir;

    @Test
    void eachServerKeepsItsOwnLimit() {
        AtomicReference<String> server = new AtomicReference<>();
        BuildLimitSetting limit = new BuildLimitSetting(server::get, () -> dir);
        assertEquals(256.0, limit.get());
        limit.set(200.0);
        assertEquals(200.0, limit.toJson(), "outside a server the config value changes");

        // The mixed case and trailing space still match the reloaded setting's play.example.net
        // below.
        server.set("Play.Example.net ");
        assertEquals(200.0, limit.get(), "no stored limit for this server yet");
        // A fraction of 0.5 gives 160, half the 320 ceiling seen at the end.
        limit.setFraction(0.5f);
        assertEquals(160.0, limit.get());
        assertEquals(200.0, limit.toJson(), "the server's limit is not the config value");

        server.set("other.example.net");
        assertEquals(200.0, limit.get());
        BuildLimitSetting reloaded = new BuildLimitSetting(() -> "play.example.net", () -> dir);
        assertEquals(160.0, reloaded.get(), "kept in the folder across sessions");
        server.set(null);
        // With no server, 999 is clamped to 320.
        limit.set(999.0);
        assertEquals(320.0, limit.get());
    }
}
