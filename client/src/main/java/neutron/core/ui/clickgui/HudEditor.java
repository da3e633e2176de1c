/*
 * Lets the user move, resize, hide and show HUD placements over the live HUD, with a details pane
 * beside the selected one. Two coordinate spaces meet here: mouse positions, HUD entry bounds and
 * the resize handle are in physical pixels, while the pane, its controls and the shortcut bar are
 * in chrome units, which are physical divided by chromeScale. Each render draws the HUD,
 * re-measures it into elements, and then settles any pending focus, because placing the pane needs
 * measured bounds. Mouse and key handlers start, update and end one gesture at a time, and
 * finishGesture saves once at the end.
 */
package neutron.core.ui.clickgui;

import java.util.ArrayList;
import java.util.List;

import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.config.Config;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.module.hud.HudPlacement;
import neutron.core.portable.hudedit.HudSelectionPaint;
import neutron.core.portable.hudedit.ShortcutBar;
import neutron.core.portable.ui.InterfaceScale;
import neutron.core.portable.ui.UiFrame;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.MenuCanvas;
import neutron.core.ui.render.Renderer;

/** Drag/resize/hide editing layer for the live HUD. */
final class HudEditor {
    private enum Gesture { MOVE, RESIZE, SLIDER }

    /**
     * Pane layout size in chrome units; every control offset below is relative to the pane's
     * top-left corner.
     */
    private static final int PANE_W = 176;
    private static final int PANE_H = 196;
    private static final int DOT_SPACING = 35;
    private static final int HANDLE_SIZE = 10;

    private final ModuleManager modules;
    private final Config.GuiState gui;
    private final Runnable save;
    /**
     * Separate from the HUD elements; its hit tests and drawing take chrome coordinates.
     */
    private final ShortcutBar shortcuts;
    private final HudElements elements = new HudElements();

    private int width, height;
    /**
     * Divisor from physical pixels to chrome units, recomputed on every render; a change ends any
     * running gesture.
     */
    private float chromeScale = 1f;
    /**
     * selection may be a hidden placement with no measured entry. pendingFocus is resolved by
     * applyFocus after the next measurement.
     */
    private HudPlacement selection, pendingFocus;
    /**
     * Chrome-space pane rectangle, or null when nothing is selected.
     */
    private HudLayout.Bounds pane;
    private Gesture gesture;
    /**
     * Resize state: the mouse position and scale at press, plus the physical vector from the
     * anchor point to the handle that drags are projected onto.
     */
    private float startX, startY, startScale, resizeX, resizeY;
    private HudElements.Move move;

    HudEditor(ModuleManager modules, Config.GuiState gui, Runnable save) {
        this.modules = modules;
        this.gui = gui;
        this.save = save;
        // The bar reads and writes gui.hudEditorKey and saves at once when a new key is bound.
        shortcuts = new ShortcutBar(() -> gui.hudEditorKey, key -> {
            gui.hudEditorKey = key;
            save.run();
        });
    }

    /**
     * Drops all editor state, including an unfinished gesture, without saving it.
     */
    void clear() {
        elements.entries.clear();
        selection = pendingFocus = null;
        gesture = null;
        move = null;
        pane = null;
        shortcuts.close();
    }

    /**
     * Prefers the first visible placement and falls back to the first one; an empty list leaves
     * any earlier pending focus untouched. Selection happens later, in applyFocus.
     */
    void focus(List<HudPlacement> placements) {
        if (!placements.isEmpty()) {
            pendingFocus = placements.stream()
                .filter(HudPlacement::visible)
                .findFirst()
                .orElse(placements.get(0));
        }
    }

