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

    /**
     * Where the sun is at that time of day, 0 to 1 from noon (0.25 sunset, 0.5 midnight); it moves
     * faster near sunrise and sunset, as in the game.
     */
    public float calculateCelestialAngle(long worldTime, float partialTicks) {
        int time = (int) (worldTime % 24000L);
        float angle = (time + partialTicks) / 24000.0F - 0.25F;
        if (angle < 0.0F) ++angle;
        if (angle > 1.0F) --angle;
        float linear = angle;
        angle = 1.0F - (float) ((Math.cos(angle * Math.PI) + 1.0) / 2.0);
        return linear + (angle - linear) / 3.0F;
    }
}
