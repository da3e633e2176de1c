/*
 * The HUD as the editors see it: one entry per shown placement of every enabled HUD module, with
 * its on-screen rectangle in the pixels the HUD was drawn in, measured right after a HUD pass.
 * A placement that is shown but was not drawn (no data yet, e.g. Armor Status without armour) gets
 * its module's example instead, placed where the placement would put it, so it can still be
 * found and moved. Move drags one entry: the rectangle follows the mouse, snaps to the screen's
 * edges and centre lines and to the edges and centres of the other entries, and the placement is
 * re-anchored to the screen third it lands in so it keeps its spot across screen sizes.
 */
package neutron.core.ui.clickgui;

import java.util.ArrayList;
import java.util.List;

import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.module.hud.HudPlacement;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

import org.lwjgl.input.Keyboard;

/** Measured HUD placements and the move gesture with snapping. */
final class HudElements {
    /** Pixels within which an edge or centre line snaps. */
    static final float SNAP = 6f;
    /** Pixels the mouse must travel before a press becomes a move. */
    static final float DRAG_THRESHOLD = 2f;

    /** In drawing order: later entries are on top. */
    final List<Entry> entries = new ArrayList<>();

    /** One shown placement and where it is. */
    static final class Entry {
        final HudPlacement placement;
        /** On screen, in HUD pixels; replaced while the entry is moved. */
        HudLayout.Bounds bounds;
        /** What to draw in place of the live element, or null when it was drawn live. */
        final HudPreview example;

        Entry(HudPlacement placement, HudLayout.Bounds bounds, HudPreview example) {
            this.placement = placement;
            this.bounds = bounds;
            this.example = example;
        }
    }

    /**
     * Measures the HUD after a HUD pass: live placements with their drawn rectangles, and shown
     * placements that were not drawn with their examples.
     */
    void collect(ModuleManager modules, Renderer renderer, int width, int height) {
        collect(modules, renderer, width, height, true);
    }

    /** Measures only the placements drawn live in the last HUD pass. */
    void collectDrawn(ModuleManager modules, int width, int height) {
        collect(modules, null, width, height, false);
    }

    private void collect(ModuleManager modules, Renderer renderer, int width, int height, boolean examples) {
        entries.clear();
        for (Module module : modules.getModules()) {
            if (!(module instanceof HudOverlayModule) || !module.isEnabled()) continue;
            HudOverlayModule hud = (HudOverlayModule) module;
            for (HudPlacement placement : hud.placements()) {
                if (!placement.visible()) continue;
                HudLayout.Bounds drawn = placement.bounds();
                if (drawn != null) {
                    entries.add(new Entry(placement, copy(drawn), null));
                    continue;
                }
                if (!examples) continue;
                HudPreview example = hud.example(renderer, placement);
                if (example == null || !(example.width > 0f) || !(example.height > 0f)) continue;
                entries.add(new Entry(placement, placement.place(width, height, example.width, example.height),
                        example));
            }
        }
    }

    /** The entry of the placement, or null when it is not measured. */
    Entry find(HudPlacement placement) {
        if (placement == null) return null;
        for (Entry entry : entries) if (entry.placement == placement) return entry;
        return null;
    }

