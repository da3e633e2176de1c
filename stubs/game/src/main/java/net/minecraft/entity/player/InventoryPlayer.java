/*
 * Stand-in for the game: the player's inventory: 36 main slots (the first 9 are the hotbar) and 4
 * armour slots (boots first, helmet last).
 */
package net.minecraft.entity.player;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;

public class InventoryPlayer {
    public ItemStack[] mainInventory = new ItemStack[36];
    public ItemStack[] armorInventory = new ItemStack[4];
    public int currentItem;
    public EntityPlayer player;

    public InventoryPlayer(EntityPlayer player) {
        this.player = player;
    }

    /** The stack the mouse holds in an inventory screen, or null. */
    private ItemStack itemStack;

    public ItemStack getCurrentItem() { return mainInventory[currentItem]; }

    public ItemStack getItemStack() { return itemStack; }

    /** Whether the held item (or the bare hand) harvests the block. */
    public boolean canHeldItemHarvest(Block block) {
        if (block.getMaterial().isToolNotRequired()) return true;
        ItemStack held = getCurrentItem();
        return held != null && held.getItem().canHarvestBlock(block);
    }

    public void setItemStack(ItemStack stack) { this.itemStack = stack; }

    /** Puts the stack into the first empty main slot; false when all are full. */
    public boolean addItemStackToInventory(ItemStack stack) {
        for (int slot = 0; slot < mainInventory.length; slot++) {
            if (mainInventory[slot] == null) {
                mainInventory[slot] = stack;
                return true;
            }
        }
        return false;
    }

    /** Wheel scrolling: one hotbar slot per event, wrapping round. */
    public void changeCurrentItem(int direction) {
        if (direction > 0) direction = 1;
        if (direction < 0) direction = -1;
        currentItem = Math.floorMod(currentItem - direction, 9);
    }
}
