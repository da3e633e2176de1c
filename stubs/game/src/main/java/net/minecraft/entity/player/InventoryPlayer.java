/*
 * Stand-in for the game: the player's inventory: 36 main slots (the first 9 are the hotbar) and 4
 * armour slots (boots first, helmet last).
 */
package net.minecraft.entity.player;

import net.minecraft.item.ItemStack;

public class InventoryPlayer {
    public ItemStack[] mainInventory = new ItemStack[36];
    public ItemStack[] armorInventory = new ItemStack[4];
    public int currentItem;
    public EntityPlayer player;

    public InventoryPlayer(EntityPlayer player) {
        this.player = player;
    }

    public ItemStack getCurrentItem() { return mainInventory[currentItem]; }

    /** Wheel scrolling: one hotbar slot per event, wrapping round. */
    public void changeCurrentItem(int direction) {
        if (direction > 0) direction = 1;
        if (direction < 0) direction = -1;
        currentItem = Math.floorMod(currentItem - direction, 9);
    }
}
