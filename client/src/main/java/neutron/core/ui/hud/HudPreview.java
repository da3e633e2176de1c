/*
 * A HUD element drawn as an example rather than in place: its natural size and a paint routine
 * that draws it at the origin in those units. draw fits it into any rectangle by scaling, so the
 * settings page and the HUD editor can show an element that is hidden, not yet drawn, or waiting
 * for game data.
 */
package neutron.core.ui.hud;

import neutron.spi.Canvas;

/** A paintable example of a HUD element with its natural size. */
public final class HudPreview {
    public final float width;
    public final float height;
    private final Runnable paint;

    public HudPreview(float width, float height, Runnable paint) {
        this.width = width;
        this.height = height;
        this.paint = paint;
    }

    /**
     * Paints into the rectangle (x, y, w, h), scaled from the natural size on each axis. Nothing is
     * drawn for an empty natural size; the transform is popped even when painting throws.
     */
    public void draw(Canvas canvas, float x, float y, float w, float h) {
        if (!(width > 0f) || !(height > 0f)) return;
        canvas.pushTransform(x, y, w / width, h / height, 0f);
        try {
            paint.run();
        } finally {
            canvas.popTransform();
        }
    }
}
