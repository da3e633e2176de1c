/*
 * Checks the drag-to-rotate state of a model preview. begin stores the pointer x and the starting
 * yaw, move turns from that yaw, finish ends the drag, and normalize wraps angles.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PreviewRotationTest {
    @Test
    void dragTurnsFromTheStoredYawAndWrapsAround() {
        PreviewRotation rotation = new PreviewRotation();
        rotation.begin(100f, 170f);
        // Moving the pointer 20 pixels right turns 170 to 185, which wraps to -175.
        assertEquals(-175f, rotation.move(120f), 1e-4f);
        assertTrue(rotation.finish(120f));
        assertFalse(rotation.dragging());
        // With no drag running, finish reports false and leaves the yaw unchanged.
        assertFalse(rotation.finish(500f));
        assertEquals(-175f, rotation.yaw(), 1e-4f);
        // Half a turn is kept as -180, and a broken angle faces front.
        assertEquals(-180f, PreviewRotation.normalize(180f), 1e-4f);
        assertEquals(0f, PreviewRotation.normalize(Float.NaN), 0f);
    }
}
