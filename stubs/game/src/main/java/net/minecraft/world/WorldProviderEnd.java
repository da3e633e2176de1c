/*
 * Stand-in for the game: the provider of the End (dimension 1): no sky, a dim purple fog.
 */
package net.minecraft.world;

import net.minecraft.util.Vec3;

public class WorldProviderEnd extends WorldProvider {
    public WorldProviderEnd() {
        dimensionId = 1;
    }

    @Override
    public String getDimensionName() { return "The End"; }

    @Override
    public boolean getHasNoSky() { return true; }

    @Override
    public Vec3 getFogColor(float celestialAngle, float partialTicks) {
        return new Vec3(0.09, 0.075, 0.09);
    }
}
