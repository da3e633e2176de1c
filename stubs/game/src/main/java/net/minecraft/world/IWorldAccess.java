/*
 * Stand-in for the game: what the world tells those that watch it (the world renderer) about its
 * changes.
 */
package net.minecraft.world;

import net.minecraft.util.BlockPos;

public interface IWorldAccess {
    /** The block at the position changed. */
    void markBlockForUpdate(BlockPos pos);
}
