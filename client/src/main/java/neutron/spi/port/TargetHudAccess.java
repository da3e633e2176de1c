/*
 * The target-HUD port: finds the nearest eligible player and paints the pieces of its panel that
 * need game textures (the skin face and heart icons). Target is the sampled reading the panel
 * shows; Nearest is the selection rule the game side feeds with every loaded player.
 */
package neutron.spi.port;

import neutron.spi.Canvas;

/** Nearest-player sampling and textured drawing for the target HUD. */
public interface TargetHudAccess {

    /** The nearest eligible player within range blocks, or null; teammates count only if asked. */
    Target nearest(double range, boolean teammates);

    /** Draws the face (with its hat layer) of skin as a size by size square. */
    void face(Canvas canvas, Object skin, float x, float y, float size);

    /** Draws one 9 by 9 heart icon. */
    void heart(Canvas canvas, HealthIndicatorAccess.Heart heart, float x, float y);

    /** One sampled player; health may be NaN when unknown. */
    final class Target {
        public final Object actor;
        public final Object skin;
        public final String name;
        public final float health;
        public final float maximum;
        public final float absorption;

        public Target(Object actor, Object skin, String name, float health, float maximum,
                float absorption) {
            this.actor = actor;
            this.skin = skin;
            this.name = name;
            this.health = health;
            this.maximum = maximum;
            this.absorption = absorption;
        }
    }

    /**
     * Keeps the closest candidate within range. The local player, spectators and invisible
     * players never count, teammates only when allowed; on equal distance the first one stays.
     */
    final class Nearest {
        private final double rangeSquared;
        private final boolean teammates;
        private double best = Double.POSITIVE_INFINITY;
        public Object actor;
        public String name;

        public Nearest(double range, boolean teammates) {
            this.rangeSquared = range * range;
            this.teammates = teammates;
        }

        public void consider(Object candidate, String name, double distanceSquared, boolean self,
                boolean teammate, boolean spectator, boolean invisible) {
            if (self || spectator || invisible || teammate && !teammates) return;
            if (!(distanceSquared <= rangeSquared) || distanceSquared >= best) return;
            best = distanceSquared;
            actor = candidate;
            this.name = name;
        }
    }
}
