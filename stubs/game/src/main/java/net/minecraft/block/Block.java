/*
 * Stand-in for the game: a kind of block, with its material, its name and its bounds inside the
 * block space (full cubes: 0 to 1 on every axis).
 */
package net.minecraft.block;

import net.minecraft.block.material.MapColor;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.BlockPos;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class Block {
    /** The blocks by numeric id and name (see Blocks). */
    public static final RegistryNamespaced<ResourceLocation, Block> blockRegistry = new RegistryNamespaced<>();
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

    /** The colour the block shows on maps: its material's. */
    public MapColor getMapColor(IBlockState state) { return blockMaterial.getMaterialMapColor(); }

    public IBlockState getDefaultState() { return defaultState; }

    /** Whether the block fills its space and hides what is behind it (solid materials do). */
    public boolean isOpaqueCube() { return blockMaterial.isSolid(); }

    /** Whether the side facing the neighbour at pos shows: not against an opaque block or the same block. */
    public boolean shouldSideBeRendered(IBlockAccess world, BlockPos pos, net.minecraft.util.EnumFacing side) {
        Block neighbour = world.getBlockState(pos).getBlock();
        return neighbour != this && !neighbour.isOpaqueCube();
    }

    public static Block registerBlock(int id, String textualId, Block block) {
        blockRegistry.register(id, new ResourceLocation(textualId), block);
        return block;
    }

    /** The item that picking the block (middle click) gives: the block's own item form. */
    public Item getItem(World world, BlockPos pos) { return Item.getItemFromBlock(this); }

    public int getDamageValue(World world, BlockPos pos) { return 0; }

    /**
     * The share of the block broken per tick of digging: hardness and the right tool decide it,
     * as in the game (1/30 of 1/hardness with a fitting tool or none needed, 1/100 otherwise).
     */
    public float getPlayerRelativeBlockHardness(EntityPlayer player, World world, BlockPos pos) {
        float hardness = getBlockHardness(world, pos);
        if (hardness < 0.0F) return 0.0F;
        if (hardness == 0.0F) return 1.0F;
        return player.inventory.canHeldItemHarvest(this) ? 1.0F / hardness / 30.0F : 1.0F / hardness / 100.0F;
    }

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
