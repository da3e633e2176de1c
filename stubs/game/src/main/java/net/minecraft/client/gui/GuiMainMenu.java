/*
 * Stand-in for the game: the title screen, shown while the game is in no world: "Singleplayer"
 * joins a new singleplayer world, "Options..." and "Quit Game" as in the game.
 */
package net.minecraft.client.gui;

import java.io.IOException;

public class GuiMainMenu extends GuiScreen {
    @Override
    public void initGui() {
        buttonList.clear();
        buttonList.add(new GuiButton(1, width / 2 - 100, height / 4 + 48, "Singleplayer"));
        buttonList.add(new GuiButton(2, width / 2 - 100, height / 4 + 48 + 24, "Multiplayer"));
        buttonList.add(new GuiButton(0, width / 2 - 100, height / 4 + 48 + 72 + 12, 98, 20, "Options..."));
        buttonList.add(new GuiButton(4, width / 2 + 2, height / 4 + 48 + 72 + 12, 98, 20, "Quit Game"));
    }

    @Override
    protected void actionPerformed(GuiButton button) throws IOException {
        if (button.id == 1) {
            mc.setConnection(null);
        } else if (button.id == 2) {
            mc.displayGuiScreen(new GuiMultiplayer(this));
        } else if (button.id == 0) {
            mc.displayGuiScreen(new GuiOptions(this, mc.gameSettings));
        } else if (button.id == 4) {
            mc.shutdown();
        }
    }

    /** Clicks go to the buttons, as on every screen. */
    @Override
    protected void mouseClicked(int mouseX, int mouseY, int mouseButton) throws IOException {
        super.mouseClicked(mouseX, mouseY, mouseButton);
    }

    /** The panorama behind the title: a plain placeholder sky, from its blue down to a pale horizon. */
    private void renderSkybox(int mouseX, int mouseY, float partialTicks) {
        drawGradientRect(0, 0, width, height, 0xFF8BBDFF, 0xFFDCEBFF);
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        drawDefaultBackground();
        drawCenteredString(fontRendererObj, "Minecraft 1.8.9", width / 2, 30, 0xFFFFFF);
        super.drawScreen(mouseX, mouseY, partialTicks);
    }
}
