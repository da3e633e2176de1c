/*
 * The side rail of the module grid: a heading, the filter list (categories, Enabled, Favorites)
 * and the menu links to the pages that are not module settings (Video, Cosmetics, Emotes,
 * Profiles, Accounts, Interface). When the window is too small for a rail, the links go into a
 * footer row under the grid instead and the filters into the grid's dropdown.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/** Rail and footer of the module grid. */
public final class MenuRail {
    static final float WIDTH = 150f;
    /** Space between the rail and the grid. */
    static final float GAP = 16f;
    static final float HEADING = 28f;
    static final float FILTER_ROW = 22f;
    static final float SECTION_GAP = 14f;
    static final float LINK_ROW = 26f;
    static final float FOOTER_ROW = 30f;

    private MenuRail() {}

    /** A page the menu links to from the rail or footer. */
    public enum Link {
        VIDEO("Video"),
        COSMETICS("Cosmetics"),
        EMOTES("Emotes"),
        PROFILES("Profiles"),
        ACCOUNTS("Accounts"),
        INTERFACE("Interface");

        private final String label;

        Link(String label) {
            this.label = label;
        }

        /** The link text; for Cosmetics and Emotes also the name of the module it opens. */
        public String label() {
            return label;
        }

        /**
         * Whether a module has its own link (Cosmetics, Emotes): such modules are not listed in
         * the grid and get an Enabled switch on their settings page instead.
         */
        public static boolean dedicatedModule(String moduleName) {
            return COSMETICS.label.equals(moduleName) || EMOTES.label.equals(moduleName);
        }

        /** The links to offer, in rail order; Accounts and Interface are always there. */
        public static List<Link> available(boolean video, boolean cosmetics, boolean emotes, boolean profiles) {
            List<Link> links = new ArrayList<>();
            if (video) links.add(VIDEO);
            if (cosmetics) links.add(COSMETICS);
            if (emotes) links.add(EMOTES);
            if (profiles) links.add(PROFILES);
            links.add(ACCOUNTS);
            links.add(INTERFACE);
            return Collections.unmodifiableList(links);
        }
    }

    /** Height of a rail holding this many filters and links. */
    static float height(int filters, int links) {
        return HEADING + filters * FILTER_ROW + SECTION_GAP + links * LINK_ROW;
    }

    /**
     * Whether a rail fits a body of width by height and still leaves min units of width for the
     * grid.
     */
    public static boolean fits(float width, float height, float min, int filters, int links) {
        return width - WIDTH - GAP >= min && height >= height(filters, links);
    }

    /**
     * Draws the rail at the body's left: the title, one row per filter (null reads "All
     * categories", active rows in the accent colour) and the links at the bottom. Each row's
     * rectangle goes to its hit callback. Returns the body area right of the rail.
     */
    public static PixelRect draw(UiFrame frame, UiTheme theme, PixelRect body, String title, List<String> filters,
                                 Predicate<String> active, BiConsumer<PixelRect, String> filterHit, List<Link> links,
                                 BiConsumer<PixelRect, Link> linkHit, float mouseX, float mouseY, float e) {
        Canvas canvas = frame.canvas;
        frame.textCenteredY(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, title, WIDTH - 8f), body.x + 4f,
                body.y + HEADING / 2f - 2f, Theme.fade(MenuControls.DIM, e));
        float y = body.y + HEADING;
        for (String filter : filters) {
            PixelRect row = new PixelRect(body.x, y, WIDTH, FILTER_ROW);
            boolean on = active.test(filter);
            if (on || row.contains(mouseX, mouseY)) {
                canvas.rounded(row.x, row.y + 1f, row.width, row.height - 2f, 4f,
                        Theme.fade(on ? Theme.alpha(theme.accent, 0.16f) : 0x12ffffff, e));
            }
            String label = filter == null ? "All categories" : filter;
            frame.textCenteredY(UiFont.LABEL, frame.ellipsis(UiFont.LABEL, label, WIDTH - 16f), row.x + 8f,
                    row.y + row.height / 2f, Theme.fade(on ? theme.accent : theme.text, e));
            filterHit.accept(row, filter);
            y += FILTER_ROW;
        }
        float linkTop = Math.max(y + SECTION_GAP, body.y + body.height - links.size() * LINK_ROW);
        canvas.rect(body.x, linkTop - SECTION_GAP / 2f, WIDTH, 1f, Theme.fade(theme.border, e));
        for (Link link : links) {
            PixelRect row = new PixelRect(body.x, linkTop, WIDTH, LINK_ROW - 4f);
            linkButton(frame, theme, link, row, mouseX, mouseY, e);
            linkHit.accept(row, link);
            linkTop += LINK_ROW;
        }
        canvas.rect(body.x + WIDTH + GAP / 2f, body.y, 1f, body.height, Theme.fade(theme.border, e));
        return new PixelRect(body.x + WIDTH + GAP, body.y, Math.max(0f, body.width - WIDTH - GAP), body.height);
    }

    /**
     * Draws the links as one row of buttons along the bottom of the body, each as wide as its
     * label needs, and returns the new bottom of the body above the row. No links leave the body
     * as it was.
     */
    public static float footer(UiFrame frame, UiTheme theme, PixelRect body, List<Link> links,
                               BiConsumer<PixelRect, Link> linkHit, float mouseX, float mouseY, float e) {
        float bottom = body.y + body.height;
        if (links.isEmpty()) return bottom;
        float top = bottom - FOOTER_ROW;
        float x = body.x;
        for (Link link : links) {
            float width = frame.canvas.textWidth(UiFont.LABEL.face, UiFont.LABEL.size, link.label()) + 24f;
            // Links that would run past the body's right edge are left out of the row.
            if (x + width > body.x + body.width) break;
            PixelRect button = new PixelRect(x, top, width, FOOTER_ROW);
            linkButton(frame, theme, link, button, mouseX, mouseY, e);
            linkHit.accept(button, link);
            x += width + 8f;
        }
        return top - 10f;
    }

    private static void linkButton(UiFrame frame, UiTheme theme, Link link, PixelRect row, float mouseX, float mouseY,
                                   float e) {
        boolean hover = row.contains(mouseX, mouseY);
        frame.canvas.rounded(row.x, row.y, row.width, row.height, 6f, Theme.fade(hover ? 0x1effffff : 0x0dffffff, e));
        frame.canvas.ring(row.x, row.y, row.width, row.height, 6f, 1f, Theme.fade(theme.border, e));
        frame.centeredText(UiFont.LABEL, frame.ellipsis(UiFont.LABEL, link.label(), row.width - 10f), row,
                Theme.fade(hover ? theme.accent : theme.text, e));
    }
}
