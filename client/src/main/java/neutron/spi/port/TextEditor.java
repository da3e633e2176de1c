package neutron.spi.port;

/** A screen that edits text and tells the host where its caret is, so the host can place an input method window. */
public interface TextEditor {
    /** Whether text entry is active. */
    enum Mode { NONE, TEXT }

    /** The caret in screen pixels: its top-left corner and its height. */
    final class Caret {
        public final float x, y, height;
        public Caret(float x, float y, float height) { this.x = x; this.y = y; this.height = height; }
    }

    Mode editorMode();

    /** The caret while editing, or null. */
    Caret caret();
}
