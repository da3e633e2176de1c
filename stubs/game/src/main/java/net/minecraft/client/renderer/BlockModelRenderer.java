/*
 * Stand-in for the game: draws a block's model into the world renderer, side by side, leaving out
 * a side hidden by its neighbour. Opaque models go through renderModelAmbientOcclusion, which
 * darkens a side by the solid blocks around its neighbour's place; others through
 * renderModelStandard, which shades by side only.
 */
package net.minecraft.client.renderer;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.IBakedModel;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.BlockPos;
import net.minecraft.util.EnumFacing;
import net.minecraft.world.IBlockAccess;

public class BlockModelRenderer {
    public boolean renderModel(IBlockAccess world, IBakedModel model, IBlockState state, BlockPos pos,
            WorldRenderer worldRenderer) {
        // The occlusion path is chosen by the model alone in this stub; the game also requires the
        // ambient occlusion option and a block that gives off no light.
        return model.isAmbientOcclusion()
                ? renderModelAmbientOcclusion(world, model, state.getBlock(), pos, worldRenderer, true)
                : renderModelStandard(world, model, state.getBlock(), pos, worldRenderer, true);
    }

    public boolean renderModelAmbientOcclusion(IBlockAccess world, IBakedModel model, Block block, BlockPos pos,
            WorldRenderer worldRenderer, boolean checkSides) {
        boolean rendered = false;
        // Only the six face quad lists are drawn here, darkened by counting neighbouring blocks;
        // the game also draws the model's general quads and blends the light values of the blocks
        // around each vertex.
        for (EnumFacing facing : EnumFacing.values()) {
            List<BakedQuad> quads = model.getFaceQuads(facing);
            BlockPos side = offset(pos, facing);
            if (!quads.isEmpty() && (!checkSides || block.shouldSideBeRendered(world, side, facing))) {
                int solid = 0;
                for (EnumFacing around : EnumFacing.values()) {
                    if (around.getFrontOffsetX() * facing.getFrontOffsetX() + around.getFrontOffsetY() * facing.getFrontOffsetY()
                            + around.getFrontOffsetZ() * facing.getFrontOffsetZ() == 0 && !world.isAirBlock(offset(side, around))) solid++;
                }
                renderQuads(worldRenderer, pos, quads, shade(facing) * (1.0F - 0.12F * solid));
                rendered = true;
            }
        }
        return rendered;
    }

    public boolean renderModelStandard(IBlockAccess world, IBakedModel model, Block block, BlockPos pos,
            WorldRenderer worldRenderer, boolean checkSides) {
        boolean rendered = false;
        for (EnumFacing facing : EnumFacing.values()) {
            List<BakedQuad> quads = model.getFaceQuads(facing);
            if (!quads.isEmpty() && (!checkSides || block.shouldSideBeRendered(world, offset(pos, facing), facing))) {
                renderQuads(worldRenderer, pos, quads, shade(facing));
                rendered = true;
            }
        }
        return rendered;
    }

    private static BlockPos offset(BlockPos pos, EnumFacing facing) {
        return new BlockPos(pos.getX() + facing.getFrontOffsetX(), pos.getY() + facing.getFrontOffsetY(),
                pos.getZ() + facing.getFrontOffsetZ());
    }

    /** Top full, bottom half, north and south 0.8, east and west 0.6; brighter with the gamma option. */
    private static float shade(EnumFacing facing) {
        float side = facing == EnumFacing.UP ? 1.0F : facing == EnumFacing.DOWN ? 0.5F
                : facing.getFrontOffsetZ() != 0 ? 0.8F : 0.6F;
        return side * (0.75F + 0.25F * Math.max(0F, Math.min(1F, Minecraft.getMinecraft().gameSettings.gammaSetting)));
    }

    private static void renderQuads(WorldRenderer worldRenderer, BlockPos pos, List<BakedQuad> quads, float shade) {
        int grey = Math.round(Math.max(0F, Math.min(1F, shade)) * 255);
        worldRenderer.setTranslation(pos.getX(), pos.getY(), pos.getZ());
        for (BakedQuad quad : quads) {
            int[] data = quad.getVertexData().clone();
            for (int i = 0; i < 4; i++) data[i * data.length / 4 + 3] = 0xFF000000 | grey * 0x010101;
            worldRenderer.addVertexData(data);
        }
        worldRenderer.setTranslation(0, 0, 0);
    }
}
