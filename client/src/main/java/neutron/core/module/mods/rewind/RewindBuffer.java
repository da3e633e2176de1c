/*
 * Rewind's rolling store of the packets received since the last world join. A clip of the last
 * moments needs the world those moments happen in, so frames older than the clip window are not
 * thrown away: they are kept as world state and replayed at the clip's start. Only the byte budget
 * drops frames, oldest first, and never the join frame the world is built from. Packets arrive on
 * the network thread and clips are taken on the game thread, so every method is synchronized.
 */
package neutron.core.module.mods.rewind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import neutron.core.replay.ReplayFile;

final class RewindBuffer {
    private static final class Stored {
        final long time;
        final byte[] data;

        Stored(long time, byte[] data) {
            this.time = time;
            this.data = data;
        }
    }

    private final long maxBytes;
    private final ArrayDeque<Stored> frames = new ArrayDeque<>();
    /** The join frame, kept apart so the budget never drops it; null before a join. */
    private Stored join;
    private long bytes;

    RewindBuffer(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /** Starts over with a join frame: what came before belongs to another world. */
    synchronized void join(long time, byte[] frame) {
        frames.clear();
        bytes = 0;
        join = new Stored(time, frame);
    }

    /** Adds a frame after the join; frames before any join are not kept, having no world. */
    synchronized void add(long time, byte[] frame) {
        if (join == null) return;
        frames.addLast(new Stored(time, frame));
        bytes += frame.length;
        while (bytes > maxBytes && !frames.isEmpty()) bytes -= frames.removeFirst().data.length;
    }

    synchronized void clear() {
        frames.clear();
        bytes = 0;
        join = null;
    }

    synchronized long bytes() { return bytes; }

    /**
     * The clip of the last window milliseconds before now: frames from the window's start on keep
     * their spacing, counted from that start; older frames, the join first, come at time 0. Empty
     * before a join.
     */
    synchronized List<ReplayFile.Frame> clip(long now, long window) {
        List<ReplayFile.Frame> clip = new ArrayList<>();
        if (join == null) return clip;
        long start = Math.max(join.time, now - window);
        clip.add(new ReplayFile.Frame(0, join.data));
        for (Iterator<Stored> it = frames.iterator(); it.hasNext(); ) {
            Stored frame = it.next();
            clip.add(new ReplayFile.Frame((int) Math.max(0, frame.time - start), frame.data));
        }
        return clip;
    }
}
