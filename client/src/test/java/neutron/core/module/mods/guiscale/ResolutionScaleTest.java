/*
 * enter opens a scale scope and returns a Runnable that closes it; get gives the innermost scope's
 * scale, or its own argument when no scope is open or the innermost scope is 0. Here the scopes
 * are closed innermost first.
 */
package neutron.core.module.mods.guiscale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** GUI Scale's scoped override of the resolution scale. */
class ResolutionScaleTest {

    @Test
    void scopesNestAndZeroMeansTheGamesOwnScale() {
        ResolutionScale scale = new ResolutionScale();
        assertEquals(2, scale.get(2));
        Runnable hud = scale.enter(3);
        assertEquals(3, scale.get(2));
        Runnable vanilla = scale.enter(0);
        assertEquals(2, scale.get(2), "a 0 scope looks up the Video Settings scale");
        vanilla.run();
        assertEquals(3, scale.get(2));
        hud.run();
        assertEquals(2, scale.get(2));
    }
}
