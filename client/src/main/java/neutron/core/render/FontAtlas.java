/*
 * Java2D helpers shared by the glyph atlases and the run-time text rasteriser: loading a bundled
 * face from the class path, laying out glyphs and measuring them, and the optical centre used to
 * centre labels and numbers on a line.
 */
package neutron.core.render;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;

/** Bundled font loading and glyph measuring. */
public final class FontAtlas {
    /** Folder of the bundled TTF files on the class path. */
    public static final String FONT_FOLDER = "neutron/fonts/";

    /** Text whose ink the optical centre is taken from. */
    public enum InkSample {
        /** Capitals and x-height letters: centres mixed-case labels. */
        LABEL("Hx"),
        /** Digits: centres numbers, whose ink is cap height. */
        NUMBER("0123456789");

        final String sample;

        InkSample(String sample) { this.sample = sample; }
    }

    private FontAtlas() {}

    /** Antialiased shapes and text with fractional advances. */
    public static void antialiased(Graphics2D graphics) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    /** A render context matching antialiased(): what measuring without an image uses. */
    public static FontRenderContext context() {
        return new FontRenderContext(null, true, true);
    }

    /** Loads FONT_FOLDER + name + ".ttf" at 1 pt. */
    public static Font load(ClassLoader loader, String name) throws IOException, FontFormatException {
        String path = FONT_FOLDER + name + ".ttf";
        ClassLoader source = loader != null ? loader : FontAtlas.class.getClassLoader();
        try (InputStream in = source.getResourceAsStream(path)) {
            if (in == null) throw new IOException("Missing font resource " + path);
            return Font.createFont(Font.TRUETYPE_FONT, in);
        }
    }

    /** One glyph by its code, positioned at the pen origin. */
    public static GlyphVector glyph(Font font, FontRenderContext context, int code) {
        return font.createGlyphVector(context, new int[] {code});
    }

    /** Lays a line out left to right with the font's kerning. */
    public static GlyphVector layout(Font font, FontRenderContext context, char[] text) {
        return font.layoutGlyphVector(context, text, 0, text.length, Font.LAYOUT_LEFT_TO_RIGHT);
    }

    /** Advance of a laid-out line: the pen position after its last glyph. */
    public static float width(GlyphVector line) {
        return (float) line.getGlyphPosition(line.getNumGlyphs()).getX();
    }

    /**
     * Y of the middle of the sample's ink relative to the baseline (negative: above it); drawing
     * with the baseline at centre - inkCenter puts the ink's middle on the centre line.
     */
    public static float inkCenter(Font font, FontRenderContext context, InkSample sample) {
        Rectangle2D ink = font.createGlyphVector(context, sample.sample).getVisualBounds();
        if (ink.isEmpty()) return -font.getSize2D() * 0.35f;
        return (float) ink.getCenterY();
    }
}
