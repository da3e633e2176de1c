/*
 * Stand-in for the game: the item form of a block (stone, planks, wool, ...).
 */
package net.minecraft.item;

public class ItemBlock extends Item {
    public ItemBlock(String name) {
        super(name, 0);
    }
}
