/*
 * Stand-in for the game: where the world's biomes and climate come from; the flat world keeps a
 * biome's temperature at every height.
 */
package net.minecraft.world.biome;

public class WorldChunkManager {
    /** The temperature at that height of a biome whose temperature is given. */
    public float getTemperatureAtHeight(float temperature, int height) {
        return temperature;
    }
}
