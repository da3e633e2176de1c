/*
 * Stand-in for the game: the pause menu that Escape opens in game, with "Back to Game", "Options..."
 * and "Save and Quit to Title", which leaves the world for the title screen.
 */
package net.minecraft.client.gui;

import java.io.IOException;

public class GuiIngameMenu extends GuiScreen {
    @Override
    public void initGui() {
        buttonList.clear();
        buttonList.add(new GuiButton(4, width / 2 - 100, height / 4 + 24 - 16, "Back to Game"));
        buttonList.add(new GuiButton(1, width / 2 - 100, height / 4 + 120 - 16, "Save and Quit to Title"));
        buttonList.add(new GuiButton(0, width / 2 - 100, height / 4 + 96 - 16, "Options..."));
    }

    @Override
    protected void actionPerformed(GuiButton button) throws IOException {
        if (button.id == 4) {
            mc.displayGuiScreen(null);
            mc.setIngameFocus();
        } else if (button.id == 0) {
            mc.displayGuiScreen(new GuiOptions(this, mc.gameSettings));
        } else if (button.id == 1) {
            mc.loadWorld(null);
        }
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        drawDefaultBackground();
        drawCenteredString(fontRendererObj, "Game menu", width / 2, 40, 0xFFFFFF);
        super.drawScreen(mouseX, mouseY, partialTicks);
    }
}
