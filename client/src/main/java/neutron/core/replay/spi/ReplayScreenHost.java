/*
 * Takes over the generated replay screen's draw and input calls. RenderModules asks the game
 * bridge for the current host and routes every replayScreen* call to it; without a host the
 * Replay Viewer module draws and handles the screen itself.
 */
package neutron.core.replay.spi;

/** Draws and handles one replay screen in place of the Replay Viewer's own screen. */
public interface ReplayScreenHost {
    /** Draws the screen; width and height are the screen's scaled size. */
    void drawScreen(int mouseX, int mouseY, int width, int height, float partialTicks);

    void mouseClicked(int mouseX, int mouseY, int button);

    void mouseReleased(int mouseX, int mouseY, int button);

    /** Runs after the vanilla mouse handling, with the screen's scaled size. */
    void mouseInput(int width, int height);

    /** True when the host took the key; false lets the screen's own key handling run. */
    boolean keyTyped(char character, int keyCode);

    /** The screen was closed; the host is not called again for it. */
    void screenClosed();
}
