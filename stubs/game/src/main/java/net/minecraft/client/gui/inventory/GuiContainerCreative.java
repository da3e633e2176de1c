/*
 * Stand-in for the game: the creative inventory (the inventory key in creative mode): every item
 * the game knows, with its variants, in a grid of nine by five that the mouse wheel scrolls, above
 * the hotbar. Clicking an item takes a full stack of it on the mouse; clicking a hotbar slot puts
 * the stack there (and takes what was in it), clicking the grid with a stack throws it away.
 */
package net.minecraft.client.gui.inventory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.InventoryEffectRenderer;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import org.lwjgl.input.Mouse;

public class GuiContainerCreative extends InventoryEffectRenderer {
    private static final int COLUMNS = 9, ROWS = 5;
    private final List<ItemStack> itemList = new ArrayList<>();
    /** The first row of the list the grid shows. */
    private int currentScroll;

    public GuiContainerCreative(EntityPlayer player) {
        this.allowUserInput = true;
        this.xSize = 195;
        this.ySize = 136;
        for (Item item : Item.itemRegistry) item.getSubItems(itemList);
        for (int i = 0; i < COLUMNS * ROWS; i++) inventorySlots.add(new ListSlot(i, 9 + i % COLUMNS * 18, 18 + i / COLUMNS * 18));
        for (int slot = 0; slot < 9; slot++) inventorySlots.add(new Slot(player.inventory, slot, 9 + slot * 18, 112));
    }

    /** One place of the grid, showing the list's item at that place in the scrolled list. */
    private final class ListSlot extends Slot {
        private final int place;

        ListSlot(int place, int x, int y) {
            super(null, -1, x, y);
            this.place = place;
        }

        @Override
        public ItemStack getStack() {
            int index = currentScroll * COLUMNS + place;
            return index < itemList.size() ? itemList.get(index) : null;
        }

        @Override
        public void putStack(ItemStack stack) {
        }
    }

    private int rows() { return (itemList.size() + COLUMNS - 1) / COLUMNS; }

    @Override
    public void handleMouseInput() throws IOException {
        super.handleMouseInput();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0 && rows() > ROWS) currentScroll = Math.max(0, Math.min(rows() - ROWS, currentScroll - Integer.signum(wheel)));
    }

    @Override
    protected void drawGuiContainerBackgroundLayer(float partialTicks, int mouseX, int mouseY) {
        drawRect(guiLeft, guiTop, guiLeft + xSize, guiTop + ySize, 0xFFC6C6C6);
        fontRendererObj.drawString("Creative Inventory", guiLeft + 8, guiTop + 6, 0x404040);
        for (Slot slot : inventorySlots) drawSlot(slot.getStack(), guiLeft + slot.xDisplayPosition, guiTop + slot.yDisplayPosition);
        // The scroll bar beside the grid.
        int bar = ROWS * 18 - 15, top = guiTop + 18 + (rows() > ROWS ? bar * currentScroll / (rows() - ROWS) : 0);
        drawRect(guiLeft + 175, guiTop + 18, guiLeft + 187, guiTop + 18 + ROWS * 18, 0xFF8B8B8B);
        drawRect(guiLeft + 175, top, guiLeft + 187, top + 15, rows() > ROWS ? 0xFFEEEEEE : 0xFFA0A0A0);
    }

    @Override
    protected void mouseClicked(int mouseX, int mouseY, int mouseButton) throws IOException {
        super.mouseClicked(mouseX, mouseY, mouseButton);
        InventoryPlayer inventory = mc.thePlayer.inventory;
        for (Slot slot : inventorySlots) {
            int x = guiLeft + slot.xDisplayPosition, y = guiTop + slot.yDisplayPosition;
            if (mouseX < x || mouseX >= x + 16 || mouseY < y || mouseY >= y + 16) continue;
            ItemStack held = inventory.getItemStack();
            if (slot instanceof ListSlot) {
                ItemStack item = slot.getStack();
                inventory.setItemStack(held == null && item != null
                        ? new ItemStack(item.getItem(), item.getItem().getItemStackLimit(), item.getMetadata()) : null);
            } else {
                inventory.setItemStack(slot.getStack());
                slot.putStack(held);
            }
        }
    }

    /** The stack's name and lore, as the other screens show them. */
    @Override
    protected void renderToolTip(ItemStack stack, int x, int y) {
        List<String> lines = new ArrayList<>();
        lines.add(stack.getDisplayName());
        for (String line : stack.getLore()) lines.add("\u00a75\u00a7o" + line);
        this.drawHoveringText(lines, x, y);
    }
}
