/*
 * Stand-in for the game: one quad of a baked model: its four vertices (seven ints each: x, y, z,
 * colour, u, v, normal), the tint layer it takes its colour from (-1 none) and the side it faces.
 */
package net.minecraft.client.renderer.block.model;

import net.minecraft.util.EnumFacing;

public class BakedQuad {
    protected final int[] vertexData;
    protected final int tintIndex;
    protected final EnumFacing face;

    public BakedQuad(int[] vertexData, int tintIndex, EnumFacing face) {
        this.vertexData = vertexData;
        this.tintIndex = tintIndex;
        this.face = face;
    }

    public int[] getVertexData() { return vertexData; }

    public boolean hasTintIndex() { return tintIndex != -1; }

    public int getTintIndex() { return tintIndex; }

    public EnumFacing getFace() { return face; }
}
