/*
 * A snapshot of the local player that GameAccess.playerState() builds once per call: position,
 * heading, whether the player is flying and the name of the biome underfoot. The HUD modules and
 * Senden read its fields directly; nothing here talks to the game.
 */
package neutron.core.game;

/** The local player's position, yaw, flight state and biome at one moment. */
public final class PlayerState {
    public final double x;
    public final double y;
    public final double z;
    /** Degrees as the game keeps them: not wrapped, 0 faces south and 90 faces west. */
    public final float yaw;
    public final boolean flying;
    /** Null when the biome could not be read. */
    public final String biome;

    public PlayerState(double x, double y, double z, float yaw, boolean flying, String biome) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.flying = flying;
        this.biome = biome;
    }
}
