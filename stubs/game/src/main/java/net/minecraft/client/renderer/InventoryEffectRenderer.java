/*
 * Stand-in for the game: an inventory screen that lists the player's potion effects at its left
 * and moves the panel right to make room while there are any.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.potion.PotionEffect;

/**
 * Each effect is a grey box with its potion id and level as plain text, 33 pixels apart however
 * many there are; the game draws icons and translated names and packs more than five closer.
 */
public abstract class InventoryEffectRenderer extends GuiContainer {
    private boolean hasActivePotionEffects;

    @Override
    public void initGui() {
        super.initGui();
        updateActivePotionEffects();
    }

    protected void updateActivePotionEffects() {
        if (!mc.thePlayer.getActivePotionEffects().isEmpty()) {
            guiLeft = 160 + (width - xSize - 200) / 2;
            hasActivePotionEffects = true;
        } else {
            guiLeft = (width - xSize) / 2;
            hasActivePotionEffects = false;
        }
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        super.drawScreen(mouseX, mouseY, partialTicks);
        if (hasActivePotionEffects) drawActivePotionEffects();
    }

    private void drawActivePotionEffects() {
        int x = guiLeft - 124;
        int y = guiTop;
        for (PotionEffect effect : mc.thePlayer.getActivePotionEffects()) {
            drawRect(x, y, x + 120, y + 32, 0xC0303030);
            int seconds = effect.getDuration() / 20;
            fontRendererObj.drawStringWithShadow("Effect " + effect.getPotionID() + " " + (effect.getAmplifier() + 1), x + 8, y + 6,
                    0xFFFFFF);
            fontRendererObj.drawStringWithShadow(String.format("%d:%02d", seconds / 60, seconds % 60), x + 8, y + 16, 0x7F7F7F);
            y += 33;
        }
    }
}
