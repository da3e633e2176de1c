/*
 * Exercises TextBuffer through move, type, insert, selectAll and key, reading back value, caret,
 * start and end. A buffer is built from its text, a char limit, a secret flag, and optionally a
 * clipboard and a multiline flag. Each test builds its own buffers, so no state carries between
 * them.
 */
package neutron.core.portable.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import neutron.spi.port.TextClipboard;

class TextBufferTest {
    /**
     * Key codes passed to key(); its second flag acts as the word or control modifier (C, X and V
     * copy, cut and paste with it set) and its third as shift.
     */
    private static final int BACK = 14, LEFT = 203, RIGHT = 205, UP = 200, DOWN = 208, C = 46, X = 45, V = 47;

    @Test
    void typingReplacesTheSelectionAndStaysWithinTheLimitAtClusterBoundaries() {
        TextBuffer buffer = new TextBuffer("hello world", 12, false);
        buffer.move(0, false);
        // The true flag extends the selection from the anchor at 0, so the typed 'J' replaces
        // "hello".
        buffer.move(5, true);
        assertEquals(0, buffer.start());
        assertEquals(5, buffer.end());
        buffer.type('J');
        assertEquals("J world", buffer.value());
        assertEquals(1, buffer.caret());
        // 7 chars used, 5 left: "e\u0301" (2 chars) fits with "ab", a pair that would split does not.
        buffer.move(buffer.value().length(), false);
        buffer.insert("ab\u0065\u0301\uD83D\uDE00");
        assertEquals("J worldabe\u0301", buffer.value());
        // A high surrogate typed alone waits for its low half.
        TextBuffer emoji = new TextBuffer("", 10, false);
        emoji.type('\uD83D');
        assertEquals("", emoji.value());
        emoji.type('\uDE00');
        assertEquals("\uD83D\uDE00", emoji.value());
    }

    @Test
    void keysMoveAndDeleteByClusterOrWordAndExtendWithShift() {
        TextBuffer buffer = new TextBuffer("one two e\u0301", 100, false);
        buffer.key(BACK, false, false);
        assertEquals("one two ", buffer.value());
        // The word modifier takes "two " with its trailing space, leaving "one ".
        buffer.key(BACK, true, false);
        assertEquals("one ", buffer.value());
        // Word-left with shift from caret 4 selects back to 0.
        buffer.key(LEFT, true, true);
        assertEquals(0, buffer.start());
        assertEquals(4, buffer.end());
        // Left without shift collapses the selection to its start.
        buffer.key(LEFT, false, false);
        assertEquals(0, buffer.caret());
        assertEquals(buffer.start(), buffer.end());
        // Shift-right from 0 selects one cluster, so the typed 'O' replaces "o".
        buffer.key(RIGHT, false, true);
        buffer.type('O');
        assertEquals("One ", buffer.value());
    }

    @Test
    void lineBreaksAndVerticalMovesDependOnMultiline() {
        TextBuffer single = new TextBuffer("a\r\nb", 20, false);
        // In a single-line buffer the "\r\n" pair becomes one space, not two.
        assertEquals("a b", single.value());
        TextBuffer multi = new TextBuffer("first\nab\nthird", 100, false, null, true);
        multi.move(4, false);
        multi.key(DOWN, false, false);
        // Column 4 is past the end of "ab", so the caret lands at that line's end.
        assertEquals(8, multi.caret());
        // The column is taken from the clamped caret, not the original 4: "ab" ends at 8, a column
        // of 2, and "third" starts at 9, so 9 + 2 = 11.
        multi.key(DOWN, false, false);
        assertEquals(11, multi.caret());
        multi.key(UP, false, false);
        assertEquals(8, multi.caret());
    }

    @Test
    void secretBuffersNeverReachTheClipboard() {
        List<String> copied = new ArrayList<>();
        TextBuffer plain = new TextBuffer("copy me", 20, false, copied::add);
        plain.selectAll();
        // key returns true when it handled the shortcut; cut both sends the text and deletes it.
        assertTrue(plain.key(X, true, false));
        assertEquals(List.of("copy me"), copied);
        assertEquals("", plain.value());

        TextBuffer secret = new TextBuffer("hunter2", 20, true, copied::add);
        secret.selectAll();
        secret.key(C, true, false);
        // Copy and cut are both ignored for a secret buffer: nothing is sent and the text stays.
        secret.key(X, true, false);
        assertEquals(1, copied.size());
        assertEquals("hunter2", secret.value());
    }

    @Test
    void pasteReadsTheHostClipboardThatCopyWroteTo() {
        // A one-element array lets the anonymous clipboard below keep what was written.
        String[] held = {null};
        TextClipboard host = new TextClipboard() {
            @Override public void writeText(String text) { held[0] = text; }
            @Override public String readText() { return held[0]; }
        };
        TextBuffer buffer = new TextBuffer("copy me", 20, false, host);
        buffer.selectAll();
        buffer.key(C, true, false);
        buffer.move(buffer.value().length(), false);
        // Paste inserts what readText returns at the caret, here the buffer's end.
        assertTrue(buffer.key(V, true, false));
        assertEquals("copy mecopy me", buffer.value());
    }
}
