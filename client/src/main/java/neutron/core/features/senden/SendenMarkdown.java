/*
 * Splits message text into blocks, namely fenced code, level 1–3 headings and paragraphs, and
 * splits each block's text into styled spans. parse works line by line. inline finds emphasis and
 * code markers in one forward pass and records matched open/close pairs in an events array. A
 * second pass then cuts the line at each marker, drops the marker characters, and gives each
 * segment the OR of the styles active there. Markdown-form links found by SendenLinks.find are
 * skipped whole, so markers inside them stay literal.
 */
package neutron.core.features.senden;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A small, dependency-free Markdown parser without HTML or remote content. */
final class SendenMarkdown {
    /**
     * Style bits combine with OR; BOLD | ITALIC is 3.
     */
    static final int BOLD = 1, ITALIC = 2, STRIKE = 4, CODE = 8;
    /**
     * Block.kind is PARAGRAPH, FENCE or a heading level 1–3. PARAGRAPH also serves as the plain
     * style 0 of a Span.
     */
    static final int PARAGRAPH = 0, FENCE = -1;

    static final class Span {
        final String text;
        final int style;

        Span(String text, int style) {
            this.text = text;
            this.style = style;
        }
    }

    static final class Block {
        final int kind;
        final List<Span> spans;

        Block(int kind, List<Span> spans) {
            this.kind = kind;
            this.spans = spans;
        }
    }

