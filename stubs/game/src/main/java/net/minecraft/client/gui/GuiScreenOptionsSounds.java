/*
 * Stand-in for the game: the "Music & Sounds" screen of Minecraft 1.8.9's options: a volume slider
 * for every sound category (the master volume across the top), and "Done", which saves the
 * options and goes back.
 */
package net.minecraft.client.gui;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundCategory;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.MathHelper;
import org.lwjgl.opengl.GL11;

public class GuiScreenOptionsSounds extends GuiScreen {
    private final GuiScreen parent;
    private final GameSettings settings;

    public GuiScreenOptionsSounds(GuiScreen parent, GameSettings settings) {
        this.parent = parent;
        this.settings = settings;
    }

    @Override
    public void initGui() {
        buttonList.add(new Button(SoundCategory.MASTER.getCategoryId(), width / 2 - 155, height / 6 - 12, SoundCategory.MASTER, true));
        int slot = 2;
        for (SoundCategory category : SoundCategory.values()) {
            if (category == SoundCategory.MASTER) continue;
            buttonList.add(new Button(category.getCategoryId(), width / 2 - 155 + slot % 2 * 160, height / 6 - 12 + 24 * (slot / 2), category, false));
            slot++;
        }
        buttonList.add(new GuiButton(200, width / 2 - 100, height / 6 + 168, "Done"));
    }

    @Override
    protected void actionPerformed(GuiButton button) throws IOException {
        if (button.id == 200) {
            settings.saveOptions();
            mc.displayGuiScreen(parent);
        }
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        drawDefaultBackground();
        // The title is a fixed English string in this stub; Minecraft looks it up in the language
        // files, so it follows the chosen language.
        drawCenteredString(fontRendererObj, "Music & Sound Options", width / 2, 15, 0xFFFFFF);
        super.drawScreen(mouseX, mouseY, partialTicks);
    }

    /** One category's volume slider: a press sets the volume under the mouse, the knob follows it while held. */
    class Button extends GuiButton {
        private final SoundCategory category;
        private final String categoryName;
        public float volume;
        public boolean pressed;

        Button(int id, int x, int y, SoundCategory category, boolean master) {
            super(id, x, y, master ? 310 : 150, 20, "");
            this.category = category;
            String name = category.getCategoryName();
            // The label is the category's id with a capital first letter; Minecraft shows the
            // category's translated name and a translated word for off.
            this.categoryName = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            this.volume = settings.getSoundLevel(category);
            this.displayString = label();
        }

        private String label() {
            return categoryName + ": " + (volume == 0 ? "OFF" : (int) (volume * 100) + "%");
        }

        @Override
        protected int getHoverState(boolean mouseOver) {
            return 0;
        }

        @Override
        protected void mouseDragged(Minecraft mc, int mouseX, int mouseY) {
            if (!visible) return;
            if (pressed) slide(mc, mouseX);
            mc.getTextureManager().bindTexture(buttonTextures);
            GL11.glColor4f(0.8F, 0.8F, 0.8F, 1);
            drawTexturedModalRect(xPosition + (int) (volume * (width - 8)), yPosition, 0, 66, 8, 20);
            GL11.glColor4f(1, 1, 1, 1);
        }

        @Override
        public boolean mousePressed(Minecraft mc, int mouseX, int mouseY) {
            if (!super.mousePressed(mc, mouseX, mouseY)) return false;
            slide(mc, mouseX);
            pressed = true;
            return true;
        }

        @Override
        public void mouseReleased(int mouseX, int mouseY) {
            // This stub only clears the drag flag on release; Minecraft also plays the
            // button-press sound when a held slider is let go.
            pressed = false;
        }

        private void slide(Minecraft mc, int mouseX) {
            volume = MathHelper.clamp_float((mouseX - (xPosition + 4)) / (float) (width - 8), 0F, 1F);
            settings.setSoundLevel(category, volume);
            mc.getSoundHandler().setSoundLevel(category, volume);
            displayString = label();
        }
    }
}
