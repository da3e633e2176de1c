/*
 * Stand-in for the game: an item kind, known by its name and its durability.
 */
package net.minecraft.item;

public class Item {
    private final String name;
    private final int maxDamage;

    public Item(String name, int maxDamage) {
        this.name = name;
        this.maxDamage = maxDamage;
    }

    public int getMaxDamage() { return maxDamage; }

    public String getItemStackDisplayName(ItemStack stack) { return name; }
}
