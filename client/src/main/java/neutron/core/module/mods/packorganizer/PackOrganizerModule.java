/*
 * Filters and sorts the available resource-pack rows, and draws a search box on the pack screen.
 * availablePacks gets the vanilla row list. When the current screen is the pack screen and the
 * list is its available list, it projects the rows through PackListView using the normalized
 * filter, the chosen sort and the compatibility setting. draw and click lay out and hit-test the
 * box in framebuffer pixels, and type edits the TextBuffer and refreshes filter. All search state
 * belongs to one screen object through enter, and it is cleared when that screen goes away, on
 * tick or on disable.
 */
package neutron.core.module.mods.packorganizer;

import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.ui.LegacyTextInput;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/**
 * Search and order the available resource-pack list.
 *
 * <p>The module only filters and sorts the row list the screen will render, using search text
 * plus optional compatibility metadata.
 */
public final class PackOrganizerModule extends Module {
    private static final String VANILLA = "Vanilla", NAME = "Name", RECENT = "Recently Modified";
    private static final int MAX_QUERY_LENGTH = 128;
    private final ModeSetting sort;
    private final BoolSetting showIncompatible;
    private final RenderAccess.PackOrganizer access;
    private final PackListView view = new PackListView();
    private Object searchScreen;
    private final TextBuffer search = new TextBuffer("", MAX_QUERY_LENGTH, false);
    private String filter = "";
    private boolean focused;
    private Renderer renderer;
    private int left;
    private int right;
    private int top;
    private int bottom;
    public PackOrganizerModule(GameAccess game, RenderAccess.PackOrganizer access) {
        super(game, "Pack Organizer", "Search and sort available resource packs.", Category.MISC);
        this.access = access;
        // The recency mode is offered only when access is null or reports modification-time
        // support.
        sort = (ModeSetting) register(new ModeSetting("Sort By", access != null && !access.supportsModified()
                        ? new String[]{VANILLA, NAME} : new String[]{VANILLA, NAME, RECENT},
                VANILLA));
        // Stays null when compatibility is unsupported, and availablePacks treats null as showing
        // every pack.
        showIncompatible = access != null && !access.supportsCompatibility() ? null
                : (BoolSetting) register(new BoolSetting("Show Incompatible", true));
    }

    public List<?> availablePacks(List<?> vanilla, Object list) {
        Object current = access.currentScreen();
        if (!access.isPackScreen(current) || !access.isAvailableList(current, list))
            return vanilla;
        enter(current);
        // Any mode other than Name or Recently Modified falls back to vanilla order.
        PackListView.Sort order = NAME.equals(sort.get()) ? PackListView.Sort.NAME
                : RECENT.equals(sort.get()) ? PackListView.Sort.RECENT
                : PackListView.Sort.VANILLA;
        boolean showAll = showIncompatible == null || showIncompatible.isOn();
        return view.project(vanilla, filter, order, showAll, row -> {
            Object entry = access.repositoryEntry(row);
            // Rows without a repository entry get no name, a zero time, and are always kept
            // visible.
            if (entry == null) return new PackListView.Pack(row, null, 0L, true);
            return new PackListView.Pack(row, access.name(entry),
                    order == PackListView.Sort.RECENT ? access.modified(entry) : 0L,
                    showAll || access.compatible(entry));
        });
    }

