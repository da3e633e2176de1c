/*
 * Which vanilla button labels the styled menu paint may redraw with the bundled font. A label is
 * taken over only when it is plain text the font's atlas holds (Latin-1 and the typographic
 * marks); labels with formatting codes or other scripts stay with the game's own renderer so they
 * never lose colour or characters.
 */
package neutron.core.ui.theme;

/** Labels the menu paint can draw itself. */
public final class MenuLabels {
    /** Typographic marks the text atlases hold besides Latin-1. */
    private static final String SYMBOLS = "\u2026\u2019\u2013\u2014\u2039\u203a";
    private static final int MAX_LENGTH = 64;

    private MenuLabels() {}

    public static boolean supported(String label) {
        if (label == null || label.isBlank() || label.length() > MAX_LENGTH) return false;
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            if (c == '\u00a7') return false;
            if (c < 0x20 || c >= 0x7f && c < 0xa0) return false;
            if (c > 0xff && SYMBOLS.indexOf(c) < 0) return false;
        }
        return true;
    }
}