    void render(Renderer r, float mx, float my, int width, int height, float partialTicks) {
        // Chrome scale is the smaller of the configured editor scale and what fits the window; for
        // example a 352-wide window caps it at 352 / 176 = 2.
        float scale = Math.min(InterfaceScale.editor(gui.interfaceScale.factor(), width, height),
            Math.min(width / 176f, height / 244f));
        boolean resized = this.width != width || this.height != height || chromeScale != scale;
        // A size or scale change ends the current gesture first, so drags are never continued with
        // stale coordinates.
        if (resized) {
            finishGesture();
            this.width = width;
            this.height = height;
            chromeScale = scale;
        }
        // Applies the current mouse position to an active gesture before drawing, so drags follow
        // the mouse every frame.
        updateGesture(mx, my);
        r.rect(0, 0, width, height, 0x55060910);
        modules.onRenderHud(r, width, height, partialTicks);
        elements.collect(modules, r, width, height);
        // After a resize the pane is placed again next to the re-measured entry, or centered if
        // the placement is no longer drawn.
        if (resized && selection != null) {
            HudElements.Entry entry = selectedEntry();
            if (entry == null) selectHidden(selection);
            else positionPane(entry.bounds);
        }
        // Must run after collect, because the focused placement is looked up among the entries
        // just measured.
        applyFocus();

        // Entries are not hovered while the mouse is over the pane or the shortcut bar, so those
        // take clicks and scrolls instead.
        HudElements.Entry hovered = paneContains(mx, my) || shortcutAt(mx, my) ? null : elements.hit(mx, my);
        for (HudElements.Entry entry : elements.entries) drawEntry(r, entry, entry == hovered);
        if (gesture == Gesture.MOVE && move.moved) drawGuides(r);

        // The chrome is drawn inside a frame scaled by chromeScale, so it needs mouse coordinates
        // in chrome units.
        float chromeMouseX = mx / chromeScale;
        float chromeMouseY = my / chromeScale;
        UiFrame.scaled(new MenuCanvas(r), width, height, chromeScale, ui -> {
            shortcuts.draw(ui, r.theme.accent(), chromeMouseX, chromeMouseY);
            // The pane is hidden during move and resize drags but stays visible while its own
            // slider is dragged.
            if (selection != null && (gesture == null || gesture == Gesture.SLIDER)) drawPane(r, chromeMouseX, chromeMouseY);
            if (hovered != null && gesture == null) {
                HudSelectionPaint.tooltip(ui, hovered.placement.name, chromeMouseX + 12f, chromeMouseY + 14f, 5, 1f);
            }
        });
    }

    /**
     * Runs once the live HUD has been measured. A placement that is not drawn
     * gets a centered details pane instead of one placed beside it.
     */
    void applyFocus() {
        if (pendingFocus == null) return;
        // A null result means the placement is hidden or not drawn; selectHidden then centers the
        // pane.
        HudElements.Entry target = elements.find(pendingFocus);
        if (target == null) selectHidden(pendingFocus);
        else select(target);
        // Cleared after use so that focus is applied only once.
        pendingFocus = null;
    }

    private void drawEntry(Renderer r, HudElements.Entry entry, boolean hovered) {
        HudLayout.Bounds b = entry.bounds;
        boolean selected = entry.placement == selection;
        if (entry.example != null) entry.example.draw(new MenuCanvas(r), b.x, b.y, b.width, b.height);
        int outline = selected || hovered ? r.theme.accent() : 0xA0E0EAF8;
        // The ring sits one chromeScale outside the bounds on each side and is twice as thick for
        // the selection.
        r.ring(b.x - chromeScale, b.y - chromeScale, b.width + 2 * chromeScale, b.height + 2 * chromeScale,
            4 * chromeScale, (selected ? 2 : 1) * chromeScale, outline);
        // The resize handle is shown only for the selection and only when no gesture is running.
        if (selected && gesture == null) {
            HudLayout.Bounds handle = handle(entry);
            r.rounded(handle.x, handle.y, handle.width, handle.height, 2 * chromeScale, r.theme.accent());
        }
    }

