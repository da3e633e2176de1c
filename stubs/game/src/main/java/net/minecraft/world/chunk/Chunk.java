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

    /** The block at x, y, z of this chunk (x and z taken within it, 0-15). */
    public net.minecraft.block.Block getBlock(int x, int y, int z) {
        return worldObj.getBlockState(new BlockPos(xPosition * 16 + (x & 15), y, zPosition * 16 + (z & 15))).getBlock();
    }

    /** The light of that kind at the position. */
    public int getLightFor(net.minecraft.world.EnumSkyBlock type, BlockPos pos) { return worldObj.getLightFor(type, pos); }

    /** The lowest y of the highest 16-block section that holds a block; 0 for none. */
    public int getTopFilledSegment() {
        int top = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) top = Math.max(top, getHeightValue(x, z) - 1);
        }
        return Math.max(0, top) >> 4 << 4;
    }

    public boolean isEmpty() { return false; }
}