    /** The topmost entry under the point, or null. */
    Entry hit(float x, float y) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).bounds.contains(x, y)) return entries.get(i);
        }
        return null;
    }

    /**
     * One scale step up for a positive delta (scrolling up), one down for a negative one; returns
     * whether the scale changed (false at the ends of its range).
     */
    static boolean scrollScale(HudPlacement placement, int delta) {
        if (delta == 0) return false;
        NumberSetting scale = placement.scale();
        double before = scale.getDouble();
        scale.set(before + Math.signum(delta) * scale.getStep());
        return scale.getDouble() != before;
    }

    /** Snapping is off while Alt is held. */
    static boolean snapDisabled() {
        return Keyboard.isCreated()
                && (Keyboard.isKeyDown(Keyboard.KEY_LMENU) || Keyboard.isKeyDown(Keyboard.KEY_RMENU));
    }

    /**
     * Where a rectangle snaps. On each axis the rectangle's start, centre and end are compared
     * with the screen's edges and centre line and with the start, centre and end of every other
     * rectangle; the closest pair within SNAP wins and moves the rectangle by their difference.
     * The result stays on screen. guidesX/guidesY receive the lines snapped to.
     */
    static HudLayout.Bounds snap(HudLayout.Bounds moving, List<HudLayout.Bounds> others, int width, int height,
            List<Float> guidesX, List<Float> guidesY) {
        List<Float> linesX = new ArrayList<>();
        List<Float> linesY = new ArrayList<>();
        linesX.add(0f);
        linesX.add(width / 2f);
        linesX.add((float) width);
        linesY.add(0f);
        linesY.add(height / 2f);
        linesY.add((float) height);
        for (HudLayout.Bounds other : others) {
            linesX.add(other.x);
            linesX.add(other.x + other.width / 2f);
            linesX.add(other.x + other.width);
            linesY.add(other.y);
            linesY.add(other.y + other.height / 2f);
            linesY.add(other.y + other.height);
        }
        float dx = nearest(moving.x, moving.width, linesX, guidesX);
        float dy = nearest(moving.y, moving.height, linesY, guidesY);
        return moving.at(moving.x + dx, moving.y + dy).onScreen(width, height);
    }

    /** The shift that puts start, centre or end on the closest line within SNAP, or 0. */
    private static float nearest(float start, float size, List<Float> lines, List<Float> guides) {
        float best = Float.NaN;
        float bestLine = 0f;
        float[] points = {start, start + size / 2f, start + size};
        for (float line : lines) {
            for (float point : points) {
                float shift = line - point;
                if (Math.abs(shift) <= SNAP && (Float.isNaN(best) || Math.abs(shift) < Math.abs(best))) {
                    best = shift;
                    bestLine = line;
                }
            }
        }
        if (Float.isNaN(best)) return 0f;
        guides.add(bestLine);
        return best;
    }

    private static HudLayout.Bounds copy(HudLayout.Bounds b) {
        return new HudLayout.Bounds(b.x, b.y, b.width, b.height);
    }

    /** Dragging one entry. */
    static final class Move {
        /** Whether the mouse left the press spot, so the placement really moved. */
        boolean moved;
        /** The entry's rectangle as last placed. */
        HudLayout.Bounds bounds;
        private final Entry entry;
        private final HudLayout.Bounds origin;
        private final float startX, startY;
        private final List<Float> guidesX = new ArrayList<>();
        private final List<Float> guidesY = new ArrayList<>();

        Move(Entry entry, float mouseX, float mouseY) {
            this.entry = entry;
            this.origin = copy(entry.bounds);
            this.bounds = entry.bounds;
            this.startX = mouseX;
            this.startY = mouseY;
        }

        Entry entry() {
            return entry;
        }

        /**
         * Follows the mouse: the rectangle moves by the mouse's travel since the press, snaps
         * unless noSnap, and the placement takes it under the anchor of its screen third.
         */
        void update(HudElements elements, float mouseX, float mouseY, int width, int height, boolean noSnap) {
            float dx = mouseX - startX, dy = mouseY - startY;
            if (!moved && Math.abs(dx) < DRAG_THRESHOLD && Math.abs(dy) < DRAG_THRESHOLD) return;
            moved = true;
            guidesX.clear();
            guidesY.clear();
            HudLayout.Bounds next = origin.at(origin.x + dx, origin.y + dy).onScreen(width, height);
            if (!noSnap) {
                List<HudLayout.Bounds> others = new ArrayList<>();
                for (Entry other : elements.entries) if (other.placement != entry.placement) others.add(other.bounds);
                next = snap(next, others, width, height, guidesX, guidesY);
            }
            next = next.at(Math.round(next.x), Math.round(next.y));
            entry.placement.move(HudLayout.Anchor.nearest(next, width, height), next, width, height);
            entry.bounds = next;
            bounds = next;
        }

        /** Thin lines along the edges and centre lines the rectangle snapped to. */
        void drawGuides(Renderer renderer, int width, int height, float alpha) {
            int color = Theme.fade(renderer.theme.accent(), 0.8f * alpha);
            for (float x : guidesX) renderer.rect(x - 0.5f, 0f, 1f, height, color);
            for (float y : guidesY) renderer.rect(0f, y - 0.5f, width, 1f, color);
        }
    }
}
