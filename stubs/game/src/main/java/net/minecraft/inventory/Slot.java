/*
 * Stand-in for the game: one slot of an inventory screen at a position inside the panel: a main
 * slot of the player's inventory (index 0-35) or an armour slot (36 boots ... 39 helmet).
 */
package net.minecraft.inventory;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

public class Slot {
    private final InventoryPlayer inventory;
    private final int slotIndex;
    public int xDisplayPosition;
    public int yDisplayPosition;

    public Slot(InventoryPlayer inventory, int index, int x, int y) {
        this.inventory = inventory;
        this.slotIndex = index;
        this.xDisplayPosition = x;
        this.yDisplayPosition = y;
    }

    public ItemStack getStack() {
        return slotIndex < 36 ? inventory.mainInventory[slotIndex] : inventory.armorInventory[slotIndex - 36];
    }

    public void putStack(ItemStack stack) {
        if (slotIndex < 36) inventory.mainInventory[slotIndex] = stack;
        else inventory.armorInventory[slotIndex - 36] = stack;
    }

    public boolean getHasStack() { return getStack() != null; }

    public int getSlotIndex() { return slotIndex; }
}