    private void drawGuides(Renderer r) {
        int accent = r.theme.accent();
        move.drawGuides(r, width, height, 1f);
        for (HudLayout.Anchor anchor : HudLayout.Anchor.values()) {
            boolean active = anchor == selection.anchor();
            // Anchor dots sit 8 pixels inside the screen edges; for example anchor x 1 on an
            // 800-wide screen puts the dot at 8 + 792 = 800 - 8.
            float x = 8 + anchor.x * (width - 16);
            float y = 8 + anchor.y * (height - 16);
            float radius = active ? 5 : 3;
            r.rounded(x - radius, y - radius, radius * 2, radius * 2, radius, active ? accent : 0xFFAAAAAA);
        }
    }

    private void drawPane(Renderer r, float mx, float my) {
        float height = paneHeight();
        r.rounded(pane.x, pane.y, pane.width, height, 8, 0xFF101010);
        r.ring(pane.x, pane.y, pane.width, height, 8, 1, 0x14FFFFFF);
        r.text(r.semibold, r.semibold.ellipsis(selection.name, PANE_W - 24), pane.x + 12, pane.y + 11, 0xFFFFFFFF);

        // A hidden placement gets only its name and a Show button, which fits the shorter height
        // from paneHeight.
        if (!selection.visible()) {
            button(r, visibilityButton(), "Show", mx, my, false);
            return;
        }

        for (HudLayout.Anchor anchor : HudLayout.Anchor.values()) {
            HudLayout.Bounds cell = anchorCell(anchor);
            boolean active = anchor == selection.anchor();
            r.rounded(cell.x, cell.y, cell.width, cell.height, 4,
                active ? r.theme.accentSoft() : cell.contains(mx, my) ? 0x0AFFFFFF : 0xFF202020);
            r.rounded(cell.x + 12, cell.y + 8, 5, 5, 3, active ? r.theme.accent() : 0xFFAAAAAA);
        }

        HudLayout.Bounds slider = slider();
        button(r, resetScaleButton(), "Reset scale", mx, my, false);
        // The label rounds the scale to a percentage; a scale of 1.25 reads "Scale  125%".
        r.text(r.caption, "Scale  " + Math.round(selection.scale().getFloat() * 100) + "%", slider.x, slider.y - 13, 0xFFFFFFFF);
        // The knob position uses the setting's own fraction of its range, the same value the
        // slider gesture writes back.
        float knob = slider.x + slider.width * selection.scale().fraction();
        float y = slider.y + slider.height / 2f;
        r.rounded(slider.x, y - 2, slider.width, 4, 2, 0x24FFFFFF);
        r.rounded(slider.x, y - 2, knob - slider.x, 4, 2, r.theme.accent());
        r.rounded(knob - 4, y - 4, 8, 8, 4, 0xFFFFFFFF);

        button(r, resetButton(), "Reset position", mx, my, false);
        button(r, visibilityButton(), "Hide", mx, my, false);
    }

    static void drawTooltip(Renderer r, String label, float mx, float my, int width, int height, float opacity) {
        // Unlike the tooltip in render, this frame is not scaled, so the label is placed in plain
        // renderer coordinates.
        HudSelectionPaint.tooltip(new UiFrame(new MenuCanvas(r), width, height), label, mx + 12f, my + 14f, 5, opacity);
    }

    private static void button(Renderer r, HudLayout.Bounds b, String label, float mx, float my, boolean active) {
        // The fill is the soft accent when active, a faint highlight when the mouse is inside, and
        // dark otherwise.
        r.rounded(b.x, b.y, b.width, b.height, 5, active ? r.theme.accentSoft() : b.contains(mx, my) ? 0x0AFFFFFF : 0xFF202020);
        r.ring(b.x, b.y, b.width, b.height, 5, 1, 0x14FFFFFF);
        r.textCentered(r.caption, r.caption.ellipsis(label, b.width - 10), b.x, b.y, b.width, b.height, active ? r.theme.accent() : 0xFFFFFFFF);
    }

