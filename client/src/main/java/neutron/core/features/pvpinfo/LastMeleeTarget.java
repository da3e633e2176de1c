/*
 * Remembers a single melee hit as world, player and target references plus a nanosecond timestamp;
 * callers record on each attack and poll current(), which forgets the hit lazily.
 */
package neutron.core.features.pvpinfo;

/** Records the most recent melee target together with the world and player it was hit in. */
public final class LastMeleeTarget {
    private Object world, player, target;
    private long attackedAt;

    public void record(Object world, Object player, Object target, long now) {
        this.world = world;
        this.player = player;
        this.target = target;
        this.attackedAt = now;
    }

    public boolean hasTarget() { return target != null; }

    /** Clears and returns null unless the same world and player match and the timeout has not passed. */
    public Object current(Object world, Object player, long now, long timeoutNanos) {
        // Uses reference comparison, so any different world or player object clears the entry, and
        // an age exactly equal to the timeout already counts as expired.
        if (target != null && (this.world != world || this.player != player
                || age(now) >= timeoutNanos)) clear();
        return target;
    }

    public long age(long now) { return now - attackedAt; }

    public void clear() { world = player = target = null; }
}
