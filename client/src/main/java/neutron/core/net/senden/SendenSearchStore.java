package neutron.core.net.senden;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import neutron.core.module.config.Json;

/**
 * One account's local search index files: named JSON records (records/<hash>.json, such as the
 * shared "settings") and the page tree of each room (pages/<hash of room path>/<bucket>.json).
 * Changes run inside locked, one at a time per directory; readPage reads without the lock, which
 * is safe because every file is replaced atomically.
 */
public final class SendenSearchStore {
    /** Work done under the store lock. */
    @FunctionalInterface public interface Work<T> { T run(Records files) throws IOException; }
    /** Changes a record in place. */
    @FunctionalInterface public interface Mutator { void apply(Map<String, Object> record) throws IOException; }

    /** A stored record that is not a JSON object. */
    public static final class InvalidRecord extends IOException {
        InvalidRecord(String name) { super("Unreadable search record " + name); }
    }

    private static final Map<Path, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final Path directory;
    private final ReentrantLock lock;

    SendenSearchStore(Path directory) throws IOException {
        this.directory = directory.toAbsolutePath().normalize();
        Files.createDirectories(this.directory);
        lock = LOCKS.computeIfAbsent(this.directory, ignored -> new ReentrantLock());
    }

    /** Runs work with the store's files while holding its lock. */
    public <T> T locked(Work<T> work) throws IOException {
        lock.lock();
        try { return work.run(new Records()); } finally { lock.unlock(); }
    }

    /** Reads a page without the lock; a missing page is empty. */
    public Map<String, Object> readPage(String path, String bucket) throws IOException { return read(page(path, bucket), path + "#" + bucket); }

    /** Bytes the index takes on disk. */
    public long sizeBytes() throws IOException {
        if (!Files.exists(directory)) return 0L;
        try (Stream<Path> files = Files.walk(directory)) {
            return files.filter(Files::isRegularFile).mapToLong(file -> {
                try { return Files.size(file); } catch (IOException gone) { return 0L; }
            }).sum();
        }
    }

    /** The files, handed out only inside locked. */
    public final class Records {
        private Records() {}

        /** Deletes every record and page. */
        public void reset() throws IOException { delete(directory.resolve("records")); delete(directory.resolve("pages")); }

        /** Reads a record (empty when missing); with a mutator, applies it, saves and returns the result. */
        public Map<String, Object> record(String name, Mutator mutator) throws IOException {
            Path file = directory.resolve("records").resolve(SendenSession.hash(name) + ".json");
            Map<String, Object> value = read(file, name);
            if (mutator == null) return value;
            mutator.apply(value);
            write(file, value);
            return value;
        }

        public void remove(String name) throws IOException { Files.deleteIfExists(directory.resolve("records").resolve(SendenSession.hash(name) + ".json")); }

        /** Deletes the whole page tree of a room. */
        public void removePages(String path) throws IOException { delete(directory.resolve("pages").resolve(SendenSession.hash(path))); }

        public Map<String, Object> page(String path, String bucket) throws IOException { return read(SendenSearchStore.this.page(path, bucket), path + "#" + bucket); }

        public void savePage(String path, String bucket, Map<String, ?> page) throws IOException { write(SendenSearchStore.this.page(path, bucket), page); }
    }

    private Path page(String path, String bucket) throws IOException {
        if (!bucket.matches("[0-9a-f]{0,64}")) throw new IOException("Bad bucket");
        return directory.resolve("pages").resolve(SendenSession.hash(path)).resolve((bucket.isEmpty() ? "root" : bucket) + ".json");
    }

    private static Map<String, Object> read(Path file, String name) throws IOException {
        String text;
        try { text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8); }
        catch (NoSuchFileException missing) { return new LinkedHashMap<>(); }
        Object value;
        try { value = Json.parse(text); } catch (Json.ParseException | RuntimeException bad) { throw new InvalidRecord(name); }
        if (!(value instanceof Map)) throw new InvalidRecord(name);
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) result.put(String.valueOf(entry.getKey()), entry.getValue());
        return result;
    }

    private static void write(Path file, Map<String, ?> value) throws IOException { SendenSession.writePrivate(file, Json.toJson(value)); }

    private static void delete(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) Files.deleteIfExists(file);
        }
    }
}