    void mouseClicked(float mx, float my, int button) {
        // Clicks during a gesture and buttons other than 0 and 1 are ignored.
        if (gesture != null || (button != 0 && button != 1)) return;
        if (shortcuts.click(mx / chromeScale, my / chromeScale, button)) return;
        HudElements.Entry selected = selectedEntry();
        // The handle is tested in physical pixels before the pane, so a handle lying under the
        // pane still starts a resize.
        boolean resize = button == 0 && selected != null && handle(selected).contains(mx, my);
        if (!resize && paneContains(mx, my)) {
            if (button == 0) clickPane(mx, my);
            return;
        }
        HudElements.Entry entry = resize ? selected : elements.hit(mx, my);
        // Clicking empty space clears the selection and closes the pane.
        if (entry == null) {
            select(null);
            return;
        }
        select(entry);
        // Button 1 only selects; it never starts a drag.
        if (button != 0) return;
        if (resize) {
            gesture = Gesture.RESIZE;
            startX = mx;
            startY = my;
            startScale = selection.scale().getFloat();
            // The handle is on the edge opposite the anchor in each axis. For an anchor whose x
            // and y are 0 and bounds of 100 by 20, the vector is (100, 20).
            resizeX = (handleX(selection.anchor()) - selection.anchor().x) * entry.bounds.width;
            resizeY = (handleY(selection.anchor()) - selection.anchor().y) * entry.bounds.height;
        } else {
            gesture = Gesture.MOVE;
            move = new HudElements.Move(entry, mx, my);
        }
    }

    private void clickPane(float mx, float my) {
        // Pane controls are laid out in chrome units, so the click is scaled down before the
        // tests.
        float scaledX = mx / chromeScale, scaledY = my / chromeScale;
        // Tested first because it is the only control a hidden placement shows.
        if (visibilityButton().contains(scaledX, scaledY)) {
            selection.setVisible(!selection.visible());
            save.run();
            return;
        }
        HudElements.Entry entry = selectedEntry();
        // The remaining controls need a measured entry, so they do nothing for a placement that is
        // not drawn.
        if (entry == null) return;
        for (HudLayout.Anchor anchor : HudLayout.Anchor.values()) {
            if (anchorCell(anchor).contains(scaledX, scaledY)) {
                // Moving to another anchor passes the current bounds, so the element keeps its
                // on-screen position, and the change is saved at once.
                selection.move(anchor, entry.bounds, width, height);
                save.run();
                return;
            }
        }
        if (slider().contains(scaledX, scaledY)) {
            gesture = Gesture.SLIDER;
            // Starting the slider also applies the click position at once, so a single click sets
            // the scale.
            updateGesture(mx, my);
        } else if (resetScaleButton().contains(scaledX, scaledY)) {
            double old = selection.scale().getDouble();
            selection.scale().set(selection.scale().defaultValue());
            // Saves only when the reset actually changed the value.
            if (old != selection.scale().getDouble()) save.run();
        } else if (resetButton().contains(scaledX, scaledY)) {
            selection.resetPosition();
            save.run();
        }
    }

    void mouseReleased(float mx, float my, int button) {
        // Only button 0 ends a gesture, matching the only button that starts one.
        if (button != 0 || gesture == null) return;
        HudElements.Entry entry = selectedEntry();
        // The final mouse position is applied before the gesture ends.
        updateGesture(mx, my);
        // After a real move the pane follows the dragged bounds.
        if (gesture == Gesture.MOVE && move.moved && entry != null) positionPane(move.bounds);
        // A resize changes the entry's measured size, so the pane is placed again through
        // applyFocus after the next measurement.
        if (gesture == Gesture.RESIZE) pendingFocus = selection;
        finishGesture();
    }

    void mouseScrolled(float mx, float my, int delta) {
        if (gesture != null || paneContains(mx, my) || shortcutAt(mx, my)) return;
        HudElements.Entry entry = elements.hit(mx, my);
        // scrollScale reports whether the scale changed; only then is the config saved.
        if (entry != null && HudElements.scrollScale(entry.placement, delta)) save.run();
    }

