/*
 * Stand-in for the game: one texture in the block atlas: its name (such as minecraft:blocks/glass),
 * its place in the atlas and its frames; an animated one shows the next frame each tick.
 */
package net.minecraft.client.renderer.texture;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class TextureAtlasSprite {
    private final String iconName;
    /** Each frame's 16 by 16 ARGB pixels. */
    protected List<int[]> framesTextureData = new ArrayList<>();
    protected int originX;
    protected int originY;
    protected int width = 16;
    protected int height = 16;
    private float minU, maxU, minV, maxV;
    protected int frameCounter;

    protected TextureAtlasSprite(String spriteName) {
        this.iconName = spriteName;
    }

    /** A sprite at a fixed place (u and v from 0 to 1), such as the item placeholders. */
    public TextureAtlasSprite(float minU, float maxU, float minV, float maxV) {
        this("placeholder");
        this.minU = minU;
        this.maxU = maxU;
        this.minV = minV;
        this.maxV = maxV;
    }

    /** Its place in an atlas of that size. */
    public void initSprite(int atlasWidth, int atlasHeight, int x, int y) {
        originX = x;
        originY = y;
        minU = (float) x / atlasWidth;
        maxU = (float) (x + width) / atlasWidth;
        minV = (float) y / atlasHeight;
        maxV = (float) (y + height) / atlasHeight;
    }

    public String getIconName() { return iconName; }

    public float getMinU() { return minU; }

    public float getMaxU() { return maxU; }

    public float getMinV() { return minV; }

    public float getMaxV() { return maxV; }

    /** The atlas u of a point 0-16 across the sprite. */
    public float getInterpolatedU(double u) { return minU + (maxU - minU) * (float) u / 16.0F; }

    public float getInterpolatedV(double v) { return minV + (maxV - minV) * (float) v / 16.0F; }

    public int getFrameCount() { return framesTextureData.size(); }

    public boolean hasAnimationMetadata() { return framesTextureData.size() > 1; }

    public void setFramesTextureData(List<int[]> frames) { framesTextureData = frames; }

    public int[] getFrameTextureData(int frame) { return framesTextureData.get(frame); }

    /** The next frame into the bound atlas texture. */
    public void updateAnimation() {
        frameCounter = (frameCounter + 1) % framesTextureData.size();
        IntBuffer pixels = BufferUtils.createIntBuffer(width * height);
        pixels.put(framesTextureData.get(frameCounter)).flip();
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, originX, originY, width, height, GL12.GL_BGRA,
                GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
    }
}
