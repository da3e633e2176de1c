/*
 * Stand-in for the game: the screen Minecraft 1.8.9 shows while it connects to a server and logs
 * in, until the server's join builds the world.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

public class GuiConnecting extends GuiScreen {
    private final GuiScreen previousGuiScreen;

    /** Connects to the server at once (handshake and login start); its answers come on the network thread. */
    public GuiConnecting(GuiScreen parent, Minecraft mc, ServerData server) {
        this.previousGuiScreen = parent;
        mc.joinServer(server);
    }

    @Override
    public boolean doesGuiPauseGame() { return false; }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        drawDefaultBackground();
        drawCenteredString(fontRendererObj, "Connecting to the server...", width / 2, height / 2 - 50, 0xFFFFFF);
        super.drawScreen(mouseX, mouseY, partialTicks);
    }
}
