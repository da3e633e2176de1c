/*
 * Stand-in for the game: a sprite's place (u and v from 0 to 1) in a texture atlas.
 */
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final float minU, maxU, minV, maxV;

    public TextureAtlasSprite(float minU, float maxU, float minV, float maxV) {
        this.minU = minU;
        this.maxU = maxU;
        this.minV = minV;
        this.maxV = maxV;
    }

    public float getMinU() { return minU; }

    public float getMaxU() { return maxU; }

    public float getMinV() { return minV; }

    public float getMaxV() { return maxV; }
}
