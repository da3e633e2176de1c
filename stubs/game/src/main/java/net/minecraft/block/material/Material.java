/*
 * Stand-in for the game: what a block is made of.
 */
package net.minecraft.block.material;

public class Material {
    public static final Material air = new Material(false, MapColor.airColor);
    public static final Material grass = new Material(true, MapColor.grassColor);
    public static final Material ground = new Material(true, MapColor.dirtColor);
    public static final Material rock = new Material(true, MapColor.stoneColor);
    public static final Material water = new Material(false, MapColor.waterColor);
    public static final Material glass = new Material(false, MapColor.airColor);
    public static final Material lava = new Material(false, MapColor.tntColor);

    private final boolean solid;
    private final MapColor materialMapColor;

    public Material(boolean solid) {
        this(solid, MapColor.airColor);
    }

    public Material(boolean solid, MapColor color) {
        this.solid = solid;
        this.materialMapColor = color;
    }

    public MapColor getMaterialMapColor() { return materialMapColor; }

    public boolean isSolid() { return solid; }

    /** Whether any tool (or a bare hand) harvests it. */
    public boolean isToolNotRequired() { return this != rock; }
}
