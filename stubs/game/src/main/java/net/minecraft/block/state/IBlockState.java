/*
 * Stand-in for the game: a block with its properties at one position; the stand-in's blocks have
 * one state each.
 */
package net.minecraft.block.state;

import net.minecraft.block.Block;

public interface IBlockState {
    Block getBlock();
}
