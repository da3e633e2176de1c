/*
 * Stand-in for the game: what kind of world a world is; the stand-in's is the overworld
 * (dimension 0).
 */
package net.minecraft.world;

public class WorldProvider {
    protected int dimensionId;

    public int getDimensionId() { return dimensionId; }

    public String getDimensionName() { return "Overworld"; }

    /** Whether thick fog shows at the position (the Nether's); never in the overworld. */
    public boolean doesXZShowFog(int x, int z) { return false; }
}
