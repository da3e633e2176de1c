/*
 * The small controls the menu pages and the Senden panel share: a text field's surface, a text
 * field's content (scrolled so the caret stays visible, with selection and placeholder), and an
 * action button with hover and selected states.
 */
package neutron.core.portable.menu;

import java.util.function.UnaryOperator;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/** Field and button drawing. */
public final class MenuControls {
    /** Dimmed text: placeholders and captions. */
    static final int DIM = 0xffaaaaaa;
    /** Fill of modern-layout fields and buttons. */
    static final int MODERN_FIELD = 0xff202020;
    /** Border of modern-layout controls. */
    static final int MODERN_BORDER = 0x15ffffff;
    /** Text starts this far inside a field. */
    static final float FIELD_PAD = 7f;

    private MenuControls() {}

    /** A field's background: tile fill in the classic layout, dark fill otherwise; accent border when focused. */
    public static void fieldSurface(Canvas canvas, UiTheme theme, boolean classic, PixelRect field, boolean focused) {
        float radius = classic ? Math.min(theme.tileRadius, field.height / 2f) : 6f;
        canvas.rounded(field.x, field.y, field.width, field.height, radius, classic ? theme.tile : MODERN_FIELD);
        canvas.ring(field.x, field.y, field.width, field.height, radius, 1f,
                focused ? theme.accent : classic ? theme.border : MODERN_BORDER);
    }

    /**
     * Draws a field's text in the body font, clipped to the field. Without focus, an empty value
     * shows the label as a dimmed placeholder. With focus (buffer not null) the text scrolls left
     * by however much the caret would pass the field's right padding, the selection is shaded, and
     * the caret's rectangle (caretWidth wide, one line tall) is returned; otherwise null. display
     * turns a prefix of the buffer into the text shown for it, so caret and selection land where
     * the shown text puts them.
     */
    public static PixelRect inputText(UiFrame frame, UiTheme theme, PixelRect field, String shown, String label,
                                      TextBuffer focused, UnaryOperator<String> display, int caretWidth) {
        Canvas canvas = frame.canvas;
        UiFont font = UiFont.BODY;
        float lineHeight = canvas.lineHeight(font.face, font.size);
        float textY = field.y + (field.height - lineHeight) / 2f;
        float left = field.x + FIELD_PAD;
        float offset = 0f;
        PixelRect caret = null;
        if (focused != null) {
            String value = focused.value();
            float advance = canvas.textWidth(font.face, font.size, display.apply(value.substring(0, focused.caret())));
            offset = Math.max(0f, advance - (field.width - 2f * FIELD_PAD - 2f));
            caret = new PixelRect(left + advance - offset, textY, Math.max(1, caretWidth), lineHeight);
        }
        canvas.pushClip(field.x + FIELD_PAD, field.y + 3f, Math.max(0f, field.width - 2f * FIELD_PAD), field.height - 6f);
        try {
            if (focused != null && focused.start() < focused.end()) {
                String value = focused.value();
                float from = canvas.textWidth(font.face, font.size, display.apply(value.substring(0, focused.start())));
                float to = canvas.textWidth(font.face, font.size, display.apply(value.substring(0, focused.end())));
                canvas.rect(left + from - offset, textY, to - from, lineHeight, Theme.alpha(theme.accent, 0.35f));
            }
            if (shown.isEmpty() && focused == null) {
                if (label != null) canvas.text(font.face, font.size, label, left, textY, DIM, DIM);
            } else {
                canvas.text(font.face, font.size, shown, left - offset, textY, theme.text, theme.text);
            }
            // The caret blinks every half second.
            if (caret != null && System.currentTimeMillis() / 500L % 2L == 0L) {
                canvas.rect(caret.x, caret.y, caret.width, caret.height, theme.text);
            }
        } finally {
            canvas.popClip();
        }
        return caret;
    }

    /**
     * A button with a centred label: lighter while the pointer is over it, accent border and
     * label while selected.
     */
    public static void action(UiFrame frame, UiTheme theme, boolean classic, String label, PixelRect bounds,
                              boolean selected, float mouseX, float mouseY) {
        Canvas canvas = frame.canvas;
        boolean hover = bounds.contains(mouseX, mouseY);
        float radius = classic ? Math.min(theme.tileRadius, bounds.height / 2f) : 6f;
        int fill = classic ? theme.tile : MODERN_FIELD;
        if (hover) fill = Theme.mix(fill, 0xffffffff, 0.08f);
        if (selected) fill = Theme.mix(fill, theme.accent, 0.25f);
        canvas.rounded(bounds.x, bounds.y, bounds.width, bounds.height, radius, fill);
        canvas.ring(bounds.x, bounds.y, bounds.width, bounds.height, radius, 1f,
                selected ? Theme.alpha(theme.accent, 0.55f) : classic ? theme.border : MODERN_BORDER);
        if (label == null || label.isEmpty()) return;
        String text = frame.ellipsis(UiFont.LABEL, label, bounds.width - 10f);
        frame.centeredText(UiFont.LABEL, text, bounds, selected ? theme.accent : theme.text);
    }
}
