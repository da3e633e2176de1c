/*
 * Stand-in for the game: what the player does to the world, as the client tells the server:
 * attacking an entity and using the held item. The stand-in's server applies it at once.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class PlayerControllerMP {
    /** The game mode: creative (the `gamemode` command) or survival. */
    private boolean creativeMode;

    public boolean isInCreativeMode() { return creativeMode; }

    /** In creative mode the inventory key opens the creative inventory and pick-block fills the hand. */
    public void setCreativeMode(EntityPlayer player, boolean creative) {
        creativeMode = creative;
        player.capabilities.isCreativeMode = creative;
    }

    /** A left click on an entity: the player hits it with the held item. */
    public void attackEntity(EntityPlayer playerIn, Entity targetEntity) {
        if (!playerIn.isSpectator()) playerIn.attackTargetEntityWithCurrentItem(targetEntity);
    }

    /** Uses the held stack; true when that changed the stack (eaten, drunk, ...). */
    public boolean sendUseItem(EntityPlayer playerIn, World worldIn, ItemStack itemStackIn) {
        int size = itemStackIn.stackSize;
        ItemStack left = itemStackIn.useItemRightClick(worldIn, playerIn);
        if (left != itemStackIn || left != null && left.stackSize != size) {
            playerIn.inventory.mainInventory[playerIn.inventory.currentItem] = left;
            if (left == null || left.stackSize <= 0) playerIn.inventory.mainInventory[playerIn.inventory.currentItem] = null;
            return true;
        }
        return false;
    }
}
