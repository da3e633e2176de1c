/*
 * The editable text of one input field: value, caret and selection, with the editing rules every
 * menu field and Senden input shares. The caret and the selection anchor are UTF-16 offsets that
 * always sit on cluster boundaries; typing replaces the selection; the value never grows past
 * maxLength chars (input is cut at a cluster boundary to fit). Single-line buffers turn line
 * breaks into spaces. Secret buffers (passwords) never copy or cut to the clipboard. Keys are
 * LWJGL key codes, so hosts pass their keyboard events straight through.
 */
package neutron.core.portable.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import neutron.core.text.TextClusters;
import neutron.spi.port.TextClipboard;

/** Value, caret and selection of a text field. */
public final class TextBuffer {
    static final int KEY_BACK = 14, KEY_A = 30, KEY_X = 45, KEY_C = 46, KEY_V = 47;
    static final int KEY_HOME = 199, KEY_UP = 200, KEY_LEFT = 203, KEY_RIGHT = 205;
    static final int KEY_END = 207, KEY_DOWN = 208, KEY_DELETE = 211;

    private final int maxLength;
    private final boolean secret;
    private final boolean multiline;
    private final TextClipboard clipboard;
    private String value;
    private int caret;
    private int anchor;
    /** A high surrogate typed alone, waiting for its low half. */
    private char pendingHigh;

    public TextBuffer(String initial, int maxLength, boolean secret) {
        this(initial, maxLength, secret, null, false);
    }

    public TextBuffer(String initial, int maxLength, boolean secret, TextClipboard clipboard) {
        this(initial, maxLength, secret, clipboard, false);
    }

    public TextBuffer(String initial, int maxLength, boolean secret, TextClipboard clipboard,
                      boolean multiline) {
        this.maxLength = Math.max(0, maxLength);
        this.secret = secret;
        this.clipboard = clipboard;
        this.multiline = multiline;
        reset(initial);
    }

    public String value() { return value; }

    /** Replaces the value (cut to fit) and puts the caret at its end with nothing selected. */
    public void reset(String text) {
        value = fit(clean(text == null ? "" : text), maxLength);
        caret = anchor = value.length();
        pendingHigh = 0;
    }

    public void selectAll() {
        anchor = 0;
        caret = value.length();
    }

    public int caret() { return caret; }

    /** Start of the selection (the caret when nothing is selected). */
    public int start() { return Math.min(caret, anchor); }

    /** End of the selection (the caret when nothing is selected). */
    public int end() { return Math.max(caret, anchor); }

    /**
     * Moves the caret to offset (clamped, snapped down to a cluster boundary); extend keeps the
     * anchor so the selection grows, otherwise the selection collapses.
     */
    public void move(int offset, boolean extend) {
        caret = TextClusters.floor(value, Math.max(0, Math.min(offset, value.length())));
        if (!extend) anchor = caret;
    }

    /** Types one character; a surrogate pair may arrive as two calls. */
    public void type(char c) {
        if (Character.isHighSurrogate(c)) {
            pendingHigh = c;
            return;
        }
        if (Character.isLowSurrogate(c)) {
            if (pendingHigh != 0) insert(new String(new char[] {pendingHigh, c}));
            pendingHigh = 0;
            return;
        }
        pendingHigh = 0;
        if (c == '\n' || c == '\r' || !Character.isISOControl(c)) insert(String.valueOf(c));
    }

    public void typeCodePoint(int codePoint) {
        if (!Character.isValidCodePoint(codePoint)) return;
        if (codePoint == '\n' || codePoint == '\r' || !Character.isISOControl(codePoint))
            insert(new String(Character.toChars(codePoint)));
    }

    /** Replaces the selection with the text, cut at a cluster boundary to stay within maxLength. */
    public void insert(String text) {
        if (text == null) return;
        String piece = clean(text);
        int from = start(), to = end();
        int room = maxLength - (value.length() - (to - from));
        piece = fit(piece, Math.max(0, room));
        if (piece.isEmpty() && from == to) return;
        value = value.substring(0, from) + piece + value.substring(to);
        caret = anchor = from + piece.length();
    }

