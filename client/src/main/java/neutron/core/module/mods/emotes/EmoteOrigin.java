/*
 * Where an emote was asked for: the player, the world and the player's position at that moment.
 * The wheel and a running emote stay valid only while a fresh capture still matches, so a changed
 * player or world, or the player being moved (falling, pushed, teleported), ends them.
 */
package neutron.core.module.mods.emotes;

/** A snapshot of the local player for emote validity checks. */
public final class EmoteOrigin {
    /** Largest distance, in blocks on any axis, that still counts as standing in place. */
    static final double TOLERANCE = 0.05;

    private final Object player;
    private final Object world;
    private final double x, y, z;

    public EmoteOrigin(Object player, Object world, double x, double y, double z) {
        this.player = player;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Same player and world objects, and no more than TOLERANCE away on each axis. */
    public boolean matches(EmoteOrigin other) {
        return other != null && other.player == player && other.world == world
                && Math.abs(other.x - x) <= TOLERANCE && Math.abs(other.y - y) <= TOLERANCE
                && Math.abs(other.z - z) <= TOLERANCE;
    }
}
