/*
 * The named text styles of the portable menu pages: a Canvas face and a size. The faces are the
 * ones MenuCanvas maps onto Renderer's tiers, and the sizes are the tiers' own, so these draw
 * without scaling.
 */
package neutron.core.portable.ui;

/** A face and size pair. */
public final class UiFont {
    public static final UiFont TITLE = new UiFont("bold", 20f);
    public static final UiFont BRAND = new UiFont("bold", 14f);
    public static final UiFont SEMIBOLD = new UiFont("bold", 13f);
    public static final UiFont BODY = new UiFont("medium", 14f);
    public static final UiFont LABEL = new UiFont("medium", 13f);
    public static final UiFont CAPTION = new UiFont("regular", 13f);
    public static final UiFont VALUE = new UiFont("mono", 12f);
    public static final UiFont KEY = new UiFont("key", 11f);
    /** Font Awesome glyphs on buttons. */
    public static final UiFont ACTION_ICON = new UiFont("icons", 14f);

    public final String face;
    public final float size;

    public UiFont(String face, float size) {
        this.face = face;
        this.size = size;
    }
}
