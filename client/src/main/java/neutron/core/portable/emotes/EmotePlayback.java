/*
 * One run of an emote: which emote and when it started on the System.nanoTime clock. It is
 * active from its start until its duration has passed.
 */
package neutron.core.portable.emotes;

/** An emote being played, with its start time. */
public final class EmotePlayback {
    public final Emote emote;
    public final long startNanos;

    public EmotePlayback(Emote emote, long startNanos) {
        if (emote == null) throw new IllegalArgumentException("No emote");
        this.emote = emote;
        this.startNanos = startNanos;
    }

    /** Nanoseconds since the start (negative before it). */
    public long elapsed(long nowNanos) {
        return nowNanos - startNanos;
    }

    /** True from the start until the emote's duration has passed. */
    public boolean active(long nowNanos) {
        long elapsed = elapsed(nowNanos);
        return elapsed >= 0 && elapsed < emote.durationNanos;
    }

    /** The emote's pose at the given time. */
    public Emote.Pose pose(long nowNanos) {
        return emote.sample(elapsed(nowNanos));
    }
}
