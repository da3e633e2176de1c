/*
 * Shared drawing of the HUD editors: the name tooltip shown next to the mouse over a HUD element.
 * It draws in the frame's units and stays inside the frame.
 */
package neutron.core.portable.hudedit;

import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.ui.theme.Theme;

/** Tooltip painting for the HUD editors. */
public final class HudSelectionPaint {
    private static final int FILL = 0xF0141414, EDGE = 0x24FFFFFF, TEXT = 0xFFFFFFFF;

    private HudSelectionPaint() {}

    /**
     * A dark rounded label with the text, its top-left corner at (x, y) with pad units around the
     * text, moved left or up as needed to stay inside the frame; faded by opacity. Empty text
     * draws nothing.
     */
    public static void tooltip(UiFrame ui, String text, float x, float y, int pad, float opacity) {
        if (text == null || text.isEmpty() || opacity <= 0f) return;
        UiFont font = UiFont.CAPTION;
        float w = ui.canvas.textWidth(font.face, font.size, text) + 2f * pad;
        float h = ui.canvas.lineHeight(font.face, font.size) + 2f * pad;
        float left = Math.max(0f, Math.min(x, ui.bounds.width - w));
        float top = Math.max(0f, Math.min(y, ui.bounds.height - h));
        ui.canvas.rounded(left, top, w, h, 5f, Theme.fade(FILL, opacity));
        ui.canvas.ring(left, top, w, h, 5f, 1f, Theme.fade(EDGE, opacity));
        ui.text(font, text, left + pad, top + pad, Theme.fade(TEXT, opacity));
    }
}
