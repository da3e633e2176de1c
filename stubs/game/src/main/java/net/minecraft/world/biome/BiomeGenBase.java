/*
 * Stand-in for the game: a biome; the flat world is all plains.
 */
package net.minecraft.world.biome;

public class BiomeGenBase {
    public static final BiomeGenBase plains = new BiomeGenBase("Plains");

    public String biomeName;
    /** The biome's colour on maps. */
    public int color = 0x8DB360;

    public BiomeGenBase(String name) {
        this.biomeName = name;
    }
}
