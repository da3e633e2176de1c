/*
 * Stand-in for the game: a sword. Holding the use key blocks with it (the player's item in use)
 * until the key is let go.
 */
package net.minecraft.item;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class ItemSword extends Item {
    public ItemSword(String name, int maxDamage) {
        super(name, maxDamage);
        setMaxStackSize(1);
    }

    @Override
    public ItemStack onItemRightClick(ItemStack stack, World world, EntityPlayer player) {
        player.setItemInUse(stack, getMaxItemUseDuration(stack));
        return stack;
    }

    @Override
    public EnumAction getItemUseAction(ItemStack stack) { return EnumAction.BLOCK; }

    @Override
    public int getMaxItemUseDuration(ItemStack stack) { return 72000; }
}
