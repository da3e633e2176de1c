/*
 * Lets the user rearrange the live HUD behind the open menu without opening the HUD editor: the
 * HUD drawn under the menu is measured each frame, the element under the mouse gets an outline and
 * its name, a left press outside the menu window drags it (with the editor's snapping) and the
 * wheel scales it. Coordinates are the framebuffer pixels the HUD is drawn in. A finished drag or
 * scale change saves once.
 */
package neutron.core.ui.clickgui;

import neutron.core.module.ModuleManager;
import neutron.core.module.config.Config;
import neutron.core.portable.ui.InterfaceScale;
import neutron.core.ui.anim.AnimState;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/** Drag and scroll-scale for HUD elements behind the menu. */
final class HudDragLayer {
    private final ModuleManager modules;
    private final Config.GuiState gui;
    private final Runnable save;
    private final HudElements elements = new HudElements();
    private HudElements.Move move;
    private int width, height;

    HudDragLayer(ModuleManager modules, Config.GuiState gui, Runnable save) {
        this.modules = modules;
        this.gui = gui;
        this.save = save;
    }

    boolean isDragging() {
        return move != null;
    }

    /** Ends a drag; saves when the element really moved. */
    void finishDrag() {
        if (move == null) return;
        boolean moved = move.moved;
        move = null;
        if (moved) save.run();
    }

    /** Starts dragging the element under a left press; returns whether the press was taken. */
    boolean mouseClicked(float mx, float my, int button, int framebufferWidth, int framebufferHeight) {
        if (button != 0 || move != null) return false;
        if (framebufferWidth != width || framebufferHeight != height) {
            width = framebufferWidth;
            height = framebufferHeight;
            elements.collectDrawn(modules, width, height);
        }
        HudElements.Entry entry = elements.hit(mx, my);
        if (entry == null) return false;
        move = new HudElements.Move(entry, mx, my);
        return true;
    }

    void mouseReleased(float mx, float my, int button) {
        if (button != 0 || move == null) return;
        move.update(elements, mx, my, width, height, HudElements.snapDisabled());
        finishDrag();
    }

    /** Scales the element under the mouse; returns whether there was one. */
    boolean mouseScrolled(float mx, float my, int delta) {
        if (move != null) return true;
        HudElements.Entry entry = elements.hit(mx, my);
        if (entry == null) return false;
        if (HudElements.scrollScale(entry.placement, delta)) save.run();
        return true;
    }

    /**
     * Measures the HUD drawn this frame, moves a dragged element to the mouse, and outlines the
     * element under the mouse with its name, all faded by the menu's opacity.
     */
    void render(Renderer r, AnimState anims, float mx, float my, int width, int height, float opacity) {
        this.width = width;
        this.height = height;
        elements.collectDrawn(modules, width, height);
        HudElements.Entry hovered;
        if (move != null) {
            move.update(elements, mx, my, width, height, HudElements.snapDisabled());
            move.drawGuides(r, width, height, opacity);
            hovered = move.entry();
        } else {
            hovered = elements.hit(mx, my);
        }
        if (hovered == null) return;
        float thickness = Math.max(1f, InterfaceScale.editor(gui.interfaceScale.factor(), width, height));
        HudLayout.Bounds b = hovered.bounds;
        r.ring(b.x - thickness, b.y - thickness, b.width + 2 * thickness, b.height + 2 * thickness,
                4 * thickness, thickness, Theme.fade(r.theme.accent(), opacity));
        if (move == null) HudEditor.drawTooltip(r, hovered.placement.name, mx, my, width, height, opacity);
    }
}
