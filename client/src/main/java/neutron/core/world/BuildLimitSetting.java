/*
 * The Height Limit module's Build Limit, remembered per server. While connected to a server the
 * value shown and edited is that server's limit, kept in limits.json in the module's folder
 * (server address to limit); elsewhere, or for a server with no stored limit, it is the value
 * saved in the config, which defaults to the vanilla world height of 256. The server and folder
 * are looked up on every read, so the value follows reconnects; either lookup may return null.
 */
package neutron.core.world;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.module.config.ConfigDocument;
import neutron.core.module.config.DocumentFiles;
import neutron.core.module.config.Json;
import neutron.core.module.settings.NumberSetting;

/** A build-limit number setting stored per server address. */
public final class BuildLimitSetting extends NumberSetting {
    static final String FILE = "limits.json";

    private final Supplier<String> server;
    private final Supplier<Path> directory;
    /** The file and server the cache below belongs to. */
    private Path loadedFile;
    private Map<String, Object> limits = new LinkedHashMap<>();

    public BuildLimitSetting(Supplier<String> server, Supplier<Path> directory) {
        super("Build Limit", 0, 320, 1, 256);
        this.server = server;
        this.directory = directory;
    }

    /** The current server's stored limit, else the config value. */
    @Override
    public Double get() {
        String key = serverKey();
        Path file = file();
        if (key != null && file != null) {
            Object stored = load(file).get(key);
            if (stored instanceof Number) return normalize(((Number) stored).doubleValue());
        }
        return super.get();
    }

    /**
     * While connected (and with a folder), stores the limit for the current server only;
     * otherwise changes the config value.
     */
    @Override
    public void set(Double value) {
        String key = serverKey();
        Path file = file();
        if (key == null || file == null || value == null) {
            super.set(value);
            return;
        }
        Double limit = normalize(value);
        if (limit == null) return;
        Map<String, Object> next = new LinkedHashMap<>(load(file));
        next.put(key, limit);
        try {
            DocumentFiles.writeAtomically(file, (Json.toJson(next) + "\n").getBytes(StandardCharsets.UTF_8));
            limits = next;
        } catch (IOException failure) {
            ConfigDiagnostics.failure("save the build limit to", file, failure);
        }
    }

    /** The server address, trimmed and lower-cased; null outside a server. */
    private String serverKey() {
        String address = server.get();
        if (address == null || address.trim().isEmpty()) return null;
        return address.trim().toLowerCase(Locale.ROOT);
    }

    private Path file() {
        Path folder = directory.get();
        return folder == null ? null : folder.resolve(FILE);
    }

    /** The stored limits, read once per file; an unreadable file counts as empty. */
    private Map<String, Object> load(Path file) {
        if (!file.equals(loadedFile)) {
            loadedFile = file;
            try {
                limits = ConfigDocument.loadPreferences(file);
            } catch (IOException unreadable) {
                limits = new LinkedHashMap<>();
            }
        }
        return limits;
    }
}
