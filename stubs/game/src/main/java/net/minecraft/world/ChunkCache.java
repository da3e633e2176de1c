/*
 * Stand-in for the game: a copy of the blocks between two corners of the world that terrain is
 * drawn from, with their light.
 */
package net.minecraft.world;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.BlockPos;

public class ChunkCache implements IBlockAccess {
    protected World worldObj;
    private final BlockPos from;
    private final BlockPos to;

    public ChunkCache(World world, BlockPos from, BlockPos to, int margin) {
        this.worldObj = world;
        this.from = new BlockPos(from.getX() - margin, from.getY() - margin, from.getZ() - margin);
        this.to = new BlockPos(to.getX() + margin, to.getY() + margin, to.getZ() + margin);
    }

    private boolean inside(BlockPos pos) {
        return pos.getX() >= from.getX() && pos.getX() <= to.getX() && pos.getZ() >= from.getZ() && pos.getZ() <= to.getZ();
    }

    @Override
    public IBlockState getBlockState(BlockPos pos) {
        return inside(pos) ? worldObj.getBlockState(pos) : net.minecraft.init.Blocks.air.getDefaultState();
    }

    @Override
    public boolean isAirBlock(BlockPos pos) { return !inside(pos) || worldObj.isAirBlock(pos); }

    /** Sky light in the high half, block light (at least lightValue) in the low half, both times 16. */
    public int getCombinedLight(BlockPos pos, int lightValue) {
        int sky = worldObj.getLightFromNeighborsFor(EnumSkyBlock.SKY, pos);
        int block = Math.max(lightValue, worldObj.getLightFromNeighborsFor(EnumSkyBlock.BLOCK, pos));
        return sky << 20 | block << 4;
    }
}
