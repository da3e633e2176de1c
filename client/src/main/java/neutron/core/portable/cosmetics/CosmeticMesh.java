/*
 * A cosmetic model ready to draw as quads: every four vertices form one quad (a triangle is sent
 * with its last vertex repeated). Each vertex carries position, normal and texture coordinates in
 * model pixels; the mesh has one colour and says whether it uses its texture.
 */
package neutron.core.portable.cosmetics;

/** Quad vertices of a cosmetic model. */
public final class CosmeticMesh {
    /** Receives the mesh's vertices in order, four per quad. */
    public interface Sink {
        void vertex(float x, float y, float z, float nx, float ny, float nz, float u, float v, int rgb,
                    boolean textured);
    }

    private final float[] data;
    private final int rgb;
    private final boolean textured;

    /**
     * data holds 8 floats per vertex (x, y, z, nx, ny, nz, u, v), a whole number of quads; rgb is
     * 0xRRGGBB.
     */
    public CosmeticMesh(float[] data, int rgb, boolean textured) {
        if (data.length % 32 != 0) throw new IllegalArgumentException("Not a whole number of quads");
        this.data = data.clone();
        this.rgb = rgb & 0xFFFFFF;
        this.textured = textured;
    }

    public int quads() {
        return data.length / 32;
    }

    public boolean textured() {
        return textured;
    }

    public void emit(Sink sink) {
        for (int i = 0; i < data.length; i += 8) {
            sink.vertex(data[i], data[i + 1], data[i + 2], data[i + 3], data[i + 4], data[i + 5],
                    data[i + 6], data[i + 7], rgb, textured);
        }
    }
}
