/*
 * Stand-in for the game: one textured quad of a block model: four vertices of seven ints (x, y,
 * z as float bits, colour ARGB, u, v as float bits, one unused), the tint index and its side.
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

    public int getTintIndex() { return tintIndex; }

    public EnumFacing getFace() { return face; }
}
