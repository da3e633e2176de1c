/*
 * Stand-in for the game: an item's or block's model, baked into quads, with the transforms it is
 * shown with (in the hand, on the ground, ...).
 */
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

public interface IBakedModel {
    /** The quads of the side facing that way (culled against a neighbour block). */
    List<BakedQuad> getFaceQuads(EnumFacing facing);

    /** The quads drawn whatever is around. */
    List<BakedQuad> getGeneralQuads();

    boolean isAmbientOcclusion();

    /** Whether the model has depth in the GUI (blocks) or is a flat sprite (most items). */
    boolean isGui3d();

    TextureAtlasSprite getParticleTexture();

    ItemCameraTransforms getItemCameraTransforms();
}