    /** Produces display data only; callers retain responsibility for layout limits. */
    static List<Block> parse(String text) {
        List<Block> blocks = new ArrayList<>();
        if (text.isEmpty()) return blocks;
        // The -1 limit keeps trailing empty strings, so a final newline yields an empty last line.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length;) {
            String line = lines[i++];
            if (line.startsWith("```")) {
                int start = i;
                while (i < lines.length && !lines[i].startsWith("```")) i++;
                String code = String.join("\n", Arrays.asList(lines).subList(start, i));
                blocks.add(literal(FENCE, code));
                // Skip the closing fence, if there is one.
                if (i < lines.length) i++;
                continue;
            }
            int heading = heading(line);
            List<Span> spans = new ArrayList<>();
            // heading + 1 skips the '#' run and its single space: "## Title" gives heading 2 and
            // the text "Title".
            inline(line.substring(heading == 0 ? 0 : heading + 1), spans);
            if (heading == 0) {
                // Join following plain lines into this paragraph, stopping at
                // a heading or a fence.
                while (i < lines.length && heading(lines[i]) == 0 && !lines[i].startsWith("```")) {
                    spans.add(new Span("\n", PARAGRAPH));
                    inline(lines[i++], spans);
                }
            }
            blocks.add(new Block(heading, spans));
        }
        return blocks;
    }

    static Block literal(int kind, String text) {
        // A one-span block; a fence span is styled CODE and any other is plain.
        return new Block(kind, Collections.singletonList(new Span(text, kind == FENCE ? CODE : PARAGRAPH)));
    }

    private static int heading(String line) {
        int n = 0;
        while (n < 3 && n < line.length() && line.charAt(n) == '#') n++;
        // Requires one to three '#' followed by a space. "#x", a lone "#" and "#### x" all give 0,
        // because the count stops at 3 and index 3 is still '#'.
        return n > 0 && n < line.length() && line.charAt(n) == ' ' ? n : 0;
    }

    private static boolean space(char c) {
        // '\r' counts as space, so CRLF line ends behave like LF.
        return c == ' ' || c == '\t' || c == '\r';
    }

    /** Longer markers come first so `***` wins over `**` and `*`. */
    private static final String[] MARKERS = {"***", "**", "*", "~~", "~", "`"};

    /**
     * Each entry is the style for the MARKERS entry at the same index.
     */
    private static final int[] STYLES = {BOLD | ITALIC, BOLD, ITALIC, STRIKE, STRIKE, CODE};

    private static int marker(String line, int at) {
        for (int i = 0; i < MARKERS.length; i++)
            if (line.startsWith(MARKERS[i], at)) return i;
        return -1;
    }

    /**
     * Caps both the opener stack and the style stack. A marker that would open past this depth
     * stays literal.
     */
    static final int MAX_DEPTH = 32;

    /**
     * Parses nesting in one forward pass. Unlike recursively trying every possible
     * close, this keeps paste and Markdown expansion linear while the visible
     * word-boundary rules keep prices and math such as "2 * 3" literal.
     */
    private static void inline(String line, List<Span> out) {
        if (line.isEmpty()) return;
        // Keep the common plain-text path allocation-free; only a possible
        // inline destination needs an extra pass.
        List<SendenLinks> links = line.contains("](") ? SendenLinks.find(line) : Collections.emptyList();
        int linkIndex = 0;
        byte[] events = null;
        int[] opens = null;
        int depth = 0;
        int at = 0;
        while (at < line.length()) {
            // Never let emphasis cross or affect an inline destination.
            while (linkIndex < links.size() && links.get(linkIndex).end <= at) linkIndex++;
            // Only a link that starts with '[' (the Markdown form) is skipped; a bare URL in the
            // same line still goes through marker scanning.
            if (linkIndex < links.size() && links.get(linkIndex).start == at && line.charAt(at) == '[') {
                at = links.get(linkIndex++).end;
                continue;
            }
            int m = marker(line, at);
            if (m < 0) { at++; continue; }
            int next = at + MARKERS[m].length();
            int open = -1, close = at;
            if (STYLES[m] == CODE) {
                // The next backtick closes a code span, and markers inside it are never examined.
                // An empty pair "``" or an unclosed backtick records nothing and stays literal.
                close = line.indexOf('`', next);
                if (close > next) { open = at; next = close + 1; }
            } else {
                // A close must directly follow a non-space character.
                if (at > 0 && !space(line.charAt(at - 1))) {
                    // Searches from the innermost opener for the same marker with at least one
                    // character between. Example: in "**a**", the opener at 0 plus 2 is less than
                    // 3, so the close at 3 matches.
                    for (int d = depth - 1; d >= 0; d--) {
                        if (opens[d] + MARKERS[m].length() < at && marker(line, opens[d]) == m) {
                            open = opens[d];
                            depth = d; // Drop openers crossed by this close
                            break;
                        }
                    }
                }
                // An opener must be followed by a non-space character and must not have just
                // closed something. In "2 * 3" the '*' is followed by a space and preceded by one,
                // so it neither opens nor closes.
                if (open < 0 && next < line.length() && !space(line.charAt(next)) && depth < MAX_DEPTH) {
                    if (opens == null) opens = new int[MAX_DEPTH];
                    opens[depth++] = at;
                }
            }
            if (open >= 0) {
                if (events == null) events = new byte[line.length()];
                // Positive marks an open, negative a close; the magnitude is marker + 1.
                events[open] = (byte) (m + 1);
                events[close] = (byte) -(m + 1);
            }
            at = next;
        }

        // With no matched pair, the whole line becomes one plain span.
        if (events == null) {
            out.add(new Span(line, PARAGRAPH));
            return;
        }
        // A style stack restores the enclosing style at each close.
        int[] previous = new int[MAX_DEPTH + 1];
        int style = PARAGRAPH, first = 0;
        depth = 0;
        int pos = 0;
        while (pos < line.length()) {
            int event = events[pos];
            if (event == 0) { pos++; continue; }
            // Emits the text before each marker with the style in force; the marker characters are
            // never emitted.
            if (first < pos) out.add(new Span(line.substring(first, pos), style));
            int m = Math.abs(event) - 1;
            if (event > 0) {
                previous[depth++] = style;
                // Example: "**a *b* c**" yields "a " BOLD, "b" BOLD|ITALIC and " c" BOLD.
                style |= STYLES[m];
            } else {
                style = previous[--depth];
            }
            pos += MARKERS[m].length();
            first = pos;
        }
        // Text after the last marker keeps the style left by the final event.
        if (first < line.length()) out.add(new Span(line.substring(first), style));
    }
}
