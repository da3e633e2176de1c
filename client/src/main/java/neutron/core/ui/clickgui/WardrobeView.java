/*
 * Draws the wardrobe page of the click GUI: slot tabs, a card grid of cosmetics for the selected
 * slot, clear, cape-style and tint controls, an optional block of local-file controls, and a
 * rotatable player preview. height() and draw() compute the same vertical layout, so both must
 * change together. The selected slot and its id array are shared state: selectSlot and
 * refreshItems replace items, and drawItems and the control row read it. The PlayerPreview is
 * created lazily on the first draw and is dropped by release(), after which the next draw builds a
 * new one. Clicks are registered as gui.clippedHit callbacks that run later and change the module,
 * the local store or the status message.
 */
package neutron.core.ui.clickgui;

import java.io.IOException;
import java.util.Locale;

import neutron.core.cosmetics.Catalog;
import neutron.core.cosmetics.CosmeticAssets;
import neutron.core.cosmetics.CosmeticsModule;
import neutron.core.cosmetics.PlayerPreview;
import neutron.core.cosmetics.PublishedCatalog;
import neutron.core.cosmetics.Slot;
import neutron.core.cosmetics.WardrobePalette;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.menu.WardrobeLayout;
import neutron.core.portable.menu.WardrobeSurface;
import neutron.core.ui.anim.AnimState;
import neutron.core.ui.render.MenuCanvas;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;

final class WardrobeView {
    /**
     * Slot.values() returns a new array on every call, so it is cached once and both height and
     * draw use the same tab order.
     */
    private static final Slot[]
            SLOTS = Slot.values();
    private static final int GAP = 8;
    /**
     * Preview height when it sits beside the grid; gridHeight also reuses it as the height of the
     * local-file block.
     */
    private static final int PREVIEW_H = 300;
    private static final int LOCAL_STATUS_Y = 282;
    private static final int LOCAL_STATUS_SPACE = 20;
    /**
     * Extra height of the cape-only local rows; draw shifts localY by it and gridHeight adds it,
     * so both must stay equal.
     */
    private static final int CAPE_LOCAL_EXTRA = 80;

    private Slot slot = Slot.CAPE;
    /**
     * Must always hold the ids of slot; every change of slot reloads it.
     */
    private String[] items = Catalog.ids(slot);
    /**
     * Last catalog instance seen, compared by reference to detect a new catalog.
     */
    private PublishedCatalog published;
    private PlayerPreview preview;
    private LocalCosmeticStore local;

    /**
     * Rebuilds items only when CosmeticAssets hands back a different catalog object, so repeated
     * calls with the same instance skip the lookup.
     */
    private void refreshItems() {
        CosmeticAssets.refreshCatalog();
        PublishedCatalog current = CosmeticAssets.catalog();
        if (published != current) {
            published = current;
            items = Catalog.ids(slot);
        }
    }
    private final StringSetting obj = new StringSetting("OBJ path", "", 4096);
    private final StringSetting png = new StringSetting("PNG path", "", 4096);
    private final StringSetting directory = new StringSetting("Export directory", "", 4096);
    /**
     * Status text shown under the local controls; the click callbacks overwrite it with the result
     * or the exception message.
     */
    private String message = "";

    /**
     * The store may be null, which hides the local block; a preview created later gets the store
     * in draw.
     */
    void localCosmetics(LocalCosmeticStore store) {
        local = store;
        if (preview != null) preview.localCosmetics(store);
    }

    void release() {
        if (preview != null) {
            preview.release();
            preview = null;
        }
    }

    private static int tabColumns(float width, int count) {
        return WardrobeLayout.columns(width, 77, count);
    }

    private void selectSlot(Slot selected) {
        slot = selected;
        items = Catalog.ids(slot);
    }

    private static float gridWidth(float width) {
        return WardrobeLayout.gridWidth(width);
    }

    private static int cardColumns(float width) {
        return WardrobeLayout.columns(width, 110, 2);
    }

    private static int rows(int count, int columns) {
        return WardrobeLayout.rows(count, columns);
    }

