/*
 * Stand-in for the game: the item form of a block (stone, planks, wool, ...).
 */
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemBlock extends Item {
    /** The block this item places, or null for a block the stand-in's world has no kind of. */
    protected Block block;

    public ItemBlock(String name) {
        super(name, 0);
    }

    public ItemBlock(Block block) {
        super(block.getLocalizedName(), 0);
        this.block = block;
    }

    public Block getBlock() { return block; }
}