    boolean keyTyped(int key) {
        if (shortcuts.capturing()) {
            // While the shortcut bar is waiting for a key, every key goes to it and nothing else
            // runs.
            shortcuts.key(key, gui.menuKey, false);
            return false;
        }
        // Key 1 ends any gesture and is the only key that returns true.
        if (key == 1) {
            finishGesture();
            return true;
        }
        // Key 35 cycles through hidden placements, but not during a drag.
        if (key == 35 && gesture == null) {
            selectNextHidden();
            return false;
        }

        HudElements.Entry entry = selectedEntry();
        if (entry == null || gesture != null) return false;
        // Keys 203 and 205 nudge one pixel left and right, 200 and 208 one pixel up and down.
        int dx = key == 203 ? -1 : key == 205 ? 1 : 0;
        int dy = key == 200 ? -1 : key == 208 ? 1 : 0;
        if (dx != 0 || dy != 0) {
            // The shifted bounds are clamped to the screen, then stored under the current anchor.
            HudLayout.Bounds b = entry.bounds.at(entry.bounds.x + dx, entry.bounds.y + dy).onScreen(width, height);
            selection.move(selection.anchor(), b, width, height);
            // The entry is updated too, so a second nudge before the next render starts from the
            // new position.
            entry.bounds = b;
            save.run();
        }
        return false;
    }

    private void selectNextHidden() {
        List<HudPlacement> hidden = new ArrayList<>();
        for (Module module : modules.getModules()) {
            if (!(module instanceof HudOverlayModule)) continue;
            for (HudPlacement placement : ((HudOverlayModule) module).placements()) {
                if (!placement.visible()) hidden.add(placement);
            }
        }
        // indexOf gives -1 when the selection is not hidden, so cycling starts at the first entry;
        // with three hidden, index 2 wraps to 0.
        if (!hidden.isEmpty()) selectHidden(hidden.get((hidden.indexOf(selection) + 1) % hidden.size()));
    }

    private void selectHidden(HudPlacement placement) {
        selection = placement;
        // Centered in chrome space and clamped at 0; an 800-wide window at chromeScale 2 gives x =
        // (400 - 176) / 2 = 112.
        pane = new HudLayout.Bounds(
            Math.max(0, (width / chromeScale - PANE_W) / 2f),
            Math.max(0, (height / chromeScale - PANE_H) / 2f),
            PANE_W, PANE_H);
    }

    private void updateGesture(float mx, float my) {
        if (gesture == null) return;
        switch (gesture) {
            case MOVE:
                move.update(elements, mx, my, width, height, HudElements.snapDisabled());
                break;
            case RESIZE:
                // A zero vector would divide by zero, so the resize is skipped then.
                float lengthSquared = resizeX * resizeX + resizeY * resizeY;
                if (lengthSquared == 0) break;
                // The drag is projected onto the anchor-to-handle vector as a fraction of its
                // length. With vector (100, 20), length squared is 10400, and a drag of (104, 0)
                // gives 1, so a start scale of 1 becomes 2.
                float projection = ((mx - startX) * resizeX + (my - startY) * resizeY) / lengthSquared;
                selection.scale().set(Double.valueOf(startScale * (1f + projection)));
                break;
            case SLIDER:
                HudLayout.Bounds slider = slider();
                // The mouse is turned into chrome units and clamped to 0..1; with the pane at x
                // 100, a chrome x of 188 gives (188 - 113) / 150 = 0.5.
                selection.scale().setFraction(Math.max(0, Math.min(1, (mx / chromeScale - slider.x) / slider.width)));
                break;
        }
    }

    private void finishGesture() {
        if (gesture == null) return;
        // Resize and slider gestures always save; a move saves only if the element really moved.
        boolean changed = gesture != Gesture.MOVE || move.moved;
        gesture = null;
        move = null;
        if (changed) save.run();
    }

    private void select(HudElements.Entry entry) {
        selection = entry == null ? null : entry.placement;
        pane = null;
        if (entry != null) positionPane(entry.bounds);
    }

