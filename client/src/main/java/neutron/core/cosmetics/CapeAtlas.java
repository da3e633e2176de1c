/*
 * Picks one of two cape texture layouts for a catalogue item and emits vertices whose U is divided
 * by that layout's width.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

/**
 * Chooses the UVs that match the source atlas. Catalogue items with separate
 * frames use the compact layout; everything else uses the vanilla layout.
 */
enum CapeAtlas {
    VANILLA(64, 32),
    COMPACT(22, 23);

    private final int width;

    final int height;

    CapeAtlas(int width, int height) {
        this.width = width;
        this.height = height;
    }

    static CapeAtlas forItem(String id) {
        PublishedCatalog.Item item = CosmeticAssets.catalog().items.get(id);
        // Items missing from the catalogue fall back to VANILLA.
        return item != null && item.separateFrames ? COMPACT : VANILLA;
    }

    /**
     * U arrives in texels and is normalised, so 32 in VANILLA gives 0.5; v is passed through
     * unchanged.
     */
    void vertex(float x, float y, float z, int u, float v) {
        GL11.glTexCoord2f((float) u / this.width, v);
        GL11.glVertex3f(x, y, z);
    }
}
