/*
 * Name-tag badges: drawn in the label's own (already placed and scaled) space, to the left of the
 * label text; the tag's text line is 8 units high as in the tab list.
 */
package neutron.core.module.mods.badges;

/** Badge drawing on name tags. */
public final class BadgeHeadRenderer {
    private BadgeHeadRenderer() {}

    /** Draws the badge's icon with its top left at (x, y) in label space. */
    public static void draw(String badge, String style, int x, int y) {
        BadgeTabRenderer.draw(badge, style, x, y);
    }
}
