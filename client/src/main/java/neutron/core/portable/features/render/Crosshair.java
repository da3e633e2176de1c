/*
 * Renders the crosshair through the portable Canvas: configure() caches the settings in fields,
 * enable() and disable() register or clear this object as the port's renderer, and draw() is then
 * called with the frame and player state. Drawing uses the shared geometry inside a transform that
 * moves the origin to the screen centre and scales GUI units to pixels.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.features.crosshair.CrosshairGeometry;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.ReticleAccess;

final class Crosshair extends RenderFeature implements ReticleAccess.Renderer {
    private final ReticleAccess port;
    private String shape;
    private float size;
    private float gap;
    private float thickness;
    private int color;
    private boolean outline;
    private boolean dynamic;
    private boolean hideThirdPerson;

    Crosshair(ReticleAccess port) {
        super("Custom Crosshair", new Class<?>[]{ReticleAccess.class});
        this.port = port;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        // A missing Style entry is written back into the given map as "Cross", and a value that is
        // not a String also falls back to "Cross".
        Object raw = settings.computeIfAbsent("Style", key -> "Cross");
        shape = raw instanceof String value ? value : "Cross";
        // These numbers match the module's Size setting: 1, 24, 0.5 and default 5.
        size = (float) number(settings, "Size", 1, 24, 0.5, 5);
        gap = (float) number(settings, "Gap", 0, 16, 0.5, 2);
        thickness = (float) number(settings, "Thickness", 0.5, 8, 0.5, 1);
        color = color(settings);
        outline = flag(settings, "Outline", true);
        dynamic = flag(settings, "Dynamic Gap", false);
        hideThirdPerson = flag(settings, "Hide in Third Person", true);
    }

    @Override
    public void enable() {
        port.setRenderer(this);
    }

    @Override
    public void disable() {
        port.setRenderer(null);
    }

    @Override
    public boolean draw(Canvas canvas, Frame frame, boolean thirdPerson, boolean moving) {
        // Returns false without drawing when hidden in third person or when any frame dimension is
        // zero or negative; zero opacity still returns true.
        if (thirdPerson && hideThirdPerson
                || frame.guiWidth() <= 0 || frame.guiHeight() <= 0
                || frame.pixelWidth() <= 0 || frame.pixelHeight() <= 0) return false;
        float opacity = port.opacity();
        if (opacity <= 0) return true;
        float separation = gap + (moving && dynamic ? 2 : 0);
        // Scale is pixels per GUI unit on each axis, e.g. a 480-unit-wide GUI on 960 pixels gives
        // 2.
        canvas.pushTransform(frame.pixelWidth() / 2F, frame.pixelHeight() / 2F,
                frame.pixelWidth() / (float) frame.guiWidth(), frame.pixelHeight() / (float) frame.guiHeight(), 0);
        try {
            if (outline) drawShape(canvas, separation, 1, Math.round(255 * opacity) << 24);
            // The outline is black at full opacity, while the fill keeps its RGB and scales its
            // own alpha byte, e.g. 0xFF alpha at opacity 0.5 gives round(127.5) = 128, so 0x80.
            drawShape(canvas, separation, 0, (color & 0xFFFFFF) | (Math.round((color >>> 24) * opacity) << 24));
            return true;
        } finally {
            canvas.popTransform();
        }
    }

    private void drawShape(Canvas c, float sep, float border, int argb) {
        CrosshairGeometry.draw(shape, size, sep, thickness, border, new CrosshairGeometry.Sink() {
            public void rect(float x1, float y1, float x2, float y2) {
                // The sink gets two corners, but Canvas.rect takes an origin plus width and
                // height.
                c.rect(x1, y1, x2 - x1, y2 - y1, argb);
            }
            public void circle(float radius, float half) {
                float outer = radius + half;
                // Passes the outer circle's bounding box, its radius, and a band width of twice
                // half.
                c.ring(-outer, -outer, outer * 2F, outer * 2F, outer, half * 2F, argb);
            }
            public void stroke(float ax, float ay, float bx, float by, float width, float strokeBorder) {
                // Only the start point and whether the segment falls (direction 1) or rises
                // (direction -1) are used; length and slope come from the size field.
                Crosshair.this.stroke(c, ax, ay, by < ay ? -1 : 1, strokeBorder, argb);
            }
        });
    }

    private void stroke(Canvas c, float x, float y, int direction, float border, int argb) {
        // The tangent of this angle is 0.5, matching the arrow's rise of size/2 over a run of size
        // (about 26.57 degrees).
        float angle = (float) Math.toDegrees(Math.atan(0.5)) * direction;
        float width = thickness + border * 2F;
        c.pushTransform(x, y, 1, 1, angle);
        try {
            // The bar starts one border before the anchor and runs the arm length hypot(size,
            // size/2) plus twice the border, e.g. size 5, border 1 gives about 7.59 long and
            // thickness+2 wide.
            c.rect(-border, -width / 2F, (float) Math.hypot(size, size / 2F) + border * 2F, width, argb);
        } finally {
            c.popTransform();
        }
    }
}
