/*
 * Stand-in for the game: a kind of block, with its material, its name and its bounds inside the
 * block space (full cubes: 0 to 1 on every axis).
 */
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class Block {
    protected double minX;
    protected double minY;
    protected double minZ;
    protected double maxX = 1.0;
    protected double maxY = 1.0;
    protected double maxZ = 1.0;
    protected final Material blockMaterial;
    protected float blockHardness;
    private final String localizedName;
    private final IBlockState defaultState = () -> this;

    public Block(Material material, String name, float hardness) {
        this.blockMaterial = material;
        this.localizedName = name;
        this.blockHardness = hardness;
    }

    public Material getMaterial() { return blockMaterial; }

    public IBlockState getDefaultState() { return defaultState; }

    public String getLocalizedName() { return localizedName; }

    public float getBlockHardness(World world, BlockPos pos) { return blockHardness; }

    /** Sets the bounds for the block at that position; full cubes keep theirs. */
    public void setBlockBoundsBasedOnState(IBlockAccess world, BlockPos pos) {
    }

    /** The outline the crosshair selection shows: the bounds moved to the position. */
    public AxisAlignedBB getSelectedBoundingBox(World world, BlockPos pos) {
        return new AxisAlignedBB(pos.getX() + minX, pos.getY() + minY, pos.getZ() + minZ,
                pos.getX() + maxX, pos.getY() + maxY, pos.getZ() + maxZ);
    }
}
