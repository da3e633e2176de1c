/*
 * Checks GlCacheMirror, which is given a class and snapshots, with transfer(false), the values
 * reachable from that class's static fields, through nested objects and array elements. It writes
 * those values back with transfer(true).
 */
package neutron.core.ui.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GlCacheMirrorTest {
    /** Shaped like the game's GlStateManager: static ints and state objects, one in an array. */
    static final class FakeStateManager {
        static int activeTexture = 0;
        static final Blend blend = new Blend();
        /**
         * An array of state objects, so the mirror must follow array elements as well as fields.
         */
        static final Texture[] textures = {new Texture(), new Texture()};

        static final class Flag {
            final int capability = 3042;
            boolean enabled;
        }

        static final class Blend {
            final Flag flag = new Flag();
            int source = 1;
        }

        static final class Texture {
            final Flag flag = new Flag();
            int name;
        }
    }

    @Test
    void restoreBringsBackEveryCachedValueReachedFromTheStaticFields() {
        GlCacheMirror mirror = new GlCacheMirror(FakeStateManager.class);
        // Snapshot the starting values before the simulated game draw.
        mirror.transfer(false);
        // What a game draw between the attribute push and pop would record in the cache.
        FakeStateManager.activeTexture = 5;
        FakeStateManager.blend.flag.enabled = true;
        FakeStateManager.blend.source = 770;
        FakeStateManager.textures[1].name = 42;
        FakeStateManager.textures[1].flag.enabled = true;
        // Restoring must reset the top-level int, the nested flag and the fields of the second
        // array element.
        mirror.transfer(true);
        assertEquals(0, FakeStateManager.activeTexture);
        assertFalse(FakeStateManager.blend.flag.enabled);
        assertEquals(1, FakeStateManager.blend.source);
        assertEquals(0, FakeStateManager.textures[1].name);
        assertFalse(FakeStateManager.textures[1].flag.enabled);
        // Each bracket snapshots afresh.
        FakeStateManager.blend.flag.enabled = true;
        // This new snapshot holds enabled, so the next restore brings back true rather than the
        // first snapshot's false.
        mirror.transfer(false);
        FakeStateManager.blend.flag.enabled = false;
        mirror.transfer(true);
        assertTrue(FakeStateManager.blend.flag.enabled);
    }
}
