/*
 * Generates the replay viewer's game screen: a public subclass of the game's GuiScreen whose draw,
 * mouse, key and close methods call the Bridge's replayScreen* methods, which the core's handler
 * passes to the RenderModules methods of the same names. GameAccessImpl defines the bytes in the
 * core's loader and recognises the screen by its class.
 */
package neutron.core.hook;

import neutron.core.mapping.Mappings;

public final class ReplayScreenClass {
    private ReplayScreenClass() {
    }

    /**
     * Same screen shape as the click GUI's (see ScreenClass.generate), except that mouse input
     * after the vanilla dispatch goes to replayScreenMouseInput(screen, width, height) whatever
     * the event, since the viewer reads the mouse event itself.
     */
    public static byte[] generate(Mappings mappings) {
        return ScreenClass.generate(mappings, "neutron/core/hook/ReplayScreen", "replayScreen", false);
    }
}
