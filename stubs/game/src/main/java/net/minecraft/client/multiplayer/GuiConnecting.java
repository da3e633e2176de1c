/*
 * Stand-in for the game: the screen Minecraft 1.8.9 shows while it connects to a server and logs
 * in, until the server's join builds the world. Its Cancel button closes the connection and shows
 * the screen it was opened from again.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.network.NetworkManager;

public class GuiConnecting extends GuiScreen {
    private final GuiScreen previousGuiScreen;
    private final NetworkManager networkManager;

    /** Connects to the server at once (handshake and login start); its answers come on the network thread. */
    public GuiConnecting(GuiScreen parent, Minecraft mc, ServerData server) {
        this.previousGuiScreen = parent;
        this.networkManager = mc.joinServer(server);
    }

    @Override
    public boolean doesGuiPauseGame() { return false; }

    @Override
    public void initGui() {
        buttonList.clear();
        buttonList.add(new GuiButton(0, width / 2 - 100, height / 4 + 120 + 12, "Cancel"));
    }

    @Override
    protected void actionPerformed(GuiButton button) {
        if (button.id == 0) {
            networkManager.closeChannel();
            mc.displayGuiScreen(previousGuiScreen);
        }
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        drawDefaultBackground();
        drawCenteredString(fontRendererObj, "Connecting to the server...", width / 2, height / 2 - 50, 0xFFFFFF);
        super.drawScreen(mouseX, mouseY, partialTicks);
    }
}
