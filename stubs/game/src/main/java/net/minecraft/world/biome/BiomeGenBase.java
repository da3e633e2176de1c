/*
 * Stand-in for the game: a biome; the flat world is all plains.
 */
package net.minecraft.world.biome;

public class BiomeGenBase {
    public static final BiomeGenBase plains = new BiomeGenBase("Plains");

    public String biomeName;
    /** The biome's colour on maps. */
    public int color = 0x8DB360;
    /** The climate: warm and fairly dry, so rain falls as rain, not snow. */
    public float temperature = 0.8F;
    public float rainfall = 0.4F;
    protected boolean enableRain = true;

    public BiomeGenBase(String name) {
        this.biomeName = name;
    }

    /** Whether rain falls here (snow biomes and deserts have none). */
    public boolean canRain() { return enableRain; }

    /** The temperature at the position: the biome's own in the low flat world. */
    public final float getFloatTemperature(net.minecraft.util.BlockPos pos) { return temperature; }

    public final float getFloatRainfall() { return rainfall; }

    /** The sky's colour over the biome as 0xRRGGBB: blue, paler the warmer the biome. */
    public int getSkyColorByTemp(float temperature) {
        float warmth = Math.max(-1.0F, Math.min(1.0F, temperature / 3.0F));
        return (int) (150 - 40 * warmth) << 16 | (int) (200 - 40 * warmth) << 8 | 255;
    }
}
