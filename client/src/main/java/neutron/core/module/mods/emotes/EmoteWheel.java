/*
 * The emote wheel drawn over the game while the wheel key is held open: a ring of the emotes
 * around the screen centre, clockwise from the top, with the one under the pointer highlighted.
 * hit maps a click to the emote of its segment; the hole in the middle and everything outside
 * the ring pick nothing (null, which cancels). Coordinates are framebuffer pixels.
 */
package neutron.core.module.mods.emotes;

import neutron.core.portable.emotes.Emote;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/** Drawing and hit testing of the emote wheel. */
public final class EmoteWheel {
    private EmoteWheel() {}

    private static final Emote[] EMOTES = Emote.values();
    /** Outer radius as a share of the smaller screen side, and the hole as a share of that. */
    static final float OUTER = 0.3f;
    static final float INNER = 0.3f;

    public static void draw(Renderer r, float mx, float my, int width, int height) {
        float cx = width / 2f, cy = height / 2f;
        float outer = Math.min(width, height) * OUTER, inner = outer * INNER;
        r.rect(0, 0, width, height, 0x66000000);
        r.rounded(cx - outer, cy - outer, outer * 2, outer * 2, 999, 0xCC101014);
        r.ring(cx - outer, cy - outer, outer * 2, outer * 2, 999, 2, 0x33FFFFFF);
        r.rounded(cx - inner, cy - inner, inner * 2, inner * 2, 999, 0xE0181820);
        Emote hovered = hit(mx, my, width, height);
        float labelRadius = (outer + inner) / 2;
        float boxW = Math.max(40, outer * 0.55f), boxH = Math.max(18, outer * 0.16f);
        for (int i = 0; i < EMOTES.length; i++) {
            double angle = i * 2 * Math.PI / EMOTES.length;
            float lx = cx + (float) Math.sin(angle) * labelRadius, ly = cy - (float) Math.cos(angle) * labelRadius;
            boolean over = EMOTES[i] == hovered;
            if (over) r.rounded(lx - boxW / 2, ly - boxH / 2, boxW, boxH, boxH / 2, r.theme.accent());
            r.textCentered(r.label, EMOTES[i].label, lx - boxW / 2, ly - boxH / 2, boxW, boxH,
                    over ? r.theme.onAccent() : Theme.fade(-1, 0.9f));
        }
        r.textCentered(r.label, hovered == null ? "Emotes" : hovered.label, cx - inner, cy - inner / 2,
                inner * 2, inner, 0xFFFFFFFF);
    }

    /** The emote of the segment under (x, y), or null in the middle or outside the wheel. */
    public static Emote hit(float x, float y, int width, int height) {
        float cx = width / 2f, cy = height / 2f;
        float outer = Math.min(width, height) * OUTER, inner = outer * INNER;
        double dx = x - cx, dy = y - cy, distance = Math.sqrt(dx * dx + dy * dy);
        if (distance < inner || distance > outer) return null;
        // Clockwise from straight up; each segment is centred on its label.
        double angle = (Math.atan2(dx, -dy) + 2 * Math.PI) % (2 * Math.PI);
        double step = 2 * Math.PI / EMOTES.length;
        return EMOTES[(int) Math.floor((angle + step / 2) / step) % EMOTES.length];
    }
}
