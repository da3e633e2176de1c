/*
 * Stand-in for the game: the screen Minecraft 1.8.9 shows from a server's join until the server
 * places the player, which closes it.
 */
package net.minecraft.client.gui;

import net.minecraft.client.network.NetHandlerPlayClient;

public class GuiDownloadTerrain extends GuiScreen {
    private final NetHandlerPlayClient netHandlerPlayClient;

    public GuiDownloadTerrain(NetHandlerPlayClient netHandler) {
        this.netHandlerPlayClient = netHandler;
    }

    @Override
    public boolean doesGuiPauseGame() { return false; }

    /** Escape does not leave it. */
    @Override
    protected void keyTyped(char typedChar, int keyCode) {
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        drawBackground(0);
        drawCenteredString(fontRendererObj, "Downloading terrain", width / 2, height / 2 - 50, 0xFFFFFF);
        super.drawScreen(mouseX, mouseY, partialTicks);
    }
}
