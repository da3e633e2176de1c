/*
 * Stand-in for the game: an item the player eats, with the hunger points it restores and its
 * saturation modifier.
 */
package net.minecraft.item;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class ItemFood extends Item {
    private final int healAmount;
    private final float saturationModifier;

    public ItemFood(String name, int amount, float saturation) {
        super(name, 0);
        this.healAmount = amount;
        this.saturationModifier = saturation;
    }

    /** Eating starts while hungry: the player uses the food for 32 ticks. */
    @Override
    public ItemStack onItemRightClick(ItemStack stack, World world, EntityPlayer player) {
        if (player.getFoodStats().needFood()) player.setItemInUse(stack, getMaxItemUseDuration(stack));
        return stack;
    }

    /** Eaten: hunger and saturation go up, one item is used up. */
    @Override
    public ItemStack onItemUseFinish(ItemStack stack, World world, EntityPlayer player) {
        player.getFoodStats().addStats(getHealAmount(stack), getSaturationModifier(stack));
        --stack.stackSize;
        return stack;
    }

    @Override
    public EnumAction getItemUseAction(ItemStack stack) { return EnumAction.EAT; }

    @Override
    public int getMaxItemUseDuration(ItemStack stack) { return 32; }

    public int getHealAmount(ItemStack stack) { return healAmount; }

    public float getSaturationModifier(ItemStack stack) { return saturationModifier; }
}
