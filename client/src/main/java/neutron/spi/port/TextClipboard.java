package neutron.spi.port;

/** A game-side clipboard that menus write copied text to; the Senden panel falls back to AWT without one. */
public interface TextClipboard {
    /** Puts the text on the clipboard; may throw a RuntimeException when no clipboard can be reached. */
    void writeText(String text);
}
