/*
 * Stand-in for the game: the provider of the Nether (dimension -1): no sky, thick dark red fog.
 */
package net.minecraft.world;

import net.minecraft.util.Vec3;

public class WorldProviderHell extends WorldProvider {
    public WorldProviderHell() {
        dimensionId = -1;
    }

    @Override
    public String getDimensionName() { return "Nether"; }

    @Override
    public boolean doesXZShowFog(int x, int z) { return true; }

    @Override
    public boolean getHasNoSky() { return true; }

    @Override
    public Vec3 getFogColor(float celestialAngle, float partialTicks) {
        return new Vec3(0.2, 0.03, 0.03);
    }
}
