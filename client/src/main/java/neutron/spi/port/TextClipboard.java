package neutron.spi.port;

/** A game-side clipboard that menus copy text to and paste from; the Senden panel falls back to AWT without one. */
public interface TextClipboard {
    /** Puts the text on the clipboard; may throw a RuntimeException when no clipboard can be reached. */
    void writeText(String text);

    /** The clipboard's text, or null when this clipboard can't be read and AWT's is read instead. */
    default String readText() { return null; }
}
