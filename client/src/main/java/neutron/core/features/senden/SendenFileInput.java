/*
 * Runs file selection, clipboard paste and save dialogs in a separate desktop helper JVM and hands
 * the chosen paths back to the caller. Each request starts one worker thread, which launches the
 * helper and reads its answer. The worker queues the result or error message in replies, and it is
 * delivered only when the owner calls tick, so callbacks run on the ticking thread. Clipboard
 * images are written as PNG files into a temporary directory owned by this object and stay there
 * until release or close. The monitor guards busy, active, directory, closed and pasted, which the
 * caller and worker threads share.
 */
package neutron.core.features.senden;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Stream;

final class SendenFileInput implements AutoCloseable {
    /**
     * Worker threads fill this queue and tick drains it. It is a concurrent queue, so both sides
     * use it without the monitor.
     */
    private final Queue<Runnable> replies = new ConcurrentLinkedQueue<>();
    /**
     * Clipboard images already returned to the caller and not yet released. Any image outside this
     * set is deleted when its read finishes.
     */
    private final Set<Path> pasted = new HashSet<>();
    /**
     * A single daemon thread, so deletions run off the caller's thread, in submission order, and
     * never keep the JVM alive.
     */
    private final ExecutorService cleanup = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Senden desktop file cleanup");
        thread.setDaemon(true);
        thread.setContextClassLoader(null);
        return thread;
    });
    private Path directory;
    private Process active;
    private boolean busy;
    private boolean closed;

    void request(boolean choose, Consumer<List<Path>> selected, Consumer<String> failed) {
        request(choose ? "choose" : "paste", selected, failed);
    }

    /**
     * Runs the helper in "save" mode with the suggested filename. Only the first returned path is
     * passed on, and an empty answer calls neither callback.
     */
    void save(String filename, Consumer<Path> selected, Consumer<String> failed) {
        request("save", filename, files -> { if (!files.isEmpty()) selected.accept(files.get(0)); },
                failed);
    }

    void chooseArchive(Consumer<Path> selected, Consumer<String> failed) {
        request("archive", files -> { if (!files.isEmpty()) selected.accept(files.get(0)); },
                failed);
    }

    void chooseImage(Consumer<List<Path>> selected, Consumer<String> failed) {
        request("image", selected, failed);
    }

    private void request(String mode, Consumer<List<Path>> selected, Consumer<String> failed) {
        request(mode, "", selected, failed);
    }

    private synchronized void request(
            String mode, String filename, Consumer<List<Path>> selected, Consumer<String> failed) {
        // A second request while one is running, or any request after close, is dropped without
        // calling either callback.
        if (closed || busy) return;
        busy = true;
        Thread worker = new Thread(() -> {
            try {
                List<Path> files = read(mode, filename);
                replies.add(() -> selected.accept(files));
            } catch (IOException | RuntimeException error) {
                // Both outcomes are queued rather than called here, so selected and failed run
                // only inside tick.
                replies.add(() -> failed.accept(error.getMessage()));
            } finally {
                // Resets under the monitor so a new request can start and close no longer targets
                // the finished process.
                synchronized (SendenFileInput.this) {
                    busy = false;
                    active = null;
                }
            }
        }, "Senden desktop input");
        worker.setDaemon(true);
        worker.start();
    }

    private List<Path> read(String mode, String filename) throws IOException {
        Process process;
        Path png;
        synchronized (this) {
            // Once closed, returns an empty list, so the selected callback is still queued but
            // receives no files.
            if (closed) return Collections.emptyList();
            // The desktop helper runs in its own JVM with AWT enabled, loaded from a temporary class directory
            if (directory == null) {
                directory = Files.createTempDirectory("senden-input-");
                Path helper = directory.resolve(
                        SendenDesktop.class.getName().replace('.', '/') + ".class");
                Files.createDirectories(helper.getParent());
                try (InputStream in = SendenDesktop.class.getResourceAsStream("SendenDesktop.class")) {
                    Files.copy(in, helper);
                }
            }
            // Each request gets a fresh random image path in the temp directory, which is passed
            // to the helper along with the mode and filename.
            png = directory.resolve("Clipboard-" + UUID.randomUUID() + ".png");
            ProcessBuilder command = new ProcessBuilder(
                    Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Xmx192m",
                    "-Djava.awt.headless=false",
                    "-cp", directory.toString(), SendenDesktop.class.getName(), mode, png.toString(),
                    filename);
            // Removes option variables that the launcher would otherwise apply to the child JVM.
            command.environment().keySet().removeAll(Arrays.asList(
                    "JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS", "JDK_JAVA_OPTIONS"));
            command.redirectError(ProcessBuilder.Redirect.INHERIT);
            // Stored in active under the monitor so close can kill the helper while the worker is
            // blocked reading its output.
            active = process = command.start();
        }
        List<Path> files = new ArrayList<>();
        // The helper writes a file count followed by one path per file
        try (DataInputStream input = new DataInputStream(process.getInputStream())) {
            int count;
            try {
                count = input.readInt();
            } catch (EOFException empty) {
                // Output that ends before the count counts as a failure. Exit status 3 gets the
                // size-limit message; any other status gets the generic one.
                throw new IOException(process.waitFor() == 3
                        ? "Clipboard image exceeds the size limit"
                        : "Desktop input unavailable");
            }
            // A negative count or more than 16 paths is rejected before any path is read.
            if (count < 0 || count > 16) throw new IOException("Invalid file selection");
            for (int i = 0; i < count; i++) files.add(Paths.get(input.readUTF()));
            synchronized (this) {
                // The image file is kept only if the helper actually returned it and the object is
                // still open.
                if (!closed && files.contains(png)) pasted.add(png);
            }
            return files;
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            throw new IOException("Desktop input interrupted");
        } finally {
            // The helper is destroyed whether reading succeeded or not, and an image file that was
            // not returned is deleted here.
            process.destroy();
            synchronized (this) {
                if (!pasted.contains(png)) Files.deleteIfExists(png);
            }
        }
    }

    /**
     * The owning thread must call this regularly; it is the only place where selection callbacks
     * run.
     */
    void tick() {
        Runnable r;
        while ((r = replies.poll()) != null) r.run();
    }

    synchronized void release(Path file) {
        // Only files still tracked in pasted are deleted, so releasing a file the user chose, or
        // releasing the same file twice, does nothing.
        if (pasted.remove(file)) cleanup.execute(() -> delete(file));
    }

    private static void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // A file that cannot be deleted now is scheduled for deletion at JVM exit.
            file.toFile().deleteOnExit();
        }
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        if (active != null) active.destroyForcibly();
        // Discards pending callbacks, so nothing is delivered after close.
        replies.clear();
        pasted.clear();
        if (directory != null) cleanup.execute(() -> {
            try (Stream<Path> paths = Files.walk(directory)) {
                // Reverse path order visits children before their directory, so each directory is
                // empty when its turn comes. This also removes pasted images that were never
                // released.
                paths.sorted(Comparator.reverseOrder())
                    .forEach(SendenFileInput::delete);
            } catch (IOException ignored) {
                directory.toFile().deleteOnExit();
            }
        });
        // Deletions already submitted still run; the executor only stops accepting new ones.
        cleanup.shutdown();
    }
}
