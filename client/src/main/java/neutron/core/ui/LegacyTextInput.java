/*
 * Keyboard text input for the LWJGL 2 screens: reads the modifier keys and applies one typed key
 * (character plus key code) to a TextBuffer. Editing keys (Backspace, Delete, arrows, Home, End,
 * Ctrl+A/C/X/V) go to TextBuffer.key; any other printable character is typed.
 */
package neutron.core.ui;

import neutron.core.portable.ui.TextBuffer;

import org.lwjgl.input.Keyboard;

/** Modifier state and key-to-buffer editing for LWJGL 2 input. */
public final class LegacyTextInput {
    private LegacyTextInput() {}

    /** Either Control key, or Command on macOS. */
    public static boolean control() {
        if (!Keyboard.isCreated()) return false;
        boolean mac = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");
        return Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL)
                || mac && (Keyboard.isKeyDown(Keyboard.KEY_LMETA) || Keyboard.isKeyDown(Keyboard.KEY_RMETA));
    }

    public static boolean shift() {
        return Keyboard.isCreated()
                && (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT));
    }

    /** Applies one key event: an editing key, or else the typed character. */
    public static void edit(TextBuffer buffer, char character, int key) {
        edit(buffer, character, key, control(), shift());
    }

    /** The same with the modifier state given, as the key event reported it. */
    static void edit(TextBuffer buffer, char character, int key, boolean control, boolean shift) {
        if (buffer.key(key, control, shift)) return;
        // Control chords that are not editing keys type nothing (Ctrl+F, Ctrl+S ...).
        if (control) return;
        if (character != 0 && !Character.isISOControl(character)) buffer.type(character);
    }
}
