/*
 * Draws bandana items from a lazily loaded model cache; reload swaps in a new cache so later
 * requests load again.
 */
package neutron.core.cosmetics;

import org.lwjgl.opengl.GL11;

final class HostedBandanas {
    private HostedBandanas() {}

    private static ModelAsset<BandanaGeometry> bandana = bandanaAsset();

    private static ModelAsset<BandanaGeometry> bandanaAsset() {
        return new ModelAsset<>(input -> new BandanaGeometry(ObjModel.load(input)));
    }

    static void reload() {
        bandana = bandanaAsset();
    }

    static void drawBandana(PublishedCatalog.Item item, Frame frame) {
        // A failed texture bind skips the model fetch entirely, and Pending means nothing is drawn
        // until the model loads.
        if (!frame.texture.bind(item.id)) return;
        try {
            BandanaGeometry asset = bandana.get(item.model);
            if (asset == null) return;
            GL11.glTranslatef(0, -6f, 0);
            // Negative Y and Z scales mirror the model on both axes after the downward shift.
            GL11.glScalef(1, -1, -1);
            asset.draw(IndexedMeshRenderer::draw);
        } catch (CosmeticAssets.Pending pending) { /* Model not available yet; nothing is drawn. */ }
    }
}
