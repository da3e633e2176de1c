/*
 * The message settings of Auto Text Hotkey, shared by the module and its portable twin so both
 * store the same names and apply the same rules. The game refuses chat lines over 100 characters
 * and disconnects a client that sends a section sign or a control character, so such text is
 * refused when it is typed rather than when it is sent.
 */
package neutron.core.module.settings;

/** Builds the text setting of one hotkey slot. */
public final class HotkeyMessages {
    /** Longest chat line the game accepts. */
    public static final int MAX_LENGTH = 100;

    private HotkeyMessages() {}

    /** The setting of zero-based slot n, named "Message n+1", empty by default. */
    public static StringSetting setting(int slot) {
        return new StringSetting("Message " + (slot + 1), "", MAX_LENGTH, false,
                "Chat text or /command", HotkeyMessages::allowed, null);
    }

    /** True when the game would accept every character of the text. */
    static boolean allowed(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' || c < ' ' || c == 127) return false;
        }
        return true;
    }
}
