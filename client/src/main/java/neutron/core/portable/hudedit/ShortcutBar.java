/*
 * The hint bar at the bottom of the HUD editor: how to move, scale, cycle hidden elements and
 * leave, and a chip with the editor's own hotkey. Clicking the chip waits for a key: Esc cancels,
 * Backspace or Delete unbinds, the menu key is refused (it already opens the menu), and any other
 * key becomes the hotkey. Everything is in the editor's chrome units; contains and click use the
 * rectangles of the last draw.
 */
package neutron.core.portable.hudedit;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;

import org.lwjgl.input.Keyboard;

/** Editor hints and the editor hotkey binder. */
public final class ShortcutBar {
    static final int KEY_ESCAPE = 1, KEY_BACK = 14, KEY_DELETE = 211;
    private static final String HINTS = "Drag to move  \u00B7  Scroll to scale  \u00B7  H hidden  \u00B7  Esc done";
    private static final float HEIGHT = 26f, PAD = 10f, GAP = 8f, MARGIN = 12f;

    private final IntSupplier key;
    private final IntConsumer bind;
    private boolean capturing;
    private PixelRect bar, chip;

    public ShortcutBar(IntSupplier key, IntConsumer bind) {
        this.key = key;
        this.bind = bind;
    }

    /** Stops waiting for a key. */
    public void close() {
        capturing = false;
    }

    public boolean capturing() {
        return capturing;
    }

    public boolean contains(float x, float y) {
        return bar != null && bar.contains(x, y);
    }

    /**
     * A left click on the chip starts (or stops) waiting for a key; any other click stops waiting.
     * Returns whether the click fell on the bar.
     */
    public boolean click(float x, float y, int button) {
        boolean onChip = chip != null && chip.contains(x, y);
        if (capturing) {
            capturing = false;
            return contains(x, y);
        }
        if (onChip && button == 0) {
            capturing = true;
            return true;
        }
        return contains(x, y);
    }

    /**
     * The key pressed while waiting: an LWJGL key code, or with mouse a button number, stored as
     * button - 100. Does nothing when not waiting.
     */
    public void key(int code, int menuKey, boolean mouse) {
        if (!capturing) return;
        capturing = false;
        if (!mouse && code == KEY_ESCAPE) return;
        if (!mouse && (code == KEY_BACK || code == KEY_DELETE)) {
            bind.accept(0);
            return;
        }
        int bound = mouse ? code - 100 : code;
        if (bound == menuKey || bound == 0) return;
        bind.accept(bound);
    }

    /** Draws the bar centred at the bottom of the frame. */
    public void draw(UiFrame ui, int accent, float mx, float my) {
        UiFont font = UiFont.CAPTION;
        String chipText = capturing ? "Press a key\u2026" : "Editor key: " + keyName(key.getAsInt());
        float hintsWidth = ui.canvas.textWidth(font.face, font.size, HINTS);
        float chipWidth = ui.canvas.textWidth(font.face, font.size, chipText) + 2f * PAD;
        float width = PAD + hintsWidth + GAP + chipWidth + 4f;
        float x = Math.max(0f, (ui.bounds.width - width) / 2f);
        float y = Math.max(0f, ui.bounds.height - HEIGHT - MARGIN);
        bar = new PixelRect(x, y, width, HEIGHT);
        chip = new PixelRect(x + PAD + hintsWidth + GAP, y + 3f, chipWidth, HEIGHT - 6f);
        ui.canvas.rounded(x, y, width, HEIGHT, HEIGHT / 2f, 0xE6101010);
        ui.canvas.ring(x, y, width, HEIGHT, HEIGHT / 2f, 1f, 0x14FFFFFF);
        ui.textCenteredY(font, HINTS, x + PAD, y + HEIGHT / 2f, 0xFFB8C0CC);
        boolean hover = chip.contains(mx, my);
        ui.canvas.rounded(chip.x, chip.y, chip.width, chip.height, chip.height / 2f,
                capturing ? accent : hover ? 0xFF2A2A2A : 0xFF202020);
        ui.textCenteredY(font, chipText, chip.x + PAD, chip.y + chip.height / 2f, 0xFFFFFFFF);
    }

    /** "None" for 0, "Mouse N" for a mouse button, else the keyboard's name for the key. */
    static String keyName(int code) {
        if (code == 0) return "None";
        if (code < 0) return "Mouse " + (code + 101);
        String name = Keyboard.getKeyName(code);
        return name == null ? "Key " + code : name;
    }
}
