/*
 * Stand-in for the game: the colour a material shows on maps (colorValue as RGB).
 */
package net.minecraft.block.material;

public class MapColor {
    public static final MapColor airColor = new MapColor(0);
    public static final MapColor grassColor = new MapColor(0x7FB238);
    public static final MapColor dirtColor = new MapColor(0x976D4D);
    public static final MapColor stoneColor = new MapColor(0x707070);
    public static final MapColor waterColor = new MapColor(0x4040FF);
    public static final MapColor tntColor = new MapColor(0xFF0000);

    public final int colorValue;

    public MapColor(int rgb) {
        this.colorValue = rgb;
    }
}