    /**
     * Each card row takes 84 (a 76-high card plus 8 gap), then the controls: 92 without a local
     * store, otherwise 302, plus 80 for the cape rows. Example: 5 items in 2 columns give 3 rows,
     * so 252 + 92 = 344.
     */
    private float gridHeight(float w) {
        return rows(items.length, cardColumns(w)) * 84
                + (local == null ? 92 : PREVIEW_H + 2 + (slot == Slot.CAPE ? CAPE_LOCAL_EXTRA : 0));
    }

    /**
     * At a width of 530 or more the preview sits beside the grid, so the taller of the two counts;
     * below that a 200-high preview stacks above the grid. The 530 threshold must match draw.
     */
    float height(float width) {
        refreshItems();
        float tabs = rows(SLOTS.length, tabColumns(width, SLOTS.length)) * 36 + 8;
        float grid = gridHeight(gridWidth(width));
        return tabs + (width >= 530 ? Math.max(grid, PREVIEW_H) : grid + GAP + 200);
    }

    void draw(ClickGui gui, Renderer r, AnimState anims, CosmeticsModule module, float x, float y,
              float width, float visibleTop, float visibleBottom, float mx, float my, float alpha) {
        // Created on first draw, or again after release(), and given the current store.
        if (preview == null) {
            preview = new PlayerPreview();
            preview.localCosmetics(local);
        }
        var canvas = new MenuCanvas(r);
        MenuStyle style = gui.gui.style;
        int tabs = tabColumns(width, SLOTS.length);
        // Width left after the 8-pixel gaps is shared equally; for example, width 400 with 4
        // columns gives (400 - 24) / 4 = 94 per tab.
        float tabW = (width - 8 * (tabs - 1)) / tabs;
        for (int i = 0; i < SLOTS.length; i++) {
            var category = SLOTS[i];
            float tx = x + (i % tabs) * (tabW + 8), ty = y + (i / tabs) * 36;
            gui.presetButton(r, anims, "wardrobe:" + category, title(category.name()),
                    tx, ty, tabW, 28, mx, my, category == slot, alpha);
            // The scroll is reset because the new slot's grid can have a different height.
            gui.clippedHit(tx, ty, tabW, 28, () -> {
                selectSlot(category);
                gui.wardrobeScroll(0);
            }, null);
        }
        float top = y + rows(SLOTS.length, tabs) * 36 + GAP;

        float gridW = gridWidth(width);
        boolean beside = width >= 530;
        float previewHeight = beside ? PREVIEW_H : 200;
        // When stacked, the grid starts below the preview and its gap.
        float gridTop = beside ? top : top + previewHeight + GAP;
        drawItems(gui, r, module, x, gridTop, gridW, visibleTop, visibleBottom, mx, my, alpha);

        float controlsY = gridTop + rows(items.length, cardColumns(gridW)) * 84;
        gui.presetButton(r, anims, "clearSlot", "Clear " + title(slot.name()), x, controlsY, 112,
                30, mx, my, false, alpha);
        // Equipping "none" empties the slot.
        gui.clippedHit(x, controlsY, 112, 30, () -> module.equip(slot, "none"), null);
        if (slot == Slot.CAPE) {
            var mode = (ModeSetting) module.getSetting("Cape Style");
            gui.presetButton(r, anims, "capeStyle", "Cape: " + mode.get(), x + 120, controlsY, 124, 30, mx, my,
                    false, alpha);
            gui.clippedHit(x + 120, controlsY, 124, 30, () -> mode.cycle(1), null);
        }
        ColorSetting tint = (ColorSetting) module.getSetting("Color");
        r.text(r.label, "Tint", x, controlsY + 45, Theme.fade(-1, alpha));
        r.rounded(x + 33, controlsY + 46, 18, 14, 4, Theme.fade(tint.get(), alpha));
        float paletteY = controlsY + 68;
        WardrobePalette.draw(r::rect, x, paletteY, gridW, 18);
        // The palette hit reports a value f that WardrobePalette.pick turns into the tint colour.
        gui.paletteHit(x, paletteY, gridW, 18, f -> tint.set(WardrobePalette.pick(f)));

        // This block must match the 302 or 382 height reserved in gridHeight.
        if (local != null) {
            float localY = controlsY + 94;
            if (slot == Slot.CAPE) {
                gui.presetButton(r, anims, "persistentCape", "Local cape: " + (local.capeChoice() == null ? "None" : local.capeChoice()), x, localY, gridW, 28, mx, my, local.capeChoice() != null, alpha);
                // Failures are shown in the status message instead of propagating out of the click
                // handler.
                gui.clippedHit(x, localY, gridW, 28, () -> { try { local.nextCape(); message = "Local cape selected"; } catch (Exception ex) { message = "Cape failed: " + ex.getMessage(); } }, null);
                float half = (gridW - 8) / 2;
                gui.presetButton(r, anims, "reloadCapes", "Reload capes", x, localY + 36, half, 28, mx, my, false, alpha);
                // Reload runs before capeFiles; an exception from either reports the reload as
                // failed.
                gui.clippedHit(x, localY + 36, half, 28, () -> { try { local.reloadCape(); local.capeFiles(); message = "Capes reloaded"; } catch (Exception ex) { message = "Reload failed: " + ex.getMessage(); } }, null);
                gui.presetButton(r, anims, "openCapes", "Open cape folder", x + half + 8, localY + 36, half, 28, mx, my, false, alpha);
                gui.clippedHit(x + half + 8, localY + 36, half, 28, () -> { try { local.openCapeDirectory(); } catch (Exception ex) { message = "Open failed: " + ex.getMessage(); } }, null);
                localY += CAPE_LOCAL_EXTRA;
            }
            r.text(r.label, "Local PNG path", x, localY, Theme.fade(-1, alpha));
            gui.drawTextInput(r, png, x, localY + 18, gridW, alpha);
            r.text(r.label, "Local OBJ path (except cape)", x, localY + 52, Theme.fade(-1, alpha));
            gui.drawTextInput(r, obj, x, localY + 70, gridW, alpha);
            r.text(r.label, "Template export directory", x, localY + 104, Theme.fade(-1, alpha));
            gui.drawTextInput(r, directory, x, localY + 122, gridW, alpha);
            // Three equal buttons separated by two 8-pixel gaps; gridW 300 gives (300 - 16) / 3 ≈
            // 94.7 each.
            float bw = (gridW - 16) / 3f;
            gui.presetButton(r, anims, "localLoad", "Load", x, localY + 157, bw, 28, mx, my,
                    false, alpha);
            gui.clippedHit(x, localY + 157, bw, 28, () -> {
                // Only IO, argument and security errors are caught here; any other exception
                // leaves the handler.
                try { WardrobeSurface.loadLocal(local, slot, obj.get(), png.get()); message = "Loaded for this session"; }
                catch (IOException | IllegalArgumentException | SecurityException error) { message = "Load failed: " + error.getMessage(); }
            }, null);
            gui.presetButton(r, anims, "localClear", "Clear", x + bw + GAP, localY + 157, bw, 28, mx, my, false, alpha);
            gui.clippedHit(x + bw + GAP, localY + 157, bw, 28, () -> {
                // Checked again because the callback runs later, and localCosmetics(null) may have
                // cleared the store since drawing.
                if (local != null) local.clear(slot);
                message = "Cleared";
            }, null);
            gui.presetButton(r, anims, "localExport", "Export", x + 2 * (bw + GAP), localY + 157, bw, 28, mx, my, false, alpha);
            gui.clippedHit(x + 2 * (bw + GAP), localY + 157, bw, 28, () -> {
                try { WardrobeSurface.exportLocal(slot, directory.get()); message = "Template exported"; }
                catch (IOException | IllegalArgumentException | SecurityException error) { message = "Export failed: " + error.getMessage(); }
            }, null);
            r.text(r.label, r.label.ellipsis(message, gridW), x, localY + 188, Theme.fade(-1, alpha));
        }

        float px = beside ? x + gridW + 16 : x;
        // Beside the grid the preview is pinned to the visible top, so it stays in view while the
        // grid scrolls.
        float py = beside ? Math.max(top, visibleTop) : top;
        float pw = beside ? width - gridW - 16 : width;
        // Nothing is drawn when the preview lies wholly outside the visible band.
        if (py >= visibleBottom || py + previewHeight <= visibleTop) return;
        float radius = style.isClassic() ? style.tileRadius.getFloat() : 10;
        WardrobeLayout.previewPanel(canvas, px, py, pw, previewHeight, radius,
                style.tile.argb(), style.border.argb(), alpha);
        r.text(r.semibold, "Outfit", px + 14, py + 10, Theme.fade(-1, alpha));
        float toggleX = px + pw - 82 - 9;
        gui.presetButton(r, anims, "outfitEnabled", module.isEnabled() ? "Enabled" : "Disabled",
                toggleX, py + 6, 82, 28, mx, my, module.isEnabled(), alpha);
        gui.clippedHit(toggleX, py + 6, 82, 28, module::toggle, null);

        // The drag area starts under the 36-pixel header so the enable toggle still takes clicks.
        gui.previewDragArea(px, py + 36, pw, previewHeight - 40);
        r.pushScissor(px, py + 36, pw, previewHeight - 40);
        try {
            // The scale is the smaller of the height and width fits; a 300 × 200 panel gives
            // min(262/43 ≈ 6.09, 200/44 ≈ 4.55) ≈ 4.55.
            preview.draw(module, px + pw / 2, py + previewHeight / 2 + 15,
                    Math.min((previewHeight - 38) / 43f, pw / 44f), gui.gui.wardrobeYaw);
        } finally {
            // Popped in finally so a failing preview draw cannot leave the scissor pushed for
            // later drawing.
            r.popScissor();
        }
        WardrobeLayout.rotationHint(canvas, px, py, pw, previewHeight, alpha);
    }

