/*
 * Stand-in for the game: the player's inventory (E): four armour slots, the 27 storage slots and
 * the hotbar.
 */
package net.minecraft.client.gui.inventory;

import java.io.IOException;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.client.renderer.InventoryEffectRenderer;
import net.minecraft.inventory.Slot;

public class GuiInventory extends InventoryEffectRenderer {
    public GuiInventory(EntityPlayer player) {
        this.allowUserInput = true;
        for (int i = 0; i < 4; i++) inventorySlots.add(new Slot(player.inventory, 39 - i, 8, 8 + i * 18));
        for (int slot = 0; slot < 36; slot++) {
            inventorySlots.add(new Slot(player.inventory, slot, 8 + slot % 9 * 18, slot < 9 ? 142 : 84 + (slot / 9 - 1) * 18));
        }
    }

    @Override
    protected void drawGuiContainerBackgroundLayer(float partialTicks, int mouseX, int mouseY) {
        drawRect(guiLeft, guiTop, guiLeft + xSize, guiTop + ySize, 0xFFC6C6C6);
        InventoryPlayer inventory = mc.thePlayer.inventory;
        for (int i = 0; i < 4; i++) drawSlot(inventory.armorInventory[3 - i], guiLeft + 8, guiTop + 8 + i * 18);
        for (int slot = 0; slot < 36; slot++) drawSlot(inventory.mainInventory[slot], slotX(slot), slotY(slot));
        fontRendererObj.drawString("Crafting", guiLeft + 86, guiTop + 16, 0x404040);
    }

    private int slotX(int slot) { return guiLeft + 8 + slot % 9 * 18; }

    /** Storage rows first (slots 9-35), the hotbar (0-8) at the bottom. */
    private int slotY(int slot) { return slot < 9 ? guiTop + 142 : guiTop + 84 + (slot / 9 - 1) * 18; }

    @Override
    protected void mouseClicked(int mouseX, int mouseY, int mouseButton) throws IOException {
        super.mouseClicked(mouseX, mouseY, mouseButton);
        InventoryPlayer inventory = mc.thePlayer.inventory;
        for (int slot = 0; slot < 36; slot++) {
            int x = slotX(slot), y = slotY(slot);
            if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                ItemStack held = inventory.getItemStack();
                inventory.setItemStack(inventory.mainInventory[slot]);
                inventory.mainInventory[slot] = held;
            }
        }
    }
}
