/*
 * Sizes a target panel (WAILA) made of an optional item icon beside rows of text. The icon is the
 * game's 16-pixel item at iconScale, followed by spacing; it gets a column only when the text
 * room can hold it. The content is as tall as the taller of the icon and the rows, and the icon
 * is centred on it. All values are in panel units, without the panel's padding.
 */
package neutron.core.render;

/** Icon column and content height of a target panel. */
public final class TargetPanelLayout {
    /** Side of a game item icon at scale 1. */
    public static final float ICON = 16f;

    /** Width taken by the icon and its spacing; 0 without an icon. */
    public final float iconColumn;
    public final float contentHeight;
    /** Top of the icon within the content. */
    public final float iconY;

    public TargetPanelLayout(boolean hasIcon, float maxTextWidth, float spacing, float iconScale,
            int lines, float lineHeight, float gap) {
        float icon = ICON * iconScale;
        iconColumn = hasIcon && maxTextWidth >= icon + spacing ? icon + spacing : 0f;
        float text = lines <= 0 ? 0f : lines * lineHeight + (lines - 1) * gap;
        float shownIcon = iconColumn > 0f ? icon : 0f;
        contentHeight = Math.max(text, shownIcon);
        iconY = iconColumn > 0f ? (contentHeight - icon) / 2f : 0f;
    }
}
