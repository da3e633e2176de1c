/*
 * What the runtime asks of the in-game UI: ticks, key presses, the HUD pass, the click GUI
 * screen's drawing and input, and release. Core's Bridge handler forwards the game's hooks to it;
 * NeutronUi is the implementation.
 */
package neutron.core.ui;

/** The UI as the game's hooks drive it. */
public interface InGameUi {
    /** Toggles the module with this name; unknown names are ignored. */
    void toggleModule(String name);

    /** Once per client tick. */
    void onTick();

    /** A key went down outside any screen (LWJGL key code). */
    void onKeyPressed(int keyCode);

    /** The HUD pass, in framebuffer-independent screen size. */
    void renderHud(int width, int height, float partialTicks);

    /** One frame of the click GUI screen; the pointer is in scaled GUI units. */
    void renderClickGui(int mouseX, int mouseY, int width, int height, float partialTicks);

    void mouseClicked(int mouseX, int mouseY, int button);

    void mouseReleased(int mouseX, int mouseY, int button);

    /** A wheel event; delta is the raw wheel amount. */
    void mouseScrolled(int mouseX, int mouseY, int delta);

    /** A typed key on the click GUI screen; true when the UI closed the screen itself. */
    boolean keyTyped(char character, int keyCode);

    /** The click GUI screen was removed. */
    void onClickGuiClosed();

    /** The game reloaded its resources. */
    void onResourceReload();

    /** Releases everything; later calls do nothing. */
    void dispose();
}
