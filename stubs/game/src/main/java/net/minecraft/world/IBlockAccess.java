/*
 * Stand-in for the game: read access to the blocks of a world.
 */
package net.minecraft.world;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.BlockPos;

public interface IBlockAccess {
    IBlockState getBlockState(BlockPos pos);

    boolean isAirBlock(BlockPos pos);
}