    public void draw(Object current) {
        if (current != access.currentScreen()) return;
        enter(current);
        int[] framebuffer = game.framebufferSize();
        if (framebuffer[0] <= 0 || framebuffer[1] <= 0) return;
        int scale = game.guiScale();
        int center = access.screenWidth(current) / 2;
        // Bounds are in framebuffer pixels: a screen width of 400 at scale 2 gives center 200,
        // left max(4, -4) * 2 = 8 and right min(208, 392) = 208.
        left = Math.max(4, center - 204) * scale;
        right = Math.min(left + 200, (center - 4) * scale);
        // Height is capped at 20 px and centered in a band 16 GUI units tall; at scale 1 height is
        // 14, top 1 and bottom 15.
        int height = Math.min(20, 16 * scale - 2);
        top = (16 * scale - height) / 2;
        bottom = top + height;
        // A box narrower than 16 px is not drawn, and collapsing right onto left makes click miss
        // it.
        if ((right - left) < 16) { right = left; return; }
        if (renderer == null) renderer = new Renderer(new Theme(), game.gameText());
        renderer.init();
        renderer.textFamily(game.textFamily());
        renderer.begin(framebuffer[0], framebuffer[1]);
        try { drawSearch(); } finally { renderer.end(); }
    }

    private void drawSearch() {
        int height = bottom - top; int width = right - left;
        renderer.rect(left, top, width, height, focused ? 0xFF7CACE8 : 0xFF747474);
        renderer.rect(left + 1, top + 1, width - 2, height - 2, 0xFF191919);
        FontRenderer font = renderer.caption;
        String text = search.value();
        int area = width - 10;
        int cursor = Math.round(font.width(text.substring(0, search.caret())));
        // Shifts the text left so the caret stays visible: with area 90 and a caret offset of 100,
        // x moves back by 11.
        int x = left + 5 - Math.max(0, cursor - area + 1);
        int y = top + (height - font.drawHeight) / 2;
        renderer.pushScissor(left + 5, top + 1, area, height - 2);
        try {
            if (focused && search.start() != search.end()) {
                float start = font.width(text.substring(0, search.start()));
                float end = font.width(text.substring(0, search.end()));
                renderer.rect(x + start, top + 2, end - start, height - 4, 0x597CACE8);
            }
            renderer.text(font, text.isEmpty() ? (focused ? "" : "Search packs") : text, x, y,
                    text.isEmpty() ? 0xFFB5B5B5 : 0xFFF3F3F3);
            if (focused) renderer.rect(x + cursor, top + 2, 1.0F, height - 4, 0xFFF3F3F3);
        } finally { renderer.popScissor(); }
    }

    public boolean click(Object current, int mouseX, int mouseY, int button) {
        if (current != access.currentScreen()) return false;
        enter(current);
        int scale = game.guiScale();
        // Mouse coordinates are in GUI units, so they are scaled before comparing with the pixel
        // bounds; another button or a click outside the box drops focus.
        focused = button == 0 && mouseX * scale >= left && mouseX * scale < right
                && mouseY * scale >= top && mouseY * scale < bottom;
        // Focusing moves the caret to the end of the current text.
        if (focused) search.move(search.value().length(), false);
        return focused;
    }

    public boolean type(Object current, char character, int key) {
        // Keys are consumed only while the box is focused on the same screen the search belongs
        // to.
        if (!focused || current != searchScreen || current != access.currentScreen()) return false;
        switch (key) {
            // escape
            case 1: focused = false; return false;
            // enter and keypad enter
            case 28: case 156: focused = false; break;
            default: LegacyTextInput.edit(search, character, key); break;
        }
        // The filter is recomputed after every handled key, enter included.
        filter = PackListView.normalizeQuery(search.value());
        return true;
    }

    private void enter(Object current) {
        // A different screen object starts with an empty search.
        if (searchScreen != current) { resetSearch(); searchScreen = current; }
    }
    @Override public void onTick() {
        // Clears the search once its screen is no longer the current one.
        if (searchScreen != null && access.currentScreen() != searchScreen) resetSearch();
    }
    private void resetSearch() {
        // Collapsing right onto left empties the click area until the next draw.
        searchScreen = null; focused = false; search.reset(""); filter = ""; right = left; view.clear();
    }
    @Override protected void onDisable() {
        // The renderer is dropped here; draw recreates it lazily.
        resetSearch(); if (renderer != null) { renderer.dispose(); renderer = null; }
    }
}
