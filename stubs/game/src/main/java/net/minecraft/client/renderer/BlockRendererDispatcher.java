/*
 * Stand-in for the game: finds a block's model and has BlockModelRenderer draw it. The models are
 * cubes baked from the block atlas (the block's sprite: minecraft:blocks/<name>, water's
 * blocks/water_still), baked again after each stitch. Stone has an alternative model, mirrored,
 * which every other stone block takes by its place while the options allow alternatives.
 */
package net.minecraft.client.renderer;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.init.Blocks;
import net.minecraft.util.BlockPos;
import net.minecraft.world.IBlockAccess;

public class BlockRendererDispatcher {
    private final BlockModelRenderer blockModelRenderer = new BlockModelRenderer();
    private final TextureMap textureMap;
    private final Map<Block, IBakedModel> models = new IdentityHashMap<>();
    private final Map<Block, IBakedModel> mirroredModels = new IdentityHashMap<>();

    public BlockRendererDispatcher(TextureMap textureMap) {
        this.textureMap = textureMap;
    }

    /** Drops the baked models, after the atlas was stitched again. */
    public void onResourceManagerReload() {
        models.clear();
        mirroredModels.clear();
    }

    public IBakedModel getModelFromBlockState(IBlockState state, IBlockAccess world, BlockPos pos) {
        boolean mirrored = state.getBlock() == Blocks.stone && pos != null && (pos.getX() + pos.getY() + pos.getZ() & 1) != 0
                && Minecraft.getMinecraft().gameSettings.allowBlockAlternatives;
        return (mirrored ? mirroredModels : models).computeIfAbsent(state.getBlock(), block -> {
            String name = Block.blockRegistry.getNameForObject(block).getResourcePath();
            String sprite = "minecraft:blocks/" + (name.equals("water") ? "water_still" : name);
            return new SimpleBakedModel(textureMap.registerSprite(new net.minecraft.util.ResourceLocation(sprite)),
                    block.isOpaqueCube(), mirrored);
        });
    }

    public boolean renderBlock(IBlockState state, BlockPos pos, IBlockAccess world, WorldRenderer worldRenderer) {
        return blockModelRenderer.renderModel(world, getModelFromBlockState(state, world, pos), state, pos, worldRenderer);
    }

    public BlockModelRenderer getBlockModelRenderer() { return blockModelRenderer; }
}
