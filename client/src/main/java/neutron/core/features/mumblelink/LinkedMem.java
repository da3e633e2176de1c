/*
 * Lays avatar and camera poses, identity and server context into Mumble's fixed shared block.
 * publish writes the payload first and only then sets version 2 and advances the tick, so a reader
 * polling the tick sees a finished update. stop zeroes the block only while it still shows this
 * writer's last tick.
 */
package neutron.core.features.mumblelink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import neutron.spi.port.G2mMumblePose;

/**
 * Writer for Mumble's {@code LinkedMem} shared-memory layout, in native byte order.
 */
public final class LinkedMem {
    private static final int VERSION = 0;
    private static final int TICK = 4;
    private static final int AVATAR = 8;
    /**
     * Offsets follow from field sizes: AVATAR 8 plus three 12-byte vectors gives 44, and NAME plus
     * 256 four-byte characters gives 1068.
     */
    private static final int NAME = 44;
    private static final int CAMERA = 1068;
    private static final int IDENTITY = 1104;
    private static final int CONTEXT_LENGTH = 2128;
    private static final int CONTEXT = 2132;
    private static final int DESCRIPTION = 2388;
    /**
     * DESCRIPTION 2388 plus 2048 four-byte characters gives 10580, the end of the block.
     */
    public static final int SIZE = 10580;

    private final ByteBuffer memory;
    private int lastTick;
    private boolean published;

    public LinkedMem(ByteBuffer memory) {
        this.memory = memory.order(ByteOrder.nativeOrder());
        // Seeded from the block, so the first publish still advances whatever tick is already
        // there.
        this.lastTick = memory.getInt(TICK);
    }

    /** Writes the avatar, camera, identity and context, then marks the block as version 2 and advances the tick. */
    public void publish(G2mMumblePose.Pose avatar, G2mMumblePose.Pose camera, String identity, String serverAddress) {
        // Name and description are rewritten only on the first publish or after the version
        // stopped being 2.
        if (!published || memory.getInt(VERSION) != 2) {
            writeWide(NAME, 256, "Minecraft");
            writeWide(DESCRIPTION, 2048, "Minecraft positional audio");
        }
        writePose(AVATAR, avatar);
        writePose(CAMERA, camera);
        writeWide(IDENTITY, 256, identity);
        writeContext(serverAddress);
        // Version and tick are written after the payload so that a reader never sees a new tick
        // over half-written fields.
        memory.putInt(VERSION, 2);
        memory.putInt(TICK, ++lastTick);
        published = true;
    }

    public void stop() {
        // A block whose tick another writer has since advanced is left as it is.
        if (published && memory.getInt(VERSION) == 2 && memory.getInt(TICK) == lastTick) {
            memory.putInt(VERSION, 0);
            for (int offset = AVATAR; offset < SIZE; offset += 4) {
                memory.putInt(offset, 0);
            }
        }
        published = false;
    }

    private void writePose(int offset, G2mMumblePose.Pose pose) {
        // X is negated on the position and on both direction vectors, so all three stay in the
        // same mirrored frame.
        writeVector(offset, -pose.x, pose.y, pose.z);
        writeVector(offset + 12, -pose.frontX, pose.frontY, pose.frontZ);
        writeVector(offset + 24, -pose.topX, pose.topY, pose.topZ);
    }

    private void writeVector(int offset, double x, double y, double z) {
        memory.putFloat(offset, (float) x);
        memory.putFloat(offset + 4, (float) y);
        memory.putFloat(offset + 8, (float) z);
    }

    /**
     * Writes one 32-bit code point per slot, combining surrogate pairs, with the last slot always
     * zero: "Minecraft" in 256 slots fills slots 0 to 8 and zeroes the rest.
     */
    private void writeWide(int offset, int capacity, String value) {
        int index = 0;
        for (int i = 0; i < capacity; i++) {
            int codePoint = 0;
            if (i < capacity - 1 && index < value.length()) {
                codePoint = value.codePointAt(index);
                index += Character.charCount(codePoint);
            }
            memory.putInt(offset + i * 4, codePoint);
        }
    }

    private void writeContext(String address) {
        byte[] utf8 = address.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(255, utf8.length);
        // Trim to at most 255 bytes without splitting a UTF-8 sequence.
        while (length < utf8.length && (utf8[length] & 0xC0) == 0x80) {
            // With one three-byte character at bytes 254 to 256, length drops from 255 to 254 and
            // the whole character is left out.
            length--;
        }
        // All 256 bytes are written, so the tail after length is zeroed and at least one
        // terminating zero remains.
        for (int i = 0; i < 256; i++) {
            memory.put(CONTEXT + i, i < length ? utf8[i] : 0);
        }
        memory.putInt(CONTEXT_LENGTH, length);
    }
}
