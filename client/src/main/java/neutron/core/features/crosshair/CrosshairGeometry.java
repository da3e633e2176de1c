/*
 * Builds every crosshair style from rectangles, a ring and slanted strokes centred on the origin,
 * and hands each piece to a caller-supplied Sink that maps it to real drawing calls. Callers draw
 * twice: once with border 1 for a black outline, then with border 0 for the fill, which covers all
 * but a one-unit rim.
 */
package neutron.core.features.crosshair;

/** Shape construction shared by the GL client crosshair and the portable Canvas implementation. */
public final class CrosshairGeometry {
    private CrosshairGeometry() {}

    public static void draw(String shape, float size, float gap, float thickness, float border, Sink sink) {
        // Half the bar width, grown by the border so the outline pass sits one unit outside the
        // fill on each side.
        float half = thickness / 2F + border;
        switch (shape) {
            case "Dot" -> {
                // The dot is drawn as a square whose half-side is the larger of half the size and
                // half the thickness, e.g. size 5, thickness 1, border 1 gives corners at ±3.5.
                float radius = Math.max(size / 2F, thickness / 2F) + border;
                sink.rect(-radius, -radius, radius, radius);
            }
            case "Circle" -> sink.circle(size + gap, half);
            case "Arrow" -> {
                sink.stroke(-gap - size, size / 2F, -gap, 0F, thickness, border);
                sink.stroke(gap, 0F, gap + size, size / 2F, thickness, border);
            }
            // Any style string not matched above, including unknown ones, draws the four-arm
            // cross.
            default -> {
                float reach = gap + size;
                // Each arm runs from the gap to gap+size and is stretched by the border at both
                // ends; gap 2, size 5, border 1 puts the right arm at x 1..8.
                sink.rect(-reach - border, -half, -gap + border, half);
                sink.rect(gap - border, -half, reach + border, half);
                sink.rect(-half, -reach - border, half, -gap + border);
                sink.rect(-half, gap - border, half, reach + border);
            }
        }
    }

    public interface Sink {
        void rect(float x1, float y1, float x2, float y2);

        void circle(float radius, float half);

        void stroke(float ax, float ay, float bx, float by, float thickness, float border);
    }
}
