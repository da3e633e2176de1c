/*
 * Stand-in for the game: what a block is made of.
 */
package net.minecraft.block.material;

public class Material {
    public static final Material air = new Material(false);
    public static final Material grass = new Material(true);
    public static final Material ground = new Material(true);
    public static final Material rock = new Material(true);
    public static final Material water = new Material(false);
    public static final Material lava = new Material(false);

    private final boolean solid;

    public Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() { return solid; }

    /** Whether any tool (or a bare hand) harvests it. */
    public boolean isToolNotRequired() { return this != rock; }
}
