/*
 * Stand-in for the game: the fishing rod, held in the hand; the stand-in casts no line.
 */
package net.minecraft.item;

public class ItemFishingRod extends Item {
    public ItemFishingRod() {
        super("Fishing Rod", 64);
        setMaxStackSize(1);
    }
}
