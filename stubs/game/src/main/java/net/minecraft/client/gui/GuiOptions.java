/*
 * Stand-in for the game: the Options screen of Minecraft 1.8.9, reduced to the one sub-screen the
 * stand-in has ("Controls...") and "Done", which saves the options and goes back.
 */
package net.minecraft.client.gui;

import java.io.IOException;

import net.minecraft.client.settings.GameSettings;

public class GuiOptions extends GuiScreen {
    private final GuiScreen lastScreen;
    private final GameSettings settings;

    public GuiOptions(GuiScreen parent, GameSettings settings) {
        this.lastScreen = parent;
        this.settings = settings;
    }

    @Override
    public void initGui() {
        buttonList.add(new GuiButton(100, width / 2 + 5, height / 6 + 72 - 6, 150, 20, "Controls..."));
        buttonList.add(new GuiButton(200, width / 2 - 100, height / 6 + 168, "Done"));
    }

    @Override
    protected void actionPerformed(GuiButton button) throws IOException {
        if (button.id == 100) {
            settings.saveOptions();
            mc.displayGuiScreen(new GuiControls(this, settings));
        } else if (button.id == 200) {
            settings.saveOptions();
            mc.displayGuiScreen(lastScreen);
        }
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        drawDefaultBackground();
        drawCenteredString(fontRendererObj, "Options", width / 2, 15, 0xFFFFFF);
        super.drawScreen(mouseX, mouseY, partialTicks);
    }
}
