/*
 * The font-free shapes a menu window frame needs, so the frame can be drawn straight on the
 * renderer the click GUI holds (Renderer implements it) without going through a Canvas.
 */
package neutron.core.portable.menu;

/** Filled and outlined rectangles and soft shadows. */
public interface PanelCanvas {
    void rect(float x, float y, float w, float h, int argb);

    void rounded(float x, float y, float w, float h, float radius, int argb);

    /** The outline of a rounded rectangle, thick units wide, inside its bounds. */
    void ring(float x, float y, float w, float h, float radius, float thick, int argb);

    /** A soft drop shadow around the rectangle at the given opacity. */
    void shadow(float x, float y, float w, float h, float radius, float alpha);
}
