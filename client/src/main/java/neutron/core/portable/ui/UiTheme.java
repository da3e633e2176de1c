/*
 * The colours and radii a menu page is painted with, resolved once per frame from the menu style
 * (MenuStyle.theme) and the accent.
 */
package neutron.core.portable.ui;

/** Resolved menu colours (ARGB) and corner radii. */
public final class UiTheme {
    public final int accent;
    public final int text;
    /** Fill of tiles, cards and controls. */
    public final int tile;
    public final int border;
    /** Fill of the window behind the tiles. */
    public final int window;
    /** Dimming drawn over the game behind a window. */
    public final int scrim;
    public final float tileRadius;
    public final float windowRadius;

    public UiTheme(int accent, int text, int tile, int border, int window, int scrim,
                   float tileRadius, float windowRadius) {
        this.accent = accent;
        this.text = text;
        this.tile = tile;
        this.border = border;
        this.window = window;
        this.scrim = scrim;
        this.tileRadius = tileRadius;
        this.windowRadius = windowRadius;
    }
}
