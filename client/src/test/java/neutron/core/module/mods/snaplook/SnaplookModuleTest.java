/*
 * Runs SnaplookModule against a fake camera, calling frame once per rendered frame and
 * restorePerspective after it. It checks that the snap view lasts only for that frame and that the
 * user's saved perspective comes back each time.
 */
package neutron.core.module.mods.snaplook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import neutron.core.module.settings.ModeSetting;

import org.junit.jupiter.api.Test;

/** Snaplook's per-frame view switch and the user's perspective it must give back. */
class SnaplookModuleTest {

    /** A camera whose saved perspective is a plain field. */
    private static final class Camera implements SnaplookModule.CameraAccess {
        Object player = new Object();
        int perspective;
        /**
         * Counts refreshTerrain calls, which the tests read across view switches.
         */
        int refreshes;

        public Object focusedPlayer() { return player; }
        public Object settings() { return this; }
        public int perspective(Object settings) { return perspective; }
        public void setPerspective(Object settings, int value) { perspective = value; }
        public void refreshTerrain() { refreshes++; }
    }

    @Test
    void holdingShowsTheSnapViewForTheFrameOnlyAndNeverKeepsIt() {
        Camera camera = new Camera();
        boolean[] down = { true };
        SnaplookModule snaplook = new SnaplookModule(null, camera, key -> down[0]);

        // With the key held and the default mode, this frame switches to perspective 1, the behind
        // view.
        snaplook.frame(true, false);
        assertTrue(snaplook.active());
        assertEquals(1, camera.perspective, "the frame renders from behind");
        assertEquals(1, snaplook.perspective(0));
        snaplook.restorePerspective();
        assertEquals(0, camera.perspective, "the saved setting is the user's own");
        assertEquals(1, camera.refreshes);

        // Freelook wins, and losing focus (no player) ends it too.
        snaplook.frame(true, true);
        assertFalse(snaplook.active());
        assertEquals(0, snaplook.perspective(0));
        // Ending the snap view refreshes the terrain a second time.
        assertEquals(2, camera.refreshes);
        snaplook.restorePerspective();
        assertEquals(0, camera.perspective);
    }

    @Test
    void toggleModeFlipsOnPressAndEndsWhenAScreenOpens() {
        Camera camera = new Camera();
        camera.perspective = 1;
        boolean[] down = { false };
        SnaplookModule snaplook = new SnaplookModule(null, camera, key -> down[0]);
        // Toggle mode with the Front view, which maps to perspective 2.
        snaplook.<ModeSetting>getSetting("Mode").set("Toggle");
        snaplook.<ModeSetting>getSetting("View").set("Front");

        // Press, render and restore once, then render again with the key up: the press alone keeps
        // it on.
        down[0] = true;
        snaplook.frame(true, false);
        snaplook.restorePerspective();
        down[0] = false;
        snaplook.frame(true, false);
        assertTrue(snaplook.active(), "stays on after the key is let go");
        assertEquals(2, camera.perspective);
        snaplook.restorePerspective();
        assertEquals(1, camera.perspective);

        // Opening a screen ends a toggled snap view on the next frame.
        snaplook.screenChanged();
        snaplook.frame(true, false);
        assertFalse(snaplook.active());
    }
}
