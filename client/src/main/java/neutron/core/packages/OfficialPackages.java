/*
 * The official module packages installed in the preferences folder's modules/official: the jars
 * the boot loader adds to the core's class path. Each jar names the modules it makes available in
 * the Neutron-Modules attribute of its manifest (comma-separated); a jar without it stands for the
 * module named like the jar ("Armor Status.jar" installs Armor Status). Without the folder there is
 * no package inventory at all and installed() returns null, which the module manager reads as
 * "every module is installed". installed() is called every tick, so the folder is scanned again
 * only when its modification time changed, and at most once a second.
 */
package neutron.core.packages;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.LongSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.module.config.ConfigPaths;

/** The set of module names the installed official packages provide. */
public final class OfficialPackages {
    public static final String MODULES_ATTRIBUTE = "Neutron-Modules";
    private static final long RESCAN_NANOS = 1_000_000_000L;

    private final Path directory;
    private final LongSupplier clock;
    private long lastCheck;
    private boolean checked;
    private FileTime stamp;
    private Set<String> installed;
    private boolean closed;

    public OfficialPackages() {
        this(ConfigPaths.defaultRoot().resolve("modules").resolve("official"), System::nanoTime);
    }

    OfficialPackages(Path directory, LongSupplier clock) {
        this.directory = directory;
        this.clock = clock;
    }

    /**
     * The installed module names (read-only), or null when there is no official package folder.
     * After close the last result is kept.
     */
    public synchronized Set<String> installed() {
        long now = clock.getAsLong();
        if (closed || checked && now - lastCheck < RESCAN_NANOS) return installed;
        checked = true;
        lastCheck = now;
        try {
            if (!Files.isDirectory(directory)) {
                stamp = null;
                installed = null;
                return null;
            }
            FileTime modified = Files.getLastModifiedTime(directory);
            if (installed != null && modified.equals(stamp)) return installed;
            stamp = modified;
            installed = scan();
        } catch (IOException failure) {
            // An unreadable folder keeps the previous inventory rather than hiding every module.
            ConfigDiagnostics.failure("read the official packages in", directory, failure);
        }
        return installed;
    }

    /** Stops rescanning; installed() keeps answering with the last inventory. */
    public synchronized void close() {
        closed = true;
    }

    private Set<String> scan() throws IOException {
        Set<String> names = new LinkedHashSet<>();
        Set<Path> jars = new TreeSet<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.jar")) {
            for (Path file : files) if (Files.isRegularFile(file)) jars.add(file);
        }
        for (Path jar : jars) names.addAll(modulesOf(jar));
        return Collections.unmodifiableSet(names);
    }

    /** The modules one jar provides; a jar that cannot be opened provides none. */
    static Set<String> modulesOf(Path jar) {
        Set<String> names = new LinkedHashSet<>();
        String declared = null;
        try (JarFile file = new JarFile(jar.toFile())) {
            Manifest manifest = file.getManifest();
            if (manifest != null) declared = manifest.getMainAttributes().getValue(new Attributes.Name(MODULES_ATTRIBUTE));
        } catch (IOException broken) {
            ConfigDiagnostics.failure("open the package", jar, broken);
            return names;
        }
        if (declared == null) {
            String file = jar.getFileName().toString();
            names.add(file.substring(0, file.length() - ".jar".length()).trim());
        } else {
            for (String name : declared.split(",")) if (!name.trim().isEmpty()) names.add(name.trim());
        }
        return names;
    }
}
