/*
 * Stand-in for the game: a 16 by 16 column of the world at chunk coordinates xPosition,
 * zPosition; its blocks are the world's.
 */
package net.minecraft.world.chunk;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.BlockPos;
import net.minecraft.world.World;

public class Chunk {
    private final World worldObj;
    public final int xPosition;
    public final int zPosition;

    public Chunk(World world, int x, int z) {
        this.worldObj = world;
        this.xPosition = x;
        this.zPosition = z;
    }

    /** One above the highest solid block of the column at x, z (0-15 within the chunk), 0 for none. */
    public int getHeightValue(int x, int z) {
        for (int y = 255; y >= 0; y--) {
            if (!worldObj.isAirBlock(new BlockPos(xPosition * 16 + x, y, zPosition * 16 + z))) return y + 1;
        }
        return 0;
    }

    public IBlockState getBlockState(BlockPos pos) { return worldObj.getBlockState(pos); }

    public boolean isEmpty() { return false; }
}
