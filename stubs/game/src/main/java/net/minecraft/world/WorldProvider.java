/*
 * Stand-in for the game: what kind of world a world is; the stand-in's is the overworld
 * (dimension 0) unless a command moves it to the Nether or the End.
 */
package net.minecraft.world;

import net.minecraft.util.Vec3;

public class WorldProvider {
    protected int dimensionId;

    /** The provider of a dimension: -1 the Nether, 1 the End, the overworld otherwise. */
    public static WorldProvider getProviderForDimension(int dimension) {
        return dimension == -1 ? new WorldProviderHell() : dimension == 1 ? new WorldProviderEnd() : new WorldProviderSurface();
    }

    public int getDimensionId() { return dimensionId; }

    public String getDimensionName() { return "Overworld"; }

    /** Whether thick fog shows at the position (the Nether's); never in the overworld. */
    public boolean doesXZShowFog(int x, int z) { return false; }

    /** Whether the dimension has no sky (no sun, moon or weather); the overworld has one. */
    public boolean getHasNoSky() { return false; }

    /** The fog colour at that sun angle: pale blue (0xC0D8FF) by day, darkening to near black at night. */
    public Vec3 getFogColor(float celestialAngle, float partialTicks) {
        float light = Math.max(0.0F, Math.min(1.0F, (float) Math.cos(celestialAngle * Math.PI * 2.0) * 2.0F + 0.5F));
        float shade = 0.1F + 0.9F * light;
        return new Vec3(192 / 255.0 * shade, 216 / 255.0 * shade, shade);
    }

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
