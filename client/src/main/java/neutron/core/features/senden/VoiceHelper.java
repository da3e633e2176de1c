/*
 * Downloads a platform-specific helper JAR, runs it in a child JVM for a call and acts as the
 * call's media backend. prepare() picks a pin from a bundled table and installs the JAR into a
 * locked, hash-checked cache. It then copies the JAR into a per-call directory, and join() starts
 * the child from that copy. Control commands pass through a shared bounded queue to a writer
 * thread that owns the child's stdin. A status thread reads stdout, forwards allowed status lines
 * and stores the latest video frames. close() may come at any point, and each stage checks the
 * closed flag under the object lock.
 */
package neutron.core.features.senden;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import neutron.core.module.config.ConfigPaths;
import neutron.core.module.config.ServerEndpoints;
import neutron.core.net.HttpTransport;

/**
 * Media backend that downloads a pinned helper JAR, runs it as a child
 * process, sends call commands to it and receives status lines and video
 * frames from it.
 */
final class VoiceHelper implements SendenCalls.Media {
    /**
     * Passed to the download transport's constructor; 30,000 ms is 30 seconds.
     */
    static final int DOWNLOAD_IDLE_MILLIS = 30_000;

    /**
     * Commands for the helper go through a bounded FIFO; if it fills up the
     * helper is killed instead of letting the queue grow.
     */
    private final HttpTransport download = new HttpTransport(DOWNLOAD_IDLE_MILLIS);
    /**
     * Filled by send() and frame() while holding the object lock, and drained only by the writer
     * thread that join() starts.
     */
    private final BlockingQueue<Command> pending = new ArrayBlockingQueue<>(128);
    /**
     * Once set, it is never cleared, so a closed instance cannot be prepared or joined again.
     */
    private boolean closed;
    private int audioKbps = 48;
    private boolean suppressNoise = true;

    /**
     * These values reach the helper only as system properties on the java command line in join(),
     * so calling this after join() has no effect on a running child.
     */
    @Override public void audioProfile(int kbps, boolean noiseSuppression) {
        audioKbps = kbps;
        suppressNoise = noiseSuppression;
    }
    /**
     * Kept so that the writer's opening handshake carries the latest state, because controls()
     * sent before the child exists is dropped by send().
     */
    private boolean muted, deafened;
    /**
     * Set while one screen frame is waiting in the queue; cleared after it is written or if the
     * queue rejects it.
     */
    private final AtomicBoolean framePending = new AtomicBoolean();
    /**
     * Latest-wins inbox for the watched remote screen; frames of other
     * streams are ignored.
     */
    private volatile String watching = "";
    /**
     * Written by the status thread without the object lock, which is why both fields are volatile.
     */
    private volatile VideoFrame remoteFrame;
    /**
     * Only visible cameras are requested from the helper, and the latest
     * frame is kept per stream.
     */
    private Set<String> visibleCameras = Collections.emptySet();
    private final Map<String,VideoFrame> cameraFrames = new HashMap<>();

