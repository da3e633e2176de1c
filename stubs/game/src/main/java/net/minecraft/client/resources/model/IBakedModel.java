/*
 * Stand-in for the game: a block's model, ready to draw: its quads by side.
 */
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.util.EnumFacing;

public interface IBakedModel {
    List<BakedQuad> getFaceQuads(EnumFacing facing);

    boolean isAmbientOcclusion();
}
