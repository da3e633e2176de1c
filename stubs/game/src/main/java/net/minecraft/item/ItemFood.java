/*
 * Stand-in for the game: an item the player eats, with the hunger points it restores and its
 * saturation modifier.
 */
package net.minecraft.item;

public class ItemFood extends Item {
    private final int healAmount;
    private final float saturationModifier;

    public ItemFood(String name, int amount, float saturation) {
        super(name, 0);
        this.healAmount = amount;
        this.saturationModifier = saturation;
    }

    public int getHealAmount(ItemStack stack) { return healAmount; }

    public float getSaturationModifier(ItemStack stack) { return saturationModifier; }
}
