/*
 * Tab-list badges: the icon sits before the name and pushes it right by the icon plus a gap.
 * "Icon" is the full 8-pixel icon with a 2-pixel gap, "Compact" a 6-pixel one with 1 pixel.
 */
package neutron.core.module.mods.badges;

/** Badge size and drawing in the tab list (also the head badge's measure). */
public final class BadgeTabRenderer {
    private BadgeTabRenderer() {}

    /** Pixels the badge takes before the name, 0 without a badge. */
    public static int width(String badge, String style) {
        if (badge == null) return 0;
        return size(style) + ("Compact".equals(style) ? 1 : 2);
    }

    /** Draws the badge's icon with its top left at (x, y), centred on the 8-pixel text line. */
    public static void draw(String badge, String style, int x, int y) {
        if (badge == null) return;
        int size = size(style);
        BadgeArt.draw(badge, x, y + (8 - size) / 2, size);
    }

    static int size(String style) {
        return "Compact".equals(style) ? 6 : BadgeArt.SIZE;
    }
}
