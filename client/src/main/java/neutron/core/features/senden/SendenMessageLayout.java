/*
 * Lays out a chat message for drawing. The text becomes blocks, either parsed as markdown or kept
 * as one literal block. Each block is split into pieces for plain text, links, mentions and emoji,
 * and each piece becomes positioned runs that wrap within the given width. The cursor, line
 * height, font size and block kind are per-block state: the constructor sets them before calling
 * place on that block's pieces. Code blocks and inline code also yield background surfaces, and
 * preview reuses the same piece splitting to build a one-line string.
 */
package neutron.core.features.senden;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neutron.core.portable.ui.UiFont;
import neutron.core.text.TextClusters;
import neutron.spi.Canvas;

final class SendenMessageLayout {
    /**
     * One unit of content. As place reads the style bits, 8 marks code and 1 and 2 pick bold and
     * italic faces. person holds a mention id and emoji a custom emoji id. Mention and emoji
     * pieces are never split across lines.
     */
    static final class Piece {
        final String text;
        final String person;
        final String emoji;
        final SendenLinks link;
        final boolean mention;
        final int style;
        /**
         * Set only on pieces cut from an inline code span. codeStart and codeEnd mark the first
         * and last of them, so only the outer ends get 5 units of padding.
         */
        SendenMarkdown.Span inlineCode;
        boolean codeStart;
        boolean codeEnd;

        Piece(String text, int style, SendenLinks link, boolean mention, String person, String emoji) {
            this.text = text;
            this.style = style;
            this.link = link;
            this.mention = mention;
            this.person = person;
            this.emoji = emoji;
        }

        static Piece text(String text, int style) {
            return new Piece(text, style, null, false, null, null);
        }
    }

    /**
     * A positioned slice of a piece on one line. inset is the padding before the text, and
     * contentWidth removes both paddings from the width, floored at 0 so a clamped run never goes
     * negative.
     */
    static final class Run {
        final Piece piece;
        final String text;
        final String face;
        final float left, top, width, height, size, inset, contentWidth;

        Run(Piece piece, String text, String face, float size, float left, float top, float width,
                float height, float inset, float trailing) {
            this.piece = piece;
            this.text = text;
            this.face = face;
            this.size = size;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.inset = inset;
            contentWidth = Math.max(0, width - inset - trailing);
        }
    }

