/*
 * One shape command of the UI: a rectangle with a corner radius, filled with a colour or with the
 * hue circle, or outlined as a ring of a given thickness. Renderer builds it and drops it when
 * drawable() says it would paint nothing.
 */
package neutron.core.render;

/** A rounded fill, hue strip or ring, in the current transform's units. */
public final class UiFill {
    public final float x, y, width, height;
    /** Requested radius; radius() clamps it to half the shorter side. */
    public final float requestedRadius;
    public final int argb;
    public final boolean hue;
    public final boolean ring;
    public final float thickness;

    public UiFill(float x, float y, float width, float height, float radius, int argb,
                  boolean hue, boolean ring, float thickness) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.requestedRadius = radius;
        this.argb = argb;
        this.hue = hue;
        this.ring = ring;
        this.thickness = thickness;
    }

    /** The radius the shape is drawn with: never negative nor more than half the shorter side. */
    public float radius() {
        return Math.max(0f, Math.min(requestedRadius, Math.min(width, height) / 2f));
    }

    /**
     * The ring thickness the shape is drawn with: at most half the shorter side, so a thick ring
     * on a small box becomes a fill.
     */
    public float ringThickness() {
        return Math.min(thickness, Math.min(width, height) / 2f);
    }

    /**
     * False for shapes that paint nothing: empty or non-finite size, zero alpha, or a ring with no
     * thickness.
     */
    public boolean drawable() {
        if (!(width > 0f) || !(height > 0f)) return false;
        if (!Float.isFinite(x) || !Float.isFinite(y)
                || !Float.isFinite(width) || !Float.isFinite(height)) return false;
        if ((argb >>> 24) == 0) return false;
        return !ring || thickness > 0f;
    }
}
