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

    /** A block with variants (wool's colours) lists sixteen. */
    @Override
    public void getSubItems(java.util.List<ItemStack> subItems) {
        for (int meta = 0; meta < (hasSubtypes ? 16 : 1); meta++) subItems.add(new ItemStack(this, 1, meta));
    }
}
