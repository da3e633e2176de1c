/*
 * Stand-in for the game: a baked model that holds its quads. A block is a full cube with one
 * sprite on all six sides (mirrored in an alternative model), one quad a side in the block's own
 * space (0 to 1). The stand-in has two
 * item models, a flat sprite (front and back) for items and a cube for blocks, both tinted by the
 * item's colour (tint index 0) over the placeholder item sprites; a chest's item model has no quads
 * of its own (the game draws chests with their own renderer), only its particle sprite.
 */
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;
import org.lwjgl.util.vector.Vector3f;

public class SimpleBakedModel implements IBakedModel {
    /** The placeholder sprites in textures/atlas/blocks.png: the item shape, and a plain square for blocks. */
    private static final TextureAtlasSprite ITEM = new TextureAtlasSprite(0F, 0.5F, 0F, 1F);
    private static final TextureAtlasSprite BLOCK = new TextureAtlasSprite(0.5F, 1F, 0F, 1F);
    public static final SimpleBakedModel FLAT_ITEM = new SimpleBakedModel(false, ITEM, new ItemTransformVec3f(
            new Vector3f(0F, 0.125F, 0F), new Vector3f(0.5F, 0.5F, 0.5F)));
    public static final SimpleBakedModel BLOCK_ITEM = new SimpleBakedModel(true, BLOCK, new ItemTransformVec3f(
            new Vector3f(0F, 0.1875F, 0F), new Vector3f(0.25F, 0.25F, 0.25F)));
    public static final SimpleBakedModel CHEST_ITEM = new SimpleBakedModel(true, BLOCK, BLOCK_ITEM.cameraTransforms.ground) {
        @Override
        public List<BakedQuad> getGeneralQuads() { return Collections.emptyList(); }
    };

    private final Map<EnumFacing, List<BakedQuad>> faceQuads = new EnumMap<>(EnumFacing.class);
    private final List<BakedQuad> generalQuads = new ArrayList<>();
    private final boolean ambientOcclusion;
    private final boolean gui3d;
    private final TextureAtlasSprite texture;
    private final ItemCameraTransforms cameraTransforms;

    public SimpleBakedModel(TextureAtlasSprite sprite, boolean ambientOcclusion, boolean mirrored) {
        this.ambientOcclusion = ambientOcclusion;
        this.gui3d = true;
        this.texture = sprite;
        this.cameraTransforms = new ItemCameraTransforms();
        for (EnumFacing facing : EnumFacing.values()) {
            List<BakedQuad> quads = new ArrayList<>();
            quads.add(new BakedQuad(cubeFace(facing, sprite, mirrored), -1, facing));
            faceQuads.put(facing, quads);
        }
    }

    private SimpleBakedModel(boolean gui3d, TextureAtlasSprite texture, ItemTransformVec3f ground) {
        this.ambientOcclusion = false;
        this.gui3d = gui3d;
        this.texture = texture;
        this.cameraTransforms = new ItemCameraTransforms(ground);
        for (EnumFacing facing : EnumFacing.values()) faceQuads.put(facing, Collections.emptyList());
        // Corners of the unit cube's faces, counter-clockwise seen from outside.
        float half = 0.5F / 16F;
        if (!gui3d) {
            generalQuads.add(quad(EnumFacing.SOUTH, new float[] {0, 1, 0.5F + half, 0, 0, 0.5F + half, 1, 0, 0.5F + half, 1, 1, 0.5F + half}));
            generalQuads.add(quad(EnumFacing.NORTH, new float[] {1, 1, 0.5F - half, 1, 0, 0.5F - half, 0, 0, 0.5F - half, 0, 1, 0.5F - half}));
        } else {
            generalQuads.add(quad(EnumFacing.SOUTH, new float[] {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1}));
            generalQuads.add(quad(EnumFacing.NORTH, new float[] {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0}));
            generalQuads.add(quad(EnumFacing.EAST, new float[] {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0}));
            generalQuads.add(quad(EnumFacing.WEST, new float[] {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1}));
            generalQuads.add(quad(EnumFacing.UP, new float[] {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0}));
            generalQuads.add(quad(EnumFacing.DOWN, new float[] {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1}));
        }
    }

    /**
     * The side's corners, seen from outside going round from the lower left, with the sprite's
     * left edge on the side's left (on its right when mirrored).
     */
    private static int[] cubeFace(EnumFacing facing, TextureAtlasSprite sprite, boolean mirrored) {
        int nx = facing.getFrontOffsetX(), ny = facing.getFrontOffsetY(), nz = facing.getFrontOffsetZ();
        // The side's right and up directions as seen from outside.
        int[] right = ny != 0 ? new int[] {1, 0, 0} : new int[] {nz, 0, -nx};
        int[] up = ny != 0 ? new int[] {0, 0, -ny} : new int[] {0, 1, 0};
        int[] data = new int[28];
        int[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (int i = 0; i < 4; i++) {
            int r = corners[i][0], u = corners[i][1];
            data[i * 7] = Float.floatToRawIntBits(0.5F + nx * 0.5F + (right[0] * r + up[0] * u) * 0.5F);
            data[i * 7 + 1] = Float.floatToRawIntBits(0.5F + ny * 0.5F + (right[1] * r + up[1] * u) * 0.5F);
            data[i * 7 + 2] = Float.floatToRawIntBits(0.5F + nz * 0.5F + (right[2] * r + up[2] * u) * 0.5F);
            data[i * 7 + 3] = -1;
            data[i * 7 + 4] = Float.floatToRawIntBits(sprite.getInterpolatedU(r < 0 != mirrored ? 0 : 16));
            data[i * 7 + 5] = Float.floatToRawIntBits(sprite.getInterpolatedV(u > 0 ? 0 : 16));
        }
        return data;
    }

    /** A quad of four corners (x, y, z each) in the game's vertex layout: x, y, z, colour, u, v, normal. */
    private BakedQuad quad(EnumFacing face, float[] corners) {
        int[] data = new int[28];
        float[][] uv = {{texture.getMinU(), texture.getMinV()}, {texture.getMinU(), texture.getMaxV()},
                {texture.getMaxU(), texture.getMaxV()}, {texture.getMaxU(), texture.getMinV()}};
        for (int vertex = 0; vertex < 4; vertex++) {
            for (int axis = 0; axis < 3; axis++) data[vertex * 7 + axis] = Float.floatToRawIntBits(corners[vertex * 3 + axis]);
            data[vertex * 7 + 3] = -1;
            data[vertex * 7 + 4] = Float.floatToRawIntBits(uv[vertex][0]);
            data[vertex * 7 + 5] = Float.floatToRawIntBits(uv[vertex][1]);
        }
        return new BakedQuad(data, 0, face);
    }

    @Override
    public List<BakedQuad> getFaceQuads(EnumFacing facing) { return faceQuads.get(facing); }

    @Override
    public List<BakedQuad> getGeneralQuads() { return generalQuads; }

    @Override
    public boolean isAmbientOcclusion() { return ambientOcclusion; }

    @Override
    public boolean isGui3d() { return gui3d; }

    @Override
    public TextureAtlasSprite getParticleTexture() { return texture; }

    @Override
    public ItemCameraTransforms getItemCameraTransforms() { return cameraTransforms; }
}