    /**
     * Applies an editing key: Backspace and Delete (by word with control), arrows (by word with
     * control, extending the selection with shift), Home and End, Up and Down across lines, and
     * with control A (select all), C, X and V. Returns whether the key was one of these.
     */
    public boolean key(int key, boolean control, boolean shift) {
        switch (key) {
            case KEY_BACK:
                if (start() == end()) move(control ? wordBefore(caret) : previous(caret), true);
                insert("");
                return true;
            case KEY_DELETE:
                if (start() == end()) move(control ? wordAfter(caret) : TextClusters.next(value, caret), true);
                insert("");
                return true;
            case KEY_LEFT:
                if (!shift && start() != end()) move(start(), false);
                else move(control ? wordBefore(caret) : previous(caret), shift);
                return true;
            case KEY_RIGHT:
                if (!shift && start() != end()) move(end(), false);
                else move(control ? wordAfter(caret) : TextClusters.next(value, caret), shift);
                return true;
            case KEY_HOME:
                move(control || !multiline ? 0 : lineStart(caret), shift);
                return true;
            case KEY_END:
                move(control || !multiline ? value.length() : lineEnd(caret), shift);
                return true;
            case KEY_UP:
            case KEY_DOWN:
                if (!multiline) {
                    move(key == KEY_UP ? 0 : value.length(), shift);
                } else {
                    move(verticalTarget(key == KEY_UP), shift);
                }
                return true;
            default:
                break;
        }
        if (!control) return false;
        switch (key) {
            case KEY_A:
                selectAll();
                return true;
            case KEY_C:
                copy();
                return true;
            case KEY_X:
                if (copy()) insert("");
                return true;
            case KEY_V:
                String pasted = clipboard != null ? clipboard.readText() : null;
                if (pasted == null) pasted = readClipboard();
                if (pasted != null) insert(pasted);
                return true;
            default:
                return false;
        }
    }

    private boolean copy() {
        if (secret || start() == end()) return false;
        String selected = value.substring(start(), end());
        try {
            if (clipboard != null) clipboard.writeText(selected);
            else Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(selected), null);
            return true;
        } catch (RuntimeException | Error unavailable) {
            return false;
        }
    }

    private static String readClipboard() {
        try {
            Object data = Toolkit.getDefaultToolkit().getSystemClipboard()
                    .getData(DataFlavor.stringFlavor);
            return data instanceof String ? (String) data : null;
        } catch (Exception | Error unavailable) {
            return null;
        }
    }

    private String clean(String text) {
        String unified = text.replace("\r\n", "\n").replace('\r', '\n');
        if (!multiline) unified = unified.replace('\n', ' ');
        StringBuilder kept = new StringBuilder(unified.length());
        for (int i = 0; i < unified.length(); i++) {
            char c = unified.charAt(i);
            if (c == '\n' || c == '\t' || !Character.isISOControl(c)) kept.append(c == '\t' ? ' ' : c);
        }
        return kept.toString();
    }

    /** The longest prefix of whole clusters at most room chars long. */
    private static String fit(String text, int room) {
        return text.length() <= room ? text : text.substring(0, TextClusters.floor(text, room));
    }

    private int previous(int offset) {
        return offset <= 0 ? 0 : TextClusters.floor(value, offset - 1);
    }

    private int wordBefore(int offset) {
        int at = offset;
        while (at > 0 && Character.isWhitespace(value.charAt(at - 1))) at--;
        while (at > 0 && !Character.isWhitespace(value.charAt(at - 1))) at--;
        return at;
    }

    private int wordAfter(int offset) {
        int at = offset;
        while (at < value.length() && Character.isWhitespace(value.charAt(at))) at++;
        while (at < value.length() && !Character.isWhitespace(value.charAt(at))) at++;
        return at;
    }

    private int lineStart(int offset) {
        return value.lastIndexOf('\n', offset - 1) + 1;
    }

    private int lineEnd(int offset) {
        int end = value.indexOf('\n', offset);
        return end < 0 ? value.length() : end;
    }

    /** Same column (in chars, clamped to the line) on the line above or below. */
    private int verticalTarget(boolean up) {
        int start = lineStart(caret);
        int column = caret - start;
        if (up) {
            if (start == 0) return 0;
            int above = lineStart(start - 1);
            return Math.min(above + column, start - 1);
        }
        int end = lineEnd(caret);
        if (end >= value.length()) return value.length();
        int below = end + 1;
        return Math.min(below + column, lineEnd(below));
    }
}
