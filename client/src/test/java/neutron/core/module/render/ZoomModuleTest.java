/*
 * Checks ZoomModule through the key predicate handed to its constructor: the lambda reads a
 * one-element array, so flipping that array presses or releases the zoom key between calls. While
 * the key is held, the module divides the world field of view, scales mouse sensitivity and takes
 * wheel scrolls.
 */
package neutron.core.module.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import neutron.core.module.settings.BoolSetting;

import org.junit.jupiter.api.Test;

/** The zoomed field of view and the wheel's zoom steps. */
class ZoomModuleTest {

    @Test
    void heldKeyDividesTheWorldFovAndTheWheelStepsTheZoom() {
        boolean[] held = { true };
        ZoomModule zoom = new ZoomModule(null, () -> true, null, key -> held[0]);
        // Smooth is switched off so each asserted field of view holds at once, with no easing
        // between calls.
        zoom.<BoolSetting>getSetting("Smooth").set(false);

        assertEquals(70F / 4F, zoom.fieldOfView(70F, true), 1e-4);
        assertEquals(70F, zoom.fieldOfView(70F, false), 1e-4, "the hand keeps its angle");
        // One notch up zooms 0.5 further and the scroll does not reach vanilla.
        assertEquals(0, zoom.mouseWheel(120));
        // The wheel notch raised the divisor from 4 to 4.5, so 70 / 4.5 gives about 15.56.
        assertEquals(70F / 4.5F, zoom.fieldOfView(70F, true), 1e-4);
        assertEquals(0.5F, zoom.mouseSensitivity(1F), 1e-6);

        // Releasing the key restores the plain field of view, and the scroll amount passes through
        // unchanged again.
        held[0] = false;
        assertEquals(70F, zoom.fieldOfView(70F, true), 1e-4);
        assertEquals(120, zoom.mouseWheel(120));
    }

    @Test
    void negativeCodesAreMouseButtons() {
        // Mouse button b is coded as b - 100, so -99 is button 1, which the button predicate
        // reports as pressed.
        assertEquals(true, ZoomModule.isHeld(-99, key -> false, button -> button == 1));
        // Code 0 reads as not held even though both predicates answer true.
        assertEquals(false, ZoomModule.isHeld(0, key -> true, button -> true));
    }
}
