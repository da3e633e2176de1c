/*
 * Test-only stand-in for the game's GuiScreen under its MCP name, just the members the generated
 * client screens (neutron.core.hook.ScreenClass) override, call or read. It records the vanilla
 * keyTyped so a test can see whether a generated screen fell back to it.
 */
package net.minecraft.client.gui;

public class GuiScreen {
    public int width = 320;
    public int height = 240;
    /** The key code of the last vanilla keyTyped, or -1. */
    public int vanillaKey = -1;

    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
    }

    protected void mouseClicked(int mouseX, int mouseY, int button) {
    }

    protected void mouseReleased(int mouseX, int mouseY, int button) {
    }

    public void handleMouseInput() {
    }

    protected void keyTyped(char character, int keyCode) {
        vanillaKey = keyCode;
    }

    public void onGuiClosed() {
    }

    public boolean doesGuiPauseGame() {
        return true;
    }
}
