/*
 * A rectangle in the current drawing units: the bounds that menu pages, Senden panels and hit
 * tests pass around.
 */
package neutron.core.portable.ui;

/** x, y, width, height; the right and bottom edges are exclusive. */
public final class PixelRect {
    public final float x, y, width, height;

    public PixelRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** True for points inside, counting the left and top edges but not the right and bottom. */
    public boolean contains(float px, float py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    @Override
    public String toString() {
        return "PixelRect[" + x + ", " + y + ", " + width + "x" + height + "]";
    }
}