    private void positionPane(HudLayout.Bounds physical) {
        // Entry bounds are physical, so they are turned into chrome units before the pane is
        // placed.
        HudLayout.Bounds b = new HudLayout.Bounds(physical.x / chromeScale, physical.y / chromeScale,
            physical.width / chromeScale, physical.height / chromeScale);
        int logicalWidth = (int) (width / chromeScale);
        int logicalHeight = (int) (height / chromeScale);
        float right = b.x + b.width + 14;
        float left = b.x - PANE_W - 14;
        // The pane goes 14 units to the right if it fits, otherwise to the left. An element at x
        // 300, 60 wide, on a 400-unit screen gives right 374, and 550 exceeds 400, so left = 300 -
        // 176 - 14 = 110.
        float x = right + PANE_W <= logicalWidth ? right : left;
        float y = b.y;
        // If neither side fits, the pane is centered on the element and placed above it when the
        // element is at y 210 or lower down the screen, otherwise below.
        if (x < 0) {
            x = b.x + (b.width - PANE_W) / 2f;
            y = b.y >= 210 ? b.y - PANE_H - 14 : b.y + b.height + 14;
        }
        // The result is rounded and kept on screen, with the usable height never less than the
        // pane height.
        pane = new HudLayout.Bounds(Math.round(x), Math.round(y), PANE_W, PANE_H).onScreen(logicalWidth, Math.max(PANE_H, logicalHeight - 48));
    }

    private boolean paneContains(float mx, float my) {
        float scaledY = my / chromeScale;
        // The pane takes the mouse only when no drag is running, or during its own slider. The
        // height check matters because a hidden placement's pane is drawn shorter than
        // pane.height.
        return pane != null && (gesture == null || gesture == Gesture.SLIDER)
            && pane.contains(mx / chromeScale, scaledY) && scaledY < pane.y + paneHeight();
    }

    private boolean shortcutAt(float x, float y) {
        return shortcuts.contains(x / chromeScale, y / chromeScale);
    }

    private float paneHeight() {
        // A visible placement uses the full pane height; a hidden one uses the short height that
        // holds only its name and the Show button.
        return selection.visible() ? pane.height : 69;
    }

    private HudLayout.Bounds anchorCell(HudLayout.Anchor anchor) {
        // Anchor cells form a grid stepped by anchor.x times 70 across and anchor.y times 52 down;
        // anchor x 1 puts a cell at pane.x + 108.
        return new HudLayout.Bounds(pane.x + 38 + anchor.x * 2 * DOT_SPACING, pane.y + 36 + anchor.y * 52, 29, 21);
    }

    private HudLayout.Bounds slider() { return new HudLayout.Bounds(pane.x + 13, pane.y + 133, 150, 19); }
    private HudLayout.Bounds resetButton() { return new HudLayout.Bounds(pane.x + 11, pane.y + 160, 99, 25); }
    private HudLayout.Bounds resetScaleButton() { return new HudLayout.Bounds(pane.x + 83, pane.y + 113, 82, 18); }

    private HudLayout.Bounds visibilityButton() {
        return selection.visible()
            ? new HudLayout.Bounds(pane.x + 116, pane.y + 160, 49, 25)
            : new HudLayout.Bounds(pane.x + 11, pane.y + 33, PANE_W - 22, 25);
    }

    private HudLayout.Bounds handle(HudElements.Entry entry) {
        HudLayout.Bounds b = entry.bounds;
        HudLayout.Anchor anchor = entry.placement.anchor();
        // The handle grows with chromeScale and is centered on its corner, then clamped so it
        // stays clickable at the screen edge.
        float size = HANDLE_SIZE * chromeScale;
        return new HudLayout.Bounds(b.x + b.width * handleX(anchor) - size / 2,
            b.y + b.height * handleY(anchor) - size / 2, size, size).onScreen(width, height);
    }

    /**
     * The handle sits on the left edge only for anchors with x 1 and on the right edge otherwise;
     * handleY does the same for top and bottom.
     */
    private static float handleX(HudLayout.Anchor anchor) { return anchor.x == 1 ? 0 : 1; }
    private static float handleY(HudLayout.Anchor anchor) { return anchor.y == 1 ? 0 : 1; }
    private HudElements.Entry selectedEntry() { return elements.find(selection); }
}
