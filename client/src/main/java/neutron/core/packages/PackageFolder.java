/*
 * Watches the HUD package folder (<preferences>/packages, one *.json file per package) and hands
 * the changes to the game thread. A background thread rescans the folder whenever it changes and
 * publishes the complete set of valid packages; applyChanges, called every tick, compares that
 * set with the one it applied last and installs new or edited packages and removes vanished ones.
 * A file that is not a valid package is skipped and reported once per content. When two files
 * give the same name, the first file in name order wins.
 */
package neutron.core.packages;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.module.config.ConfigPaths;
import neutron.core.module.config.DocumentFiles;
import neutron.core.module.config.Json;

/** Folder watcher that turns package files into install and remove calls. */
public final class PackageFolder {
    /** Quiet time after a change before rescanning, so a file being written is read once, complete. */
    private static final long SETTLE_MILLIS = 150;

    private final Path directory;
    /** Latest scan, id to package in folder order; written by the watcher, read by applyChanges. */
    private volatile Map<String, HudPackage> latest = Collections.emptyMap();
    /** What applyChanges installed; only touched on the caller's thread. */
    private final Map<String, HudPackage> applied = new LinkedHashMap<>();
    private final Set<String> reported = Collections.synchronizedSet(new HashSet<>());
    private Thread watcher;
    private WatchService watch;

    public PackageFolder() {
        this(ConfigPaths.defaultRoot().resolve("packages"));
    }

    PackageFolder(Path directory) {
        this.directory = directory;
    }

    /** Scans once and starts watching; the folder is created if missing. Calling it twice does nothing. */
    public synchronized void start() {
        if (watcher != null) return;
        rescan();
        try {
            DocumentFiles.ensureDirectory(directory);
            watch = directory.getFileSystem().newWatchService();
            directory.register(watch, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException failure) {
            // Without a watcher the packages found now still install; later edits need a restart.
            ConfigDiagnostics.failure("watch the package folder", directory, failure);
            return;
        }
        WatchService service = watch;
        watcher = new Thread(() -> watch(service), "Neutron package folder");
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Brings the installed packages in line with the folder: install runs for each new or edited
     * package, remove with the name of each package that is gone.
     */
    public void applyChanges(Consumer<HudPackage> install, Consumer<String> remove) {
        Map<String, HudPackage> current = latest;
        for (String id : new ArrayList<>(applied.keySet())) {
            if (!current.containsKey(id)) {
                applied.remove(id);
                remove.accept(id);
            }
        }
        for (HudPackage spec : current.values()) {
            if (!spec.equals(applied.get(spec.id))) {
                applied.put(spec.id, spec);
                install.accept(spec);
            }
        }
    }

    /** Stops watching. Packages already applied stay installed. */
    public synchronized void close() {
        if (watch != null) {
            try {
                watch.close();
            } catch (IOException ignored) {
                // The watcher thread ends either way.
            }
            watch = null;
        }
        if (watcher != null) {
            watcher.interrupt();
            watcher = null;
        }
    }

    private void watch(WatchService service) {
        try {
            while (true) {
                WatchKey key = service.take();
                // Let a burst of events (a save writes and renames) settle, then scan once.
                Thread.sleep(SETTLE_MILLIS);
                key.pollEvents();
                boolean valid = key.reset();
                rescan();
                // An invalid key means the folder itself is gone; the scan above published that.
                if (!valid) return;
            }
        } catch (InterruptedException | ClosedWatchServiceException stopped) {
            // close() ends the thread.
        }
    }

    /** Reads every package file and publishes the result. */
    void rescan() {
        Map<String, HudPackage> found = new LinkedHashMap<>();
        Set<Path> files = new TreeSet<>();
        if (Files.isDirectory(directory)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.json")) {
                for (Path file : stream) if (Files.isRegularFile(file)) files.add(file);
            } catch (IOException failure) {
                ConfigDiagnostics.failure("list the package folder", directory, failure);
                return;
            }
        }
        for (Path file : files) {
            String name = file.getFileName().toString();
            String text = null;
            try {
                text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                HudPackage spec = HudPackage.parse(Json.parse(text), name.substring(0, name.length() - 5));
                found.putIfAbsent(spec.id, spec);
            } catch (IOException | Json.ParseException | IllegalArgumentException invalid) {
                if (reported.add(name + "\n" + text)) {
                    ConfigDiagnostics.log("Skipped the HUD package " + file + ": " + invalid.getMessage());
                }
            }
        }
        latest = Collections.unmodifiableMap(found);
    }
}
