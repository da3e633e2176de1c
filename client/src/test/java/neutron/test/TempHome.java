package neutron.test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Test helper: for each test, user.home points at a fresh empty folder (so the client's preferences
 * and log stay out of the real home) and the named system properties are cleared; all are put back
 * and the folder deleted afterwards. Use {@code @RegisterExtension final TempHome home = new TempHome(...)}.
 */
public final class TempHome implements BeforeEachCallback, AfterEachCallback {
    private final String[] cleared;
    private final Map<String, String> saved = new HashMap<>();
    private Path dir;

    public TempHome(String... cleared) {
        this.cleared = cleared;
    }

    @Override
    public void beforeEach(ExtensionContext context) throws IOException {
        dir = Files.createTempDirectory("neutron-home-");
        save("user.home");
        System.setProperty("user.home", dir.toString());
        for (String key : cleared) {
            save(key);
            System.clearProperty(key);
        }
    }

    @Override
    public void afterEach(ExtensionContext context) throws IOException {
        saved.forEach((key, value) -> {
            if (value == null) System.clearProperty(key); else System.setProperty(key, value);
        });
        saved.clear();
        // A worker the test left running may still write here; what cannot go stays in the temp folder.
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
    }

    private void save(String key) {
        saved.put(key, System.getProperty(key));
    }
}