    /**
     * A background box, added for each code block and for each line's stretch of an inline code
     * span.
     */
    static final class Surface {
        final float left, top, width, height;
        Surface(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    final List<Run> runs = new ArrayList<>();
    final List<Surface> surfaces = new ArrayList<>();
    final float width;
    /**
     * Grows as blocks and lines are placed; after construction it is the total layout height.
     */
    float height;
    /**
     * place and newline use these: left and right bound the current line, and x is the pen
     * position.
     */
    private float left;
    private float right;
    private float x;
    private float lineHeight;
    private float size;
    private int kind;
    private boolean bigEmoji;

    SendenMessageLayout(Canvas canvas, String text, float width,
            Function<String, String> name, boolean markdown) {
        this(canvas, text, width, name, markdown, id -> null);
    }

    SendenMessageLayout(Canvas canvas, String text, float width,
            Function<String, String> name, boolean markdown, Function<String, String> deletedName) {
        // Width is at least 1 so insets and wrapping never see a zero or negative line. Empty text
        // gives no runs and height 0.
        this.width = Math.max(1, width);
        if (text.isEmpty()) return;
        List<SendenMarkdown.Block> blocks = markdown ? SendenMarkdown.parse(text)
                : Collections.singletonList(SendenMarkdown.literal(0, text));
        for (SendenMarkdown.Block block : blocks) {
            List<Piece> pieces = pieces(block, name, deletedName);
            kind = block.kind;
            // Big emoji applies only to a single plain block of one to three emoji, drawn at size
            // 48 with line height 52.
            bigEmoji = blocks.size() == 1 && kind == 0 && emojiOnly(pieces);
            // Code blocks (kind -1) and paragraphs use index 0. Positive kinds scale the body size
            // through HEADING_SCALE.
            size = bigEmoji ? 48 : UiFont.BODY.size * HEADING_SCALE[Math.max(0, kind)];
            lineHeight = kind > 0 ? (float) Math.ceil(size * 1.3f) : 21;
            // Code lines use 1.5 times the shrunken code size, which is 0.875 of size.
            if (kind == -1) lineHeight = size * .875f * 1.5f;
            if (bigEmoji) lineHeight = 52;
            float margin = kind == -1 ? 4 : kind > 0 ? 2 : 0;
            height += margin;
            float boxTop = height;
            // Code blocks are inset by 11 on each side, or less on narrow widths so right never
            // falls below left: with width 15 the inset is 7 and right is 8.
            left = kind == -1 ? Math.min(11, (this.width - 1) / 2) : 0;
            right = this.width - left;
            x = left;
            if (kind == -1) height += 9;
            for (Piece piece : pieces) place(canvas, piece);
            // place leaves the last line open, so its height is added here. An empty paragraph
            // adds none and a heading always adds one. A code block adds none when its first piece
            // is empty.
            if (kind > 0 || !pieces.isEmpty()
                    && (kind != -1 || !pieces.get(0).text.isEmpty())) height += lineHeight;
            // 9 units of padding sit above and below the code lines, and the box covers everything
            // from boxTop to the bottom padding.
            if (kind == -1) { height += 9; surfaces.add(new Surface(0, boxTop, this.width, height - boxTop)); }
            height += margin;
        }
        // Consecutive runs of the same inline code span on the same top merge into one box, shrunk
        // by 1 above and below. A wrapped span gets one box per line because top changes.
        // Comparing spans by identity keeps two adjacent spans apart.
        for (int i = 0; i < runs.size();) {
            Run first = runs.get(i++), last = first;
            if (first.piece.inlineCode == null) continue;
            while (i < runs.size() && runs.get(i).piece.inlineCode == first.piece.inlineCode
                    && runs.get(i).top == first.top) last = runs.get(i++);
            surfaces.add(new Surface(first.left, first.top + 1, last.left + last.width - first.left,
                    first.height - 2));
        }
    }

    /**
     * Each code block span becomes one verbatim code piece. Other non-code spans are split around
     * links, and the text between links goes through tokens. Code spans skip the link search but
     * still go through tokens, and every piece they yield is tagged with the span.
     */
    private static List<Piece> pieces(SendenMarkdown.Block block, Function<String, String> name,
            Function<String, String> deletedName) {
        List<Piece> out = new ArrayList<>();
        for (SendenMarkdown.Span span : block.spans) {
            if (block.kind == -1) {
                out.add(Piece.text(span.text, 8));
                continue;
            }
            int first = out.size(), start = 0;
            if ((span.style & 8) == 0) for (SendenLinks link : SendenLinks.find(span.text)) {
                tokens(out, span.text.substring(start, link.start), span.style, name, deletedName);
                out.add(new Piece(link.label, span.style, link, false, null, null));
                start = link.end;
            }
            tokens(out, span.text.substring(start), span.style, name, deletedName);
            if ((span.style & 8) != 0 && first < out.size()) {
                for (int i = first; i < out.size(); i++) out.get(i).inlineCode = span;
                out.get(first).codeStart = true;
                out.get(out.size() - 1).codeEnd = true;
            }
        }
        return out;
    }

    private static void tokens(List<Piece> out, String text, int style,
            Function<String, String> name, Function<String, String> deletedName) {
        Matcher match = TOKENS.matcher(text);
        int start = 0;
        while (match.find()) {
            String id = match.group(1), custom = match.group(2), shortcode = match.group(3);
            String glyph = shortcode == null ? null : SendenEmoji.SHORTCODES.get(shortcode);
            if (shortcode != null && glyph == null) continue;
            if (match.start() > start) out.add(Piece.text(text.substring(start, match.start()), style));
            if (glyph != null) out.add(Piece.text(glyph, style));
            else if (custom != null) {
                // A custom emoji whose deletedName lookup returns a name is shown as that text;
                // otherwise it stays an emoji piece carrying the raw matched text.
                String fallback = deletedName.apply(custom); out.add(fallback == null
                        ? new Piece(match.group(), style, null, false, null, custom)
                        : Piece.text(fallback, style));
            } else out.add(new Piece(id == null ? "@everyone" : "@" + name.apply(id), style,
                    null, true, id, null));
            start = match.end();
        }
        if (start < text.length()) out.add(Piece.text(text.substring(start), style));
    }

    /**
     * Counts custom emoji and emoji clusters, ignoring clusters that start with whitespace. Any
     * mention, link or non-emoji cluster fails. The limit of 3 is checked after each whole piece.
     * Clusters are also tried with U+FE0F removed so variation-selector forms match.
     */
    private static boolean emojiOnly(List<Piece> pieces) {
        int count = 0;
        for (Piece piece : pieces) {
            if (piece.emoji != null) count++;
            else if (piece.mention || piece.link != null) return false;
            else for (int at = 0; at < piece.text.length(); at = TextClusters.next(piece.text, at)) {
                if (Character.isWhitespace(piece.text.charAt(at))) continue;
                String cluster = piece.text.substring(at, TextClusters.next(piece.text, at));
                if (!SendenEmoji.GLYPHS.contains(cluster)
                        && !SendenEmoji.GLYPHS.contains(cluster.replace("\uFE0F", "")))
                    return false;
                count++;
            }
            if (count > 3) return false;
        }
        return count > 0;
    }

    private void newline() {
        x = left;
        height += lineHeight;
    }

    private void place(Canvas canvas, Piece piece) {
        boolean code = (piece.style & 8) != 0;
        int emphasis = piece.style & 3;
        // The emphasis bits index the face tables. Code in headings is always bold, and heading
        // text without bold gets its own faces.
        String face = code ? CODE_FACES[kind > 0 ? emphasis | 1 : emphasis] : BODY_FACES[emphasis];
        if (!code && kind > 0 && (emphasis & 1) == 0) face = emphasis == 2
                ? "semibold-italic" : "tile-name";
        float fontSize = code && !bigEmoji ? size * .875f : size;
        // Mentions get 2 units of padding on each side; inline code gets 5 at its outer ends only.
        float leading = (piece.mention ? 2 : 0) + (piece.codeStart ? 5 : 0);
        float trailing = (piece.mention ? 2 : 0) + (piece.codeEnd ? 5 : 0);
        // A mention or emoji wraps only when the line already has content, and its width is
        // clamped to the line.
        if (piece.emoji != null || piece.mention) {
            float advance = bigEmoji ? 48 : size * 1.2f;
            if (piece.mention) advance = canvas.textWidth(face, fontSize, piece.text);
            float width = Math.min(right - left, advance + leading + trailing);
            if (x > left && x + width > right) newline();
            runs.add(new Run(piece, piece.text, face, fontSize, x, height, width, lineHeight,
                    leading, trailing));
            x += width;
            return;
        }
        // Text is cut only at grapheme cluster boundaries, and the last stop is treated as the end
        // of the piece.
        String text = piece.text; int[] stops = TextClusters.boundaries(text);
        for (int first = 0; first + 1 < stops.length;) {
            char firstChar = text.charAt(stops[first]);
            if (firstChar == '\n') { newline(); first++; continue; }
            if (firstChar == '\t') {
                // Tabs advance to the next multiple of eight space widths from left. With a space
                // width of 4 and x 10 past left, the tab is 32 and x moves by 22. x is capped at
                // right.
                float tab = Math.max(1, canvas.textWidth(face, fontSize, " ") * 8);
                float advance = tab - (x - left) % tab;
                x = Math.min(right, x + advance); first++; continue;
            }
            // lineEnd is the stop just before the next newline or tab, or the end of the text, so
            // each segment wraps on its own.
            int lineEnd = first + 1;
            while (lineEnd + 1 < stops.length) {
                char next = text.charAt(stops[lineEnd]);
                if (next == '\n' || next == '\t') break;
                lineEnd++;
            }
            while (first < lineEnd) {
                // Leading padding applies only to the run that starts at the piece's first
                // cluster.
                int start = stops[first]; float inset = first == 0 ? leading : 0;
                float room = right - x - inset;
                int end = fittingEnd(canvas, text, stops, first, lineEnd, face, fontSize, room);
                // When the rest of the piece fits but not with its trailing padding, the fit is
                // redone with the padding reserved.
                if (end == stops.length - 1 && trailing > 0
                        && canvas.textWidth(face, fontSize, text.substring(start)) + trailing > room)
                    end = fittingEnd(canvas, text, stops, first, lineEnd, face, fontSize, room - trailing);
                // An overflow backs off to just after the last whitespace cluster. With no such
                // break, a line that already has content is ended and the fit retried. At line
                // start at least one cluster is always taken, so the loop advances.
                if (end < lineEnd) {
                    int word = end;
                    while (word > first && !Character.isWhitespace(text.charAt(stops[word - 1])))
                        word--;
                    if (word > first) end = word;
                    else if (x > left) { newline(); continue; }
                    if (end == first) end++;
                }
                String label = text.substring(start, stops[end]);
                float advance = canvas.textWidth(face, fontSize, label) + inset;
                if (end == stops.length - 1) advance += trailing;
                // The width is clamped to the space left, but x still moves by the full advance.
                runs.add(new Run(piece, label, face, fontSize, x, height,
                        Math.min(advance, right - x), lineHeight, inset,
                        end == stops.length - 1 ? trailing : 0));
                x += advance; first = end;
                if (first < lineEnd) newline();
            }
        }
    }

    /**
     * Returns the largest stop whose text from first fits room, or first if none does. It gallops
     * through first+1, +2, +4 and so on, capped at lineEnd, until a width fails. It then binary
     * searches between the last fit and that failure, which assumes width grows with more
     * clusters.
     */
    private static int fittingEnd(Canvas canvas, String text, int[] stops, int first, int lineEnd,
            String face, float fontSize, float room) {
        int start = stops[first], low = first, high = first + 1;
        while (canvas.textWidth(face, fontSize, text.substring(start, stops[high])) <= room) {
            low = high; if (low == lineEnd) break;
            high = low + Math.min(low - first, lineEnd - low);
        }
        while (high - low > 1) {
            int mid = low + (high - low) / 2;
            if (canvas.textWidth(face, fontSize, text.substring(start, stops[mid])) <= room) low = mid;
            else high = mid;
        }
        return low;
    }

    /**
     * Builds the one-line string: blocks are joined by a space, custom emoji become :emoji:
     * because deleted names are not looked up, and line breaks become spaces.
     */
    static String preview(String text, Function<String, String> name, boolean markdown) {
        List<SendenMarkdown.Block> blocks = markdown ? SendenMarkdown.parse(text)
                : Collections.singletonList(SendenMarkdown.literal(0, text));
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < blocks.size(); i++) {
            if (i > 0) plain.append(' ');
            for (Piece piece : pieces(blocks.get(i), name, id -> null))
                plain.append(piece.emoji == null ? piece.text : ":emoji:");
        }
        return plain.toString().replace('\n', ' ').replace('\r', ' ');
    }

    private static final Pattern TOKENS = Pattern.compile(SendenMedia.MENTION.pattern() + "|"
            + SendenMedia.EMOJI.pattern() + "|(?<!\\S)@everyone(?!\\S)|:([a-z0-9_+-]+):");
    private static final String[] BODY_FACES = {
        UiFont.BODY.face, "strong", "italic", "bold-italic"
    };
    private static final String[] CODE_FACES = {"mono", "mono-bold", "mono-italic", "mono-bold-italic"};
    private static final float[] HEADING_SCALE = {1, 1.5f, 1.3f, 1.15f};
}
