/*
 * Reports config and module failures: each line goes to standard error and is appended to
 * neutron.log in the preferences folder, next to the boot and UI lines. Module errors repeat
 * every tick or frame while a module is broken, so recordError writes each distinct message only
 * once and counts the repeats.
 */
package neutron.core.module.config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** Diagnostic log for saving, loading and module errors. */
public final class ConfigDiagnostics {
    /** Distinct recorded errors kept for counting; older ones are forgotten beyond this. */
    private static final int MAX_DISTINCT = 256;
    private static final Map<String, Integer> recorded = new LinkedHashMap<String, Integer>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            return size() > MAX_DISTINCT;
        }
    };

    private ConfigDiagnostics() {}

    /** Writes one line. */
    public static void log(String message) {
        String line = "[Neutron] [config] " + message;
        System.err.println(line);
        try {
            Path dir = ConfigPaths.defaultRoot();
            DocumentFiles.ensureDirectory(dir);
            Files.write(dir.resolve("neutron.log"),
                    (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line + "\n")
                            .getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable ignored) {
            // Logging never interrupts the caller.
        }
    }

    /** Logs a failed file action, for example failure("save", file, e) gives "Could not save file: ...". */
    public static void failure(String action, Path file, Throwable error) {
        log("Could not " + action + " " + file + ": " + describe(error));
    }

    /**
     * Logs a module error the first time its context and error text occur; later repeats only
     * count. Returns how often this error has now been seen.
     */
    public static int recordError(String context, Throwable error) {
        String key = context + ": " + describe(error);
        int count;
        synchronized (recorded) {
            count = recorded.merge(key, 1, Integer::sum);
        }
        if (count == 1) log(key);
        return count;
    }

    private static String describe(Throwable error) {
        StringBuilder text = new StringBuilder(String.valueOf(error));
        for (Throwable suppressed : error.getSuppressed()) text.append(" (also ").append(suppressed).append(')');
        return text.toString();
    }
}
