/*
 * A hosted bandana mesh fitted to the player's head: the model is centred on its X and Z middle,
 * its top sits at y = 0 and it is scaled so its wider horizontal side spans 9 pixels, just
 * around the 8-pixel head. HostedBandanas then places it on the head.
 */
package neutron.core.cosmetics;

/** A bandana model fitted around the head. */
final class BandanaGeometry {
    /** Receives the fitted mesh, e.g. IndexedMeshRenderer::draw. */
    interface Renderer {
        void draw(float[] vertices, int[] indices);
    }

    static final float SPAN = 9f;
    private final float[] vertices;
    private final int[] indices;

    BandanaGeometry(ObjModel model) {
        float[] source = model.vertices();
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int i = 0; i < source.length; i += 8) {
            minX = Math.min(minX, source[i]); maxX = Math.max(maxX, source[i]);
            maxY = Math.max(maxY, source[i + 1]);
            minZ = Math.min(minZ, source[i + 2]); maxZ = Math.max(maxZ, source[i + 2]);
        }
        float width = Math.max(maxX - minX, maxZ - minZ);
        float scale = width > 0 ? SPAN / width : 1f;
        float cx = (minX + maxX) / 2, cz = (minZ + maxZ) / 2;
        for (int i = 0; i < source.length; i += 8) {
            source[i] = (source[i] - cx) * scale;
            source[i + 1] = (source[i + 1] - maxY) * scale;
            source[i + 2] = (source[i + 2] - cz) * scale;
        }
        this.vertices = source;
        this.indices = model.indices();
    }

    void draw(Renderer renderer) {
        renderer.draw(vertices, indices);
    }

    float[] vertices() {
        return vertices.clone();
    }
}
