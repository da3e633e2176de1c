/*
 * Stand-in for the game: the Multiplayer screen of Minecraft 1.8.9, reached from the title screen.
 * It lists the saved servers (a click selects one) and joins the selected one with "Join Server"
 * over the network, showing the connecting screen; a join that fails (a blocked server, nobody
 * listening) shows why under the list. "Refresh" reads the list again, "Cancel" goes back.
 */
package net.minecraft.client.gui;

import java.io.IOException;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;

public class GuiMultiplayer extends GuiScreen {
    private static final int ROW = 36;
    private final GuiScreen parentScreen;
    private ServerList savedServerList;
    private int selected = -1;
    private String failure;

    public GuiMultiplayer(GuiScreen parentScreen) {
        this.parentScreen = parentScreen;
    }

    @Override
    public void initGui() {
        if (savedServerList == null) savedServerList = new ServerList(mc);
        // The game also has Edit, Delete, Direct Connect and Add Server buttons.
        buttonList.add(new GuiButton(1, width / 2 - 154, height - 52, 100, 20, "Join Server"));
        buttonList.add(new GuiButton(8, width / 2 - 50, height - 52, 100, 20, "Refresh"));
        buttonList.add(new GuiButton(0, width / 2 + 54, height - 52, 100, 20, "Cancel"));
    }

    @Override
    protected void actionPerformed(GuiButton button) throws IOException {
        if (button.id == 1 && selected >= 0) {
            connectToServer(savedServerList.getServerData(selected));
        } else if (button.id == 8) {
            // The game's Refresh instead opens a new Multiplayer screen with the same parent.
            savedServerList.loadServerList();
            selected = -1;
        } else if (button.id == 0) {
            mc.displayGuiScreen(parentScreen);
        }
    }

    private void connectToServer(ServerData server) {
        try {
            failure = null;
            mc.displayGuiScreen(new net.minecraft.client.multiplayer.GuiConnecting(this, mc, server));
        } catch (RuntimeException error) {
            failure = "Can't connect to server: " + error.getMessage();
            System.out.println(failure);
        }
    }

    @Override
    protected void mouseClicked(int mouseX, int mouseY, int mouseButton) throws IOException {
        super.mouseClicked(mouseX, mouseY, mouseButton);
        int row = (mouseY - 32) / ROW;
        if (mouseY >= 32 && mouseX >= width / 2 - 110 && mouseX < width / 2 + 110 && row < savedServerList.countServers()) selected = row;
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        drawDefaultBackground();
        drawCenteredString(fontRendererObj, "Play Multiplayer", width / 2, 20, 0xFFFFFF);
        // Rows show only name and address; the game also pings each server to show its message,
        // player count and latency.
        for (int i = 0; i < savedServerList.countServers(); i++) {
            ServerData server = savedServerList.getServerData(i);
            int top = 32 + i * ROW;
            if (i == selected) drawRect(width / 2 - 110, top, width / 2 + 110, top + ROW - 4, 0xFF808080);
            drawRect(width / 2 - 109, top + 1, width / 2 + 109, top + ROW - 5, 0xFF000000);
            drawString(fontRendererObj, server.serverName, width / 2 - 106, top + 4, 0xFFFFFF);
            drawString(fontRendererObj, server.serverIP, width / 2 - 106, top + 16, 0x808080);
        }
        if (failure != null) drawCenteredString(fontRendererObj, failure, width / 2, height - 64, 0xFF5555);
        super.drawScreen(mouseX, mouseY, partialTicks);
    }
}
