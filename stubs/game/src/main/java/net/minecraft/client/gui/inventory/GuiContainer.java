/*
 * Stand-in for the game: the base of inventory screens: a panel of xSize by ySize in the middle
 * of the screen (guiLeft, guiTop) over the darkened world, with slots of 18 pixels; the stack
 * held by the mouse follows the cursor. Clicking a slot picks up or puts down its stack.
 */
package net.minecraft.client.gui.inventory;

import java.io.IOException;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import org.lwjgl.input.Keyboard;

public abstract class GuiContainer extends GuiScreen {
    protected int xSize = 176;
    protected int ySize = 166;
    protected int guiLeft;
    protected int guiTop;
    /** The slots of the screen, positioned inside the panel. */
    protected final java.util.List<Slot> inventorySlots = new java.util.ArrayList<>();

    @Override
    public void initGui() {
        super.initGui();
        guiLeft = (width - xSize) / 2;
        guiTop = (height - ySize) / 2;
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        drawDefaultBackground();
        drawGuiContainerBackgroundLayer(partialTicks, mouseX, mouseY);
        super.drawScreen(mouseX, mouseY, partialTicks);
        ItemStack held = mc.thePlayer.inventory.getItemStack();
        if (held != null) drawStack(held, mouseX - 8, mouseY - 8);
        Slot hovered = getSlotAtPosition(mouseX, mouseY);
        if (held == null && hovered != null && hovered.getHasStack()) renderToolTip(hovered.getStack(), mouseX, mouseY);
    }

    /** The slot under the mouse, or null. */
    private Slot getSlotAtPosition(int x, int y) {
        for (Slot slot : inventorySlots) {
            int left = guiLeft + slot.xDisplayPosition, top = guiTop + slot.yDisplayPosition;
            if (x >= left - 1 && x < left + 17 && y >= top - 1 && y < top + 17) return slot;
        }
        return null;
    }

    /** The panel and its slots. */
    protected abstract void drawGuiContainerBackgroundLayer(float partialTicks, int mouseX, int mouseY);

    /** A slot's square at x, y (screen pixels) with its stack. */
    protected void drawSlot(ItemStack stack, int x, int y) {
        drawRect(x - 1, y - 1, x + 17, y + 17, 0xFF373737);
        drawRect(x, y, x + 17, y + 17, 0xFFFFFFFF);
        drawRect(x, y, x + 16, y + 16, 0xFF8B8B8B);
        if (stack != null) drawStack(stack, x, y);
    }

    protected void drawStack(ItemStack stack, int x, int y) {
        drawRect(x + 2, y + 2, x + 14, y + 14, 0xFF000000 | 0x404040 + (stack.getDisplayName().hashCode() & 0xBFBFBF));
        if (stack.stackSize > 1) {
            String count = String.valueOf(stack.stackSize);
            fontRendererObj.drawStringWithShadow(count, x + 17 - fontRendererObj.getStringWidth(count), y + 9, 0xFFFFFF);
        }
    }

    @Override
    protected void keyTyped(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE || keyCode == mc.gameSettings.keyBindInventory.getKeyCode()) {
            mc.displayGuiScreen(null);
        }
    }

    @Override
    public void onGuiClosed() {
        // A stack still held by the mouse goes back into the inventory.
        ItemStack held = mc.thePlayer.inventory.getItemStack();
        if (held != null) {
            mc.thePlayer.inventory.addItemStackToInventory(held);
            mc.thePlayer.inventory.setItemStack(null);
        }
    }

    @Override
    public boolean doesGuiPauseGame() { return false; }
}
