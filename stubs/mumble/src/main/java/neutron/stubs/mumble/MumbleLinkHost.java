/*
 * Stands in for Mumble's Link plugin on Linux. Mumble creates the shared-memory file
 * /dev/shm/MumbleLink.<uid> (the LinkedMem block, 10580 bytes) and reads what a game writes into
 * it; this does the same: it creates the file when missing (the path comes from the first argument
 * or the system property neutron.standin.mumble.path, else the current user's default), then polls
 * it and prints one line per new tick with the game name, identity, server context and the avatar
 * and camera positions and directions, turned back into game coordinates (the writer mirrors X).
 * A block whose version drops to 0 is reported as unlinked.
 */
package neutron.stubs.mumble;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

public final class MumbleLinkHost {
    static final int SIZE = 10580;
    private static final int VERSION = 0, TICK = 4, AVATAR = 8, NAME = 44, CAMERA = 1068,
            IDENTITY = 1104, CONTEXT_LENGTH = 2128, CONTEXT = 2132;

    private final MappedByteBuffer block;
    private int lastTick;
    private int lastVersion;

    MumbleLinkHost(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE,
                StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            if (channel.size() < SIZE) channel.write(java.nio.ByteBuffer.allocate(SIZE - (int) channel.size()), channel.size());
            block = channel.map(FileChannel.MapMode.READ_WRITE, 0, SIZE);
        }
        block.order(ByteOrder.nativeOrder());
        lastTick = block.getInt(TICK);
        lastVersion = block.getInt(VERSION);
    }

    /** The line for a new update, or null when nothing changed. */
    String poll() {
        int version = block.getInt(VERSION), tick = block.getInt(TICK);
        if (version != lastVersion && version == 0) {
            lastVersion = 0;
            return "unlinked";
        }
        lastVersion = version;
        if (version != 2 || tick == lastTick) return null;
        lastTick = tick;
        byte[] context = new byte[Math.max(0, Math.min(256, block.getInt(CONTEXT_LENGTH)))];
        for (int i = 0; i < context.length; i++) context[i] = block.get(CONTEXT + i);
        return String.format(Locale.ROOT, "tick %d %s identity=%s context=%s avatar %s camera %s",
                tick, wide(NAME, 256), wide(IDENTITY, 256), new String(context, StandardCharsets.UTF_8),
                pose(AVATAR), pose(CAMERA));
    }

    private String pose(int offset) {
        return String.format(Locale.ROOT, "at (%.2f, %.2f, %.2f) front (%.2f, %.2f, %.2f) top (%.2f, %.2f, %.2f)",
                -block.getFloat(offset), block.getFloat(offset + 4), block.getFloat(offset + 8),
                -block.getFloat(offset + 12), block.getFloat(offset + 16), block.getFloat(offset + 20),
                -block.getFloat(offset + 24), block.getFloat(offset + 28), block.getFloat(offset + 32));
    }

    private String wide(int offset, int capacity) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < capacity; i++) {
            int codePoint = block.getInt(offset + i * 4);
            if (codePoint == 0) break;
            text.appendCodePoint(codePoint);
        }
        return text.toString();
    }

    static Path defaultPath() throws IOException {
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("Uid:")) {
                return Paths.get("/dev/shm/MumbleLink." + line.substring(4).trim().split("\\s+")[0]);
            }
        }
        throw new IOException("Cannot determine the user id from /proc/self/status");
    }

    public static void main(String[] args) throws Exception {
        String configured = args.length > 0 ? args[0] : System.getProperty("neutron.standin.mumble.path");
        Path path = configured != null ? Paths.get(configured) : defaultPath();
        MumbleLinkHost host = new MumbleLinkHost(path);
        System.out.println("Mumble link stand-in reading " + path);
        while (true) {
            String update = host.poll();
            if (update != null) System.out.println(update);
            Thread.sleep(50);
        }
    }
}
