/*
 * Tests OfficialPackages, which reads module names from the manifests of jars in a folder, and
 * PackageFolder, which turns JSON files in a folder into install and remove calls.
 * OfficialPackages takes a clock the test drives by hand, moving it in 2 s steps to get past its
 * one-second rescan limit. The second test calls rescan and applyChanges itself. The third leaves
 * the rescan to PackageFolder's own watcher after start.
 */
package neutron.core.packages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import neutron.test.TempHome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** Official package inventory and the HUD package folder. */
class PackagesTest {
    @RegisterExtension final TempHome home = new TempHome();
    @TempDir Path dir;

    /**
     * Writes a jar that holds only a manifest. Without MANIFEST_VERSION the main attributes are
     * not written, and with modules null the jar has no modules attribute at all.
     */
    private static void jar(Path file, String modules) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (modules != null) manifest.getMainAttributes().putValue(OfficialPackages.MODULES_ATTRIBUTE, modules);
        try (OutputStream out = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(out, manifest)) {
            jar.flush();
        }
    }

    @Test
    void officialPackagesNameTheirModulesAndAreRescannedWhenTheFolderChanges() throws Exception {
        Path folder = dir.resolve("official");
        AtomicLong now = new AtomicLong();
        // now::get is the clock; the 2_000_000_000 steps below suggest nanoseconds. It starts at
        // 0.
        OfficialPackages packages = new OfficialPackages(folder, now::get);
        // Null stands for no filter: every module counts as installed.
        assertNull(packages.installed(), "no folder: every module counts as installed");

        Files.createDirectories(folder);
        jar(folder.resolve("hud.jar"), "Ping, Clock");
        // A jar without the attribute is named after its file minus ".jar". A file that is not a
        // zip adds no name.
        jar(folder.resolve("Armor Status.jar"), null);
        Files.writeString(folder.resolve("broken.jar"), "not a zip");
        // The clock hasn't moved, so the earlier null is returned without looking at the new
        // files.
        assertNull(packages.installed(), "not rescanned within a second");
        now.addAndGet(2_000_000_000L);
        Set<String> installed = packages.installed();
        assertEquals(Set.of("Ping", "Clock", "Armor Status"), installed);
        now.addAndGet(2_000_000_000L);
        // The same Set instance comes back because the folder's modified time hasn't changed.
        assertSame(installed, packages.installed(), "an unchanged folder is not read again");

        Files.delete(folder.resolve("hud.jar"));
        // Pushing the folder's modified time 10 s ahead makes it differ from the time recorded at
        // the last scan, so the next call reads the folder again.
        Files.setLastModifiedTime(folder, FileTime.fromMillis(System.currentTimeMillis() + 10_000));
        now.addAndGet(2_000_000_000L);
        assertEquals(Set.of("Armor Status"), packages.installed());
    }

    @Test
    void folderChangesBecomeInstallsAndRemovals() throws Exception {
        Path folder = dir.resolve("packages");
        Files.createDirectories(folder);
        // Without a name, the id comes from the file name, here "clock". "#FF0000" becomes
        // 0xFFFF0000, with full alpha added, and prints as ffff0000.
        Files.writeString(folder.resolve("clock.json"), "{\"lines\": [\"Time {time}\"], \"color\": \"#FF0000\"}");
        // Broken JSON and an empty name both yield no install and no error.
        Files.writeString(folder.resolve("broken.json"), "{\"name\": ");
        Files.writeString(folder.resolve("nameless.json"), "{\"name\": \"\"}");
        PackageFolder packages = new PackageFolder(folder);
        List<String> calls = new ArrayList<>();
        packages.rescan();
        packages.applyChanges(spec -> calls.add("install " + spec.id + " " + Integer.toHexString(spec.color)),
                id -> calls.add("remove " + id));
        assertEquals(List.of("install clock ffff0000"), calls);

        calls.clear();
        packages.rescan();
        // A rescan of unchanged files reports nothing.
        packages.applyChanges(spec -> calls.add("install " + spec.id), id -> calls.add("remove " + id));
        assertEquals(List.of(), calls, "nothing changed");

        // The file now gives the name "Clock 2", which becomes the id. So the old id is removed,
        // and then the new one is installed with its text as a single line.
        Files.writeString(folder.resolve("clock.json"), "{\"name\": \"Clock 2\", \"text\": \"{time}\"}");
        packages.rescan();
        packages.applyChanges(spec -> calls.add("install " + spec.id + " " + spec.lines), id -> calls.add("remove " + id));
        assertEquals(List.of("remove clock", "install Clock 2 [{time}]"), calls);
    }

    @Test
    void theWatcherPicksUpAPackageAddedWhileRunning() throws Exception {
        Path folder = dir.resolve("watched");
        PackageFolder packages = new PackageFolder(folder);
        // The folder is never created here; the files written below need PackageFolder to create
        // it.
        packages.start();
        try {
            Files.writeString(folder.resolve("fps.json"), "{\"name\": \"FPS Text\", \"text\": \"{fps} fps\"}");
            List<String> installed = new ArrayList<>();
            long deadline = System.nanoTime() + 10_000_000_000L;
            // Polls every 50 ms for up to 10 s. There is no rescan call here, so the watcher
            // thread must have picked up the file.
            while (installed.isEmpty() && System.nanoTime() < deadline) {
                Thread.sleep(50);
                packages.applyChanges(spec -> installed.add(spec.id), id -> { });
            }
            assertEquals(List.of("FPS Text"), installed);
        } finally {
            // close stops the watcher even when the assert fails.
            packages.close();
        }
    }
}
