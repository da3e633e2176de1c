/*
 * Stand-in for the game: a full cube model with one sprite on all six sides, one quad a side in
 * the block's own space (0 to 1).
 */
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;

public class SimpleBakedModel implements IBakedModel {
    private final Map<EnumFacing, List<BakedQuad>> faceQuads = new EnumMap<>(EnumFacing.class);
    private final boolean ambientOcclusion;

    public SimpleBakedModel(TextureAtlasSprite sprite, boolean ambientOcclusion) {
        this.ambientOcclusion = ambientOcclusion;
        for (EnumFacing facing : EnumFacing.values()) {
            List<BakedQuad> quads = new ArrayList<>();
            quads.add(new BakedQuad(cubeFace(facing, sprite), -1, facing));
            faceQuads.put(facing, quads);
        }
    }

    /**
     * The side's corners, seen from outside going round from the lower left, with the sprite's
     * left edge on the side's left.
     */
    private static int[] cubeFace(EnumFacing facing, TextureAtlasSprite sprite) {
        int nx = facing.getFrontOffsetX(), ny = facing.getFrontOffsetY(), nz = facing.getFrontOffsetZ();
        // The side's right and up directions as seen from outside.
        int[] right = ny != 0 ? new int[] {1, 0, 0} : new int[] {-nz, 0, nx};
        int[] up = ny != 0 ? new int[] {0, 0, -ny} : new int[] {0, 1, 0};
        int[] data = new int[28];
        int[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (int i = 0; i < 4; i++) {
            int r = corners[i][0], u = corners[i][1];
            data[i * 7] = Float.floatToRawIntBits(0.5F + nx * 0.5F + (right[0] * r + up[0] * u) * 0.5F);
            data[i * 7 + 1] = Float.floatToRawIntBits(0.5F + ny * 0.5F + (right[1] * r + up[1] * u) * 0.5F);
            data[i * 7 + 2] = Float.floatToRawIntBits(0.5F + nz * 0.5F + (right[2] * r + up[2] * u) * 0.5F);
            data[i * 7 + 3] = -1;
            data[i * 7 + 4] = Float.floatToRawIntBits(sprite.getInterpolatedU(r < 0 ? 0 : 16));
            data[i * 7 + 5] = Float.floatToRawIntBits(sprite.getInterpolatedV(u > 0 ? 0 : 16));
        }
        return data;
    }

    @Override
    public List<BakedQuad> getFaceQuads(EnumFacing facing) { return faceQuads.get(facing); }

    @Override
    public boolean isAmbientOcclusion() { return ambientOcclusion; }
}
