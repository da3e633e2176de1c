/*
 * The GUI scale GUI Scale puts in force for resolution lookups. Each enter(scale) applies one
 * scale until its restorer runs, which puts back the scale that was in force before, so scopes
 * nest (a menu lookup inside a HUD draw, for one). Scale 0 means no override: lookups see the
 * game's own Video Settings scale.
 */
package neutron.core.module.mods.guiscale;

/** Scoped override of the resolution scale. */
final class ResolutionScale {
    /** The scale in force, 0 when none; read on the render and tick threads. */
    private volatile int scale;

    /** The scale a lookup should use, given the game's own. */
    int get(int vanilla) {
        int current = scale;
        return current == 0 ? vanilla : current;
    }

    /** Puts scale in force and returns the restorer of the previous one; run it exactly once. */
    Runnable enter(int next) {
        int previous = scale;
        scale = next;
        return () -> scale = previous;
    }
}
