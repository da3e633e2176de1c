/*
 * Stand-in for the game: the in-game HUD of Minecraft 1.8.9: crosshair, hotbar with the held
 * item's name, chat, and the F3 debug text. renderGameOverlay draws it over the world each frame.
 */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import org.lwjgl.opengl.GL11;

public class GuiIngame extends Gui {
    protected final Minecraft mc;
    private final GuiNewChat persistantChatGUI;
    private final GuiOverlayDebug overlayDebug;
    protected int updateCounter;

    public GuiIngame(Minecraft mc) {
        this.mc = mc;
        this.persistantChatGUI = new GuiNewChat(mc);
        this.overlayDebug = new GuiOverlayDebug(mc);
    }

    public void renderGameOverlay(float partialTicks) {
        ScaledResolution resolution = new ScaledResolution(mc);
        int width = resolution.getScaledWidth();
        int height = resolution.getScaledHeight();
        mc.entityRenderer.setupOverlayRendering();
        if (showCrosshair()) {
            drawRect(width / 2 - 4, height / 2, width / 2 + 5, height / 2 + 1, 0xE0FFFFFF);
            drawRect(width / 2, height / 2 - 4, width / 2 + 1, height / 2 + 5, 0xE0FFFFFF);
        }
        renderTooltip(resolution, partialTicks);
        GL11.glPushMatrix();
        GL11.glTranslatef(2, height - 48, 0);
        persistantChatGUI.drawChat(updateCounter);
        GL11.glPopMatrix();
        if (mc.gameSettings.showDebugInfo) overlayDebug.renderDebugInfo(resolution);
    }

    protected boolean showCrosshair() {
        return !mc.gameSettings.showDebugInfo;
    }

    /** The hotbar: nine slots with the selected one framed, and the held item's name above it. */
    protected void renderTooltip(ScaledResolution resolution, float partialTicks) {
        if (mc.thePlayer == null) return;
        InventoryPlayer inventory = mc.thePlayer.inventory;
        int left = resolution.getScaledWidth() / 2 - 91;
        int top = resolution.getScaledHeight() - 22;
        drawRect(left, top, left + 182, top + 22, 0x80000000);
        for (int slot = 0; slot < 9; slot++) {
            int x = left + 1 + slot * 20;
            if (slot == inventory.currentItem) drawRect(x - 1, top, x + 21, top + 22, 0xFFFFFFFF);
            drawRect(x + 1, top + 2, x + 19, top + 20, 0xFF8B8B8B);
            ItemStack stack = inventory.mainInventory[slot];
            if (stack != null) {
                drawRect(x + 4, top + 5, x + 16, top + 17, 0xFF4E6A9C);
                if (stack.stackSize > 1) {
                    String count = String.valueOf(stack.stackSize);
                    mc.fontRendererObj.drawStringWithShadow(count, x + 19 - mc.fontRendererObj.getStringWidth(count),
                            top + 11, 0xFFFFFF);
                }
            }
        }
        ItemStack held = inventory.getCurrentItem();
        if (held != null) drawCenteredString(mc.fontRendererObj, held.getDisplayName(),
                resolution.getScaledWidth() / 2, top - 12, 0xFFFFFF);
    }

    public void updateTick() {
        ++updateCounter;
    }

    public GuiNewChat getChatGUI() { return persistantChatGUI; }

    public int getUpdateCounter() { return updateCounter; }
}
