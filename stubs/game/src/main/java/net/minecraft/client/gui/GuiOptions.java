/*
 * Stand-in for the game: the Options screen of Minecraft 1.8.9, reduced to the field of view and
 * brightness sliders, the sub-screens the stand-in has ("Music & Sounds...", "Controls...",
 * "Resource Packs...") and "Done", which saves the options and goes back.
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
        buttonList.add(new GuiOptionSlider(0, width / 2 - 155, height / 6 - 12, "FOV", 30F, 110F, settings.fovSetting, value -> settings.fovSetting = value));
        // The game keeps brightness in Video Settings, not here, and its Options screen has many
        // more buttons than this stub, such as Video Settings, Language and Chat.
        buttonList.add(new GuiSlider(value -> settings.gammaSetting = value, 1, width / 2 + 5, height / 6 - 12, "Brightness", 0F, 1F, settings.gammaSetting));
        buttonList.add(new GuiButton(106, width / 2 - 155, height / 6 + 72 - 6, 150, 20, "Music & Sounds..."));
        buttonList.add(new GuiButton(105, width / 2 - 155, height / 6 + 96 - 6, 150, 20, "Resource Packs..."));
        buttonList.add(new GuiButton(100, width / 2 + 5, height / 6 + 72 - 6, 150, 20, "Controls..."));
        buttonList.add(new GuiButton(200, width / 2 - 100, height / 6 + 168, "Done"));
    }

    @Override
    protected void actionPerformed(GuiButton button) throws IOException {
        if (button.id == 106) {
            mc.displayGuiScreen(new GuiScreenOptionsSounds(this, settings));
        } else if (button.id == 105) {
            mc.displayGuiScreen(new GuiScreenResourcePacks(this));
        } else if (button.id == 100) {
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