    private void drawItems(ClickGui gui, Renderer r, CosmeticsModule module, float x, float y,
                           float width, float visibleTop, float visibleBottom, float mx, float my, float alpha) {
        MenuStyle style = gui.gui.style;
        boolean classic = style.isClassic();
        float radius = classic ? style.tileRadius.getFloat() : 6;
        int border = classic ? style.border.argb() : 0x14FFFFFF;
        int cols = cardColumns(width);
        // Card width after the gaps, as for the tabs, with GAP between columns.
        float w = (width - GAP * (cols - 1)) / cols;
        var canvas = new MenuCanvas(r);
        for (int i = 0; i < items.length; i++) {
            String id = items[i];
            float left = x + (i % cols) * (w + GAP), top = y + (i / cols) * 84;
            // Cards wholly above or below the visible band are skipped, so neither their drawing
            // nor their click areas are registered.
            if (top >= visibleBottom || top + 76 <= visibleTop) continue;
            boolean equipped = id.equals(module.item(slot));
            boolean hover = mx >= left && mx < left + w && my >= top && my < top + 76;
            // Classic style uses the tile colour and a separate hover overlay; otherwise the hover
            // state changes the fill itself.
            int fill = classic ? style.tile.argb() : hover ? 0x0AFFFFFF : 0xFF202020;
            WardrobeLayout.card(canvas, left, top, w, 76, radius, fill,
                    classic && hover ? 0x0AFFFFFF : 0, equipped ? r.theme.accent() : border,
                    equipped ? 2 : 1, alpha);
            // The thumbnail is clipped to a 50-high band so the model cannot overlap the label
            // below.
            r.pushScissor(left + 3, top + 3, w - 6, 50);
            try { preview.item(slot, id, module, left + w / 2, top + 27, 2.5f, 20); }
            finally { r.popScissor(); }
            String referenceLabel = Catalog.label(id);
            // Label order: the custom item shows the module's custom file, then the catalog label,
            // and only then a title-cased id.
            String label = "custom".equals(id) ? "Custom · " + module.customFile() : referenceLabel == null ? title(id) : referenceLabel;
            r.textCentered(r.label, r.label.ellipsis(label, w - 12), left, top + 76 - 26, w, 23,
                    Theme.fade(equipped ? r.theme.accent() : -1, alpha));
            if (equipped) WardrobeLayout.equipped(canvas, left + w - 6, top + 6, r.theme.accent(), alpha);
            gui.clippedHit(left, top, w, 76, () -> module.equip(slot, id), null);
        }
    }

    private static String title(String id) {
        // Upper-cases the first character and lower-cases the rest with Locale.ROOT so the default
        // locale's case rules do not change the text; an empty id would make substring(0, 1)
        // throw.
        return id.substring(0, 1).toUpperCase(Locale.ROOT) + id.substring(1).toLowerCase(Locale.ROOT);
    }
}
