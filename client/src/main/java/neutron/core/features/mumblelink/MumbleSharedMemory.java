/*
 * Maps the per-user Mumble link file read-write and hands out a LinkedMem over it. refresh is
 * meant to be called repeatedly: it keeps the mapping while the file's identity is unchanged,
 * remaps when the file was replaced, and drops the mapping when the file turns invalid. close
 * stops the link and then releases the mapping through a reflectively found cleaner instead of
 * leaving it to garbage collection.
 */
package neutron.core.features.mumblelink;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

/** Owns the mapped pages behind Mumble's {@code /dev/shm/MumbleLink.<uid>} Linux transport. */
public final class MumbleSharedMemory implements AutoCloseable {
    private final Path path;
    private final Unmapper unmapper;
    private Object fileKey;
    private MappedByteBuffer buffer;
    private LinkedMem link;

    public MumbleSharedMemory(Path path) throws ReflectiveOperationException {
        this.path = path;
        // Resolved up front, so a missing cleaner makes construction fail instead of a later
        // close.
        this.unmapper = resolveUnmapper();
    }

    public static Path linkPath() throws IOException {
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("Uid:")) {
                // Takes the first number after "Uid:", the real UID, so a line of
                // "Uid:\t1000\t1000\t1000\t1000" yields /dev/shm/MumbleLink.1000.
                return Paths.get("/dev/shm/MumbleLink." + line.substring(4).trim().split("\\s+")[0]);
            }
        }
        throw new IOException("Cannot determine the Linux UID from /proc/self/status");
    }

    public LinkedMem link() {
        return link;
    }

    /** Maps the link file, replacing the mapping when the file on disk has changed. */
    public void refresh() throws IOException {
        try {
            BasicFileAttributes attributes = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // The file key tells whether the path still names the file that is already mapped.
            boolean sameFile = link != null && Objects.equals(fileKey, attributes.fileKey());
            if (!attributes.isRegularFile() || attributes.size() < LinkedMem.SIZE) {
                // The mapped file went bad, so it is released without calling stop and its
                // contents are not written.
                if (sameFile) detach(false);
                throw new IOException("Unexpected Mumble Link file type or size");
            }
            if (sameFile) return;
            // The path now names a different file, so the old link is stopped and unmapped first.
            close();
            try (FileChannel channel = FileChannel.open(
                    path, StandardOpenOption.READ, StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS)) {
                // Checked again on the open channel because the file may change after its
                // attributes were read.
                if (channel.size() < LinkedMem.SIZE) {
                    throw new IOException("Mumble Link shared memory is too small");
                }
                // The mapping stays usable after try-with-resources closes the channel.
                buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, LinkedMem.SIZE);
                link = new LinkedMem(buffer);
                fileKey = attributes.fileKey();
            }
        } catch (IOException | RuntimeException error) {
            // Any failure leaves no mapping behind, so the next refresh starts over.
            close();
            throw error;
        }
    }

    @Override
    public void close() {
        detach(true);
    }

    private void detach(boolean wasWritable) {
        MappedByteBuffer mapped = buffer;
        LinkedMem active = link;
        // Fields are cleared before stop and unmap, so a throw from either leaves no reference to
        // released memory.
        buffer = null;
        link = null;
        fileKey = null;
        if (mapped == null) return;
        try {
            if (wasWritable && active != null) active.stop();
        } finally {
            try {
                unmapper.unmap(mapped);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Could not unmap Mumble Link shared memory", error);
            }
        }
    }

    private static Unmapper resolveUnmapper() throws ReflectiveOperationException {
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        final Method invokeCleaner;
        try {
            // Unsafe.invokeCleaner is used where it exists; otherwise the buffer's own cleaner is
            // called through DirectBuffer.
            invokeCleaner = unsafe.getMethod("invokeCleaner", ByteBuffer.class);
        } catch (NoSuchMethodException noSuchMethod) {
            Method cleaner = Class.forName("sun.nio.ch.DirectBuffer").getMethod("cleaner");
            Method clean = cleaner.getReturnType().getMethod("clean");
            return mapped -> clean.invoke(cleaner.invoke(mapped));
        }
        Field singleton = unsafe.getDeclaredField("theUnsafe");
        singleton.setAccessible(true);
        Object instance = singleton.get(null);
        return mapped -> invokeCleaner.invoke(instance, mapped);
    }

    private interface Unmapper {
        void unmap(MappedByteBuffer mapped) throws ReflectiveOperationException;
    }
}