    @Override public synchronized void camera(boolean enabled) {
        send(s -> { s.writeByte(14); s.writeBoolean(enabled); });
    }
    /**
     * Returns early when the set is unchanged, so repeated calls with the same ids queue nothing.
     */
    @Override public synchronized void visibleCameras(Set<String> ids) {
        if (visibleCameras.equals(ids)) return;
        // The set is copied so that later changes by the caller cannot alter what is filtered or
        // what the queued command writes.
        Set<String> copy = new LinkedHashSet<>(ids);
        visibleCameras = copy;
        // Drops stored frames for cameras that are no longer visible, so cameraFrame(String)
        // returns null for them.
        cameraFrames.keySet().retainAll(copy);
        send(s -> {
            s.writeByte(16);
            s.writeByte(copy.size());
            for (String id : copy) s.writeUTF(id);
        });
    }
    @Override public synchronized VideoFrame cameraFrame(String sid) { return cameraFrames.get(sid); }
    /**
     * Called from the status thread; frames for ids outside the visible set are discarded.
     */
    private synchronized void cameraFrame(VideoFrame frame) {
        if (visibleCameras.contains(frame.sid)) cameraFrames.put(frame.sid, frame);
    }
    @Override public synchronized void share(ShareQuality quality) {
        // 10 starts sharing with the given quality, 11 stops it.
        send(s -> { s.writeByte(quality == null ? 11 : 10); if (quality != null) { s.writeByte(quality.fps); s.writeInt(quality.bitrate); } });
    }
    /**
     * Clearing remoteFrame here stops a frame of the previously watched stream from being
     * returned.
     */
    @Override public synchronized void watch(String sid) {
        watching = sid; remoteFrame = null;
        send(s -> { s.writeByte(13); s.writeUTF(sid); });
    }
    @Override public synchronized VideoFrame remoteFrame() {
        // The sid check also rejects a frame that the status thread stored just as watching
        // changed.
        return remoteFrame != null && watching.equals(remoteFrame.sid) ? remoteFrame : null;
    }
    /** Latest-wins screen hand-off: at most one frame waits in the queue, later
        frames are dropped until it has been written. */
    @Override public synchronized void frame(int width, int height, byte[] payload) {
        // Frames are dropped until join() has set the child, and the compare-and-set makes a
        // second frame return here while one is still queued.
        if (closed || child == null || !framePending.compareAndSet(false, true)) return;
        // Uses offer() directly rather than send(), so a full queue drops this frame instead of
        // killing the child.
        if (!pending.offer(s -> {
            try { s.writeByte(12); s.writeShort(width); s.writeShort(height); s.write(payload); }
            finally { framePending.set(false); }
        })) framePending.set(false);
    }
    /**
     * Reads one LF-terminated line of printable ASCII and skips CR. It returns null at end of
     * stream, and an unterminated final fragment is discarded.
     */
    private static String statusLine(DataInputStream s) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = s.read()) != -1;) {
            if (c == '\n') return line.toString();
            if (c == '\r') continue;
            // Any control or non-ASCII byte, or a line that reaches 30,000 characters, aborts the
            // status stream with an IOException.
            if (c < 0x20 || c > 0x7e || line.length() >= 30_000) throw new IOException("Invalid media status");
            line.append((char) c);
        }
        return null;
    }
    /**
     * Each command writes its own opcode and arguments; the writer thread flushes after every one.
     */
    private interface Command { void write(DataOutputStream stream) throws IOException; }

    /**
     * Built from one table row of the form platform, size, lowercase SHA-256 hex and HTTPS URL.
     */
    static final class Pin {
        final String platform; final int size; final String sha; final URI url;
        Pin(String[] v) throws IOException {
            platform = v[0]; size = Integer.parseInt(v[1]); sha = v[2]; url = URI.create(v[3]);
            // The size must be between 1 byte and 64 MiB (67,108,864 bytes), and the hash must be
            // exactly 64 lowercase hex digits. The URL must use https and a single fixed host.
            if (size <= 0 || size > 64 * 1024 * 1024 || !sha.matches("[0-9a-f]{64}")
                    || !"https".equals(url.getScheme()) || !"helper-downloads.example".equals(url.getHost()))
                throw new IOException("Invalid voice helper pin");
        }
    }

    /**
     * Receives a source URI and the pinned size as the byte limit, and returns the body.
     */
    @FunctionalInterface interface Download { byte[] get(URI uri, int max) throws IOException; }

    private static Pin pin() throws IOException {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT), arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        // For example, os.name "Windows 11" with os.arch "amd64" gives "windows-x64", and "Linux"
        // with "aarch64" gives "linux-arm64". Any other OS or arch name is used as it is,
        // lowercased.
        String platform = (os.startsWith("windows") ? "windows" : os.startsWith("mac") ? "macos" : os)
                + "-" + ("aarch64".equals(arch) || "arm64".equals(arch) ? "arm64" : "x86_64".equals(arch) || "amd64".equals(arch) ? "x64" : arch);
        try (InputStream in = VoiceHelper.class.getResourceAsStream("/neutron/senden/media/artifacts.tsv")) {
            if (in != null) try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null;) {
                    // The -1 limit keeps trailing empty fields, so a row with an extra tab has
                    // five fields and is skipped. The first row matching the platform wins.
                    String[] v = line.split("\\t", -1);
                    if (v.length == 4 && platform.equals(v[0])) return new Pin(v);
                }
            }
        }
        throw new SendenCalls.CallFailure("No voice helper available for " + platform);
    }

    /**
     * The file lock excludes other processes, and OverlappingFileLockException covers another
     * thread of this JVM. Polling every 100 ms for 10 seconds gives about 100 attempts.
     */
    private static FileLock installLock(FileChannel channel) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        do {
            try {
                FileLock lock = channel.tryLock();
                if (lock != null) return lock;
            } catch (OverlappingFileLockException ignored) {
                // Another thread of this JVM holds the cache lock; retry
                // until the deadline.
            }
            try { Thread.sleep(100); }
            catch (InterruptedException ex) {
                // Restore the interrupt flag before giving up.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Voice helper installation interrupted");
            }
        } while (System.nanoTime() < deadline);
        throw new SendenCalls.CallFailure("Voice helper cache is busy");
    }

    /** Installs the pinned helper into the cache, trying each source until one
        matches the pinned size and SHA-256. */
    static Path install(Path root, Pin pin, Download fetch) throws IOException {
        // On POSIX file systems, directories created here are owner-only; elsewhere default
        // permissions apply.
        if (root.getFileSystem().supportedFileAttributeViews().contains("posix"))
            Files.createDirectories(root, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        else Files.createDirectories(root);
        // The name includes the hash, so a different pin never reuses a cached file of the same
        // platform.
        Path target = root.resolve(pin.platform + "-" + pin.sha + ".jar");
        try (FileChannel lockFile = FileChannel.open(root.resolve(".install.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock install = installLock(lockFile)) {
            // A cached file is reused only if it is a regular file, not followed as a symlink, and
            // matches both the pinned size and the pinned hash.
            if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) && Files.size(target) == pin.size
                    && digest(Files.readAllBytes(target)).equals(pin.sha)) return target;
            byte[] body = null;
            IOException last = null;
            // Sources are tried in order until one returns a body of exactly the pinned size and
            // hash. An interrupt is checked between attempts.
            for (URI uri : ServerEndpoints.voiceSources(pin.url, pin.sha)) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Voice download interrupted");
                try {
                    byte[] data = fetch.get(uri, pin.size);
                    // A source that answers but fails verification clears last. The error thrown
                    // after the loop therefore comes from the final source only: its IOException
                    // if it failed, otherwise a verification failure.
                    if (data.length == pin.size && digest(data).equals(pin.sha)) { body = data; break; }
                    last = null;
                } catch (IOException failure) { last = failure; }
            }
            if (body == null && last != null) throw last;
            if (body == null) throw new SendenCalls.CallFailure("Voice helper verification failed");
            // The body is written to a temp file in the same directory and then atomically
            // renamed. Readers holding the lock never see a partly written JAR, and the finally
            // block removes the temp file if the move did not happen.
            Path tmp = Files.createTempFile(root, "helper-", ".part");
            try { Files.write(tmp, body); Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
            finally { Files.deleteIfExists(tmp); }
            // Older JARs for the same platform are deleted, and a failed deletion is ignored.
            // Per-call directories do not match the pattern.
            try (DirectoryStream<Path> old = Files.newDirectoryStream(root, pin.platform + "-*.jar")) {
                for (Path file : old) if (!file.equals(target)) {
                    try { Files.deleteIfExists(file); } catch (IOException ignored) {}
                }
            }
            return target;
        }
    }

    /** Copy the verified artifact into the call-owned temp directory so a
        concurrent cache update/removal cannot replace the helper in use. */
    static Path snapshot(Path cached, Path destinationDir, Pin pin) throws IOException {
        // readFully fails if the file is shorter than the pin, and the extra read() rejects a
        // longer file. The copy is hashed from the same bytes that get written.
        byte[] body = new byte[pin.size];
        try (DataInputStream input = new DataInputStream(Files.newInputStream(cached, LinkOption.NOFOLLOW_LINKS))) {
            input.readFully(body);
            if (input.read() != -1 || !digest(body).equals(pin.sha)) throw new SendenCalls.CallFailure("Voice helper verification failed");
        }
        Path destination = destinationDir.resolve("voice.jar");
        // CREATE_NEW fails if voice.jar already exists in the call directory.
        Files.write(destination, body, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        return destination;
    }

    /**
     * Produces lowercase hex, two digits per byte, in the same form the Pin pattern requires.
     */
    private static String digest(byte[] data) {
        try {
            StringBuilder out = new StringBuilder(64);
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    /** Checks whether a file created in the directory is executable, which is
        not the case on a noexec mount. */
    private static boolean permitsNativeLoad(Path dir) throws IOException {
        Path probe = Files.createFile(dir.resolve(".exec-check"), PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString("rwx------")));
        // The probe is deleted whatever the result.
        try { return Files.isExecutable(probe); }
        finally { Files.delete(probe); }
    }

    private static Path privateDirectory(Path root) throws IOException {
        Path dir = Files.createTempDirectory(root, "neutron-senden-call-");
        boolean ok = false;
        // Only Linux is probed; other systems accept the directory at once. A rejected directory,
        // or one whose probe threw, is removed by the finally block.
        try { ok = !"Linux".equalsIgnoreCase(System.getProperty("os.name")) || permitsNativeLoad(dir); return ok ? dir : null; }
        finally { if (!ok) clean(dir); }
    }

    /** Prefer a private exec-capable temp dir; otherwise use user cache (Linux /tmp is often noexec). */
    static Path callDirectory(Path temporaryRoot, Path cache) throws IOException {
        // The fallback is the voice cache root, because the caller passes the cached JAR's parent.
        Path dir = privateDirectory(temporaryRoot);
        if (dir == null) dir = privateDirectory(cache);
        if (dir == null) throw new SendenCalls.CallFailure("Voice helper needs an executable temporary or cache directory");
        return dir;
    }

    /**
     * Set only by prepare(); join() accepts exactly this path, and close() uses its parent as the
     * directory to clean.
     */
    private Path prepared;
    private Process child;
    private Thread writer;
    /**
     * Install, call directory, snapshot: that order is needed because the call directory's
     * fallback location is derived from the installed JAR.
     */
    @Override public Path prepare(IntConsumer progress) throws IOException {
        Pin pin = pin();
        Path cache = install(ConfigPaths.defaultRoot().resolve("senden/voice"), pin, (uri, max) -> {
            progress.accept(0);
            try {
                // Progress stops at 99 until the download returns. With a 10 MB pin and 5 MB
                // written it reports 50; multiplying in long arithmetic keeps the product from
                // overflowing.
                byte[] body = download.releaseAsset(uri, max,
                    written -> progress.accept((int) Math.min(99L, written * 100L / max)));
                progress.accept(100);
                return body;
            } catch (IOException e) {
                throw new SendenCalls.CallFailure(e instanceof SocketTimeoutException
                    ? "Voice helper download timed out" : "Voice helper download failed");
            }
        });
        Path tmp = callDirectory(Paths.get(System.getProperty("java.io.tmpdir")), cache.getParent());
        try {
            Path snapshot = snapshot(cache, tmp, pin);
            // The call runs its own copy, so the cached artifact may change
            // without affecting it.
            synchronized (this) {
                // close() may have run during the download; the new directory is then removed by
                // the catch below.
                if (closed) throw new IOException("Call closed");
                prepared = snapshot;
            }
            return snapshot;
        } catch (IOException | RuntimeException e) { clean(tmp); throw e; }
    }
    /**
     * The path must be the one prepare() returned for this instance; its parent directory belongs
     * to the call and is cleaned when the call ends.
     */
    @Override public void join(Path executableHandle, String url, String token, boolean speak, Consumer<String> responses) throws IOException {
        Path executable = executableHandle, tmp = executable.getParent(); boolean started = false;
        synchronized (this) {
            if (closed || !executable.equals(prepared)) throw new IOException("Call closed");
        }
        try {
            // Run the helper JAR on this runtime's own java binary.
            boolean windows = System.getProperty("os.name").startsWith("Windows");
            // The helper runs on the same java binary as this process, found under java.home.
            Path javaBinary = Paths.get(System.getProperty("java.home"), "bin", windows ? "java.exe" : "java");
            ProcessBuilder builder = new ProcessBuilder(javaBinary.toString(),
                    "-Djava.io.tmpdir=" + tmp, "-Djna.tmpdir=" + tmp,
                    "-Dneutron.senden.audioKbps=" + audioKbps,
                    "-Dneutron.senden.suppressNoise=" + suppressNoise,
                    "-jar", executable.toString());
            // The child's stderr is discarded, so only stdout is read, by the status thread.
            builder.redirectError(new File(windows ? "NUL" : "/dev/null"));
            Process process = builder.start();
            synchronized (this) {
                // close() may have run while the process started; the new child is then killed and
                // never published.
                if (closed) { process.destroyForcibly(); throw new IOException("Call closed"); }
                child = process;
                // Cameras made visible before the child existed were dropped by send(), so the
                // current set is queued once here.
                Set<String> cameras = visibleCameras;
                if (!cameras.isEmpty()) send(s -> {
                    s.writeByte(16);
                    s.writeByte(cameras.size());
                    for (String id : cameras) s.writeUTF(id);
                });
                // The flags are read under the lock, so the handshake reflects the last controls()
                // call made before the child was published.
                boolean initialMuted = muted, initialDeafened = deafened;
                writer = new Thread(() -> {
                    try (DataOutputStream out = new DataOutputStream(process.getOutputStream())) {
                        // Handshake order: url, token, speak, muted, deafened. Queued commands
                        // follow it.
                        out.writeUTF(url); out.writeUTF(token); out.writeBoolean(speak); out.writeBoolean(initialMuted); out.writeBoolean(initialDeafened); out.flush();
                        // Runs until close() interrupts take() or a write fails; either way the
                        // child is killed.
                        for (;;) { pending.take().write(out); out.flush(); }
                    } catch (IOException | InterruptedException ex) { process.destroyForcibly(); }
                }, "Neutron Senden call controls");
                writer.setDaemon(true); writer.setContextClassLoader(null); writer.start();
            }
            // Each of the three exit paths kills the child and reports exactly one terminal line.
            // It removes the call directory only if the child exits within 5 seconds.
            Thread status = new Thread(() -> {
                String terminal = "VOICE_UNAVAILABLE";
                try (DataInputStream input = new DataInputStream(new BufferedInputStream(process.getInputStream()))) {
                    // A CAMFRAME or FRAME line is passed with the stream to VideoFrame.read, and
                    // only a frame for the watched id is kept as remoteFrame. Terminal lines end
                    // the loop, listed lines with length limits are forwarded, and all other lines
                    // are ignored.
                    for (String line; (line = statusLine(input)) != null;) if (line.startsWith("CAMFRAME ")) cameraFrame(VideoFrame.read(input, line));
                        else if (line.startsWith("FRAME ")) {
                        VideoFrame frame = VideoFrame.read(input, line);
                        if (watching.equals(frame.sid)) remoteFrame = frame;
                    } else if ("STARTED".equals(line) || "READY".equals(line) || "RECONNECTING".equals(line)) responses.accept(line);
                    else if ("ROOM_ENDED".equals(line) || "DISCONNECTED".equals(line) || "VOICE_UNAVAILABLE".equals(line)
                        || "X11_UNAVAILABLE".equals(line) || "NATIVE_UNAVAILABLE".equals(line)) { terminal = line; break; }
                    else if ((line.length() < 520 && (line.startsWith("CAM_") || line.startsWith("CAMERA ") || line.startsWith("UNCAMERA ")))
                        || line.equals("SHARING") || line.equals("SHARE_STOPPED") || line.equals("SHARE_FAILED")
                        || (line.length() < 520 && (line.startsWith("SHARE ") || line.startsWith("UNSHARE ")))
                        || (line.startsWith("CALL_STATS ") && line.length() < 150)
                        || line.equals("DEVICES") || line.equals("DEVICE_SELECTED") || line.equals("DEVICE_UNAVAILABLE") || (line.startsWith("DEVICE ") && line.length() < 800)
                        || (line.length() <= 30_000 && (line.startsWith("PEER ") || line.startsWith("DEAFENED ") || line.startsWith("UNDEAFENED ")
                          || line.startsWith("MIC_MUTED ") || line.startsWith("MIC_LIVE ")
                          || line.startsWith("LEFT ") || line.equals("SPEAKERS") || line.startsWith("SPEAKERS ")))) responses.accept(line);
                } catch (IOException ex) { process.destroyForcibly(); responses.accept(terminal); try { if (process.waitFor(5, TimeUnit.SECONDS)) clean(tmp); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); } return; }
                catch (Throwable ex) { process.destroyForcibly(); try { responses.accept(terminal); if (process.waitFor(5, TimeUnit.SECONDS)) clean(tmp); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); } throw ex; }
                // Reached when the stream ends or a terminal line arrives. At end of stream the
                // reported terminal stays VOICE_UNAVAILABLE.
                process.destroyForcibly();
                try { responses.accept(terminal); if (process.waitFor(5, TimeUnit.SECONDS)) clean(tmp); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
            }, "Neutron Senden call status");
            status.setDaemon(true); status.setContextClassLoader(null); status.start();
            // If anything before this point throws, the finally block closes the instance and
            // removes the call directory.
            started = true;
        } finally { if (!started) { close(); clean(tmp); } }
    }
    /**
     * Deletes only the files directly inside dir and then dir itself. Every failure is ignored, so
     * a directory that still has entries is left in place.
     */
    private static void clean(Path dir) {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) Files.deleteIfExists(file);
        } catch (IOException ignored) {}
        try { Files.deleteIfExists(dir); } catch (IOException ignored) {}
    }

    /**
     * Commands are dropped before join() publishes the child and after close(). If the 128-slot
     * queue is full, the child is killed, and the status thread then reports a terminal line.
     */
    private void send(Command command) { if (child != null && !closed && !pending.offer(command)) child.destroyForcibly(); }
    @Override public synchronized void peerMute(String id, boolean mute) { send(s -> { s.writeByte(mute ? 8 : 9); s.writeUTF(id); }); }

    @Override public synchronized void devices(int type, int index) {
        // For type 5 only the type byte is written.
        send(s -> { s.writeByte(type); if (type != 5) s.writeByte(index); });
    }
    @Override public synchronized void controls(boolean hostMuted, boolean hostDeafened) {
        muted = hostMuted; deafened = hostDeafened;
        // Two bytes are sent: 2 or 1 for the mute state, then 4 or 3 for the deafen state.
        send(s -> { s.writeByte(hostMuted ? 2 : 1); s.writeByte(hostDeafened ? 4 : 3); });
    }

    /**
     * Idempotent. Killing the process and closing the download run on a daemon thread, so the
     * caller holding the lock does not wait for them.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        Process process = child;
        Path directory = prepared == null ? null : prepared.getParent();
        Thread cleanup = new Thread(() -> {
            if (process != null) process.destroyForcibly();
            download.close();
            // With a running child, the status thread removes the directory after the child exits;
            // here it is removed only when no child was started.
            if (process == null && directory != null) clean(directory);
        }, "Neutron Senden helper cleanup");
        cleanup.setDaemon(true); cleanup.setContextClassLoader(null); cleanup.start();
        // The interrupt ends the writer's blocking take(), and clearing prepared makes a later
        // join() with the old path fail.
        if (writer != null) writer.interrupt();
        pending.clear();
        prepared = null;
    }
}
