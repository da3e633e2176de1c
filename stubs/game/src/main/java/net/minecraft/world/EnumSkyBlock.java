/*
 * Stand-in for the game: the two kinds of light a block position holds, from the sky and from
 * light-giving blocks, each 0 to 15.
 */
package net.minecraft.world;

public enum EnumSkyBlock {
    SKY(15),
    BLOCK(0);

    /** The light of a position nothing lights or shades. */
    public final int defaultLightValue;

    EnumSkyBlock(int defaultLightValue) {
        this.defaultLightValue = defaultLightValue;
    }
}
