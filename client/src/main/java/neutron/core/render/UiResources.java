/*
 * The menu's font resources beyond the fixed atlases: the bundled styled faces (bold, italic,
 * mono variants), the selected text family (bundled "Neutron", the game font "Minecraft", or an
 * installed family), and run-time rasterising of any text the atlases cannot draw. Rasterised
 * lines become textures through the TextureStore and are cached by font, size, scale and text
 * under a texel budget; the least recently used are retired first. Characters a face lacks are
 * drawn with a SystemFonts fallback in the same line. Nothing here touches GL directly: quads go
 * out through a GlyphSink.
 */
package neutron.core.render;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.AttributedString;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import neutron.core.ui.theme.Theme;
import neutron.spi.GameText;

/** Font discovery and selection, run-time rasterising, and the glyph texture cache. */
public final class UiResources {
    /** Receives one batch of quads against a texture made by the TextureStore. */
    public interface GlyphSink {
        void draw(Object texture, int width, int height, GlyphBatch batch);
    }

    /** The family of the bundled fonts. */
    public static final String BUNDLED_FAMILY = "Neutron";
    /** The family that draws with the game's own font renderer. */
    public static final String GAME_FAMILY = "Minecraft";

    /** Faces beyond the fixed tiers, each with its own bundled file. */
    private static final Map<String, String> STYLED = Map.of(
            "strong", "Figtree-Bold",
            "italic", "Figtree-MediumItalic",
            "bold-italic", "Figtree-BoldItalic",
            "semibold-italic", "Figtree-SemiBoldItalic",
            "mono-bold", "JetBrainsMono-Bold",
            "mono-italic", "JetBrainsMono-Italic",
            "mono-bold-italic", "JetBrainsMono-BoldItalic");
    /** Bundled files of the tier roles and the wordmark. */
    private static final Map<String, String> ROLES = Map.of(
            "regular", "Figtree-Regular",
            "medium", "Figtree-Medium",
            "bold", "Figtree-ExtraBold",
            "tile-name", "Figtree-SemiBold",
            "mono", "JetBrainsMono-Regular",
            "hud-mono", "JetBrainsMono-Regular",
            "key", "JetBrainsMono-Regular",
            "wordmark", "Figtree-ExtraBold");
    private static final Set<String> BOLD_ROLES = Set.of("bold", "strong", "tile-name", "mono-bold");
    private static final Set<String> ITALIC_ROLES = Set.of("italic", "mono-italic");
    private static final Set<String> BOLD_ITALIC_ROLES =
            Set.of("bold-italic", "semibold-italic", "mono-bold-italic");

    /** Texel budget of the cached text textures. */
    private static final long TEXTURE_BUDGET = 1L << 22;
    private static final int TEXTURE_LIMIT = 512;
    /** Transparent border around each rasterised line, in raster pixels. */
    private static final int PAD = 2;

    private final ClassLoader loader;
    private final TextureStore store;
    private final FontRenderContext context = FontAtlas.context();
    private final Map<String, Font> bundled = new HashMap<>();
    private final LinkedHashMap<String, Raster> textures = new LinkedHashMap<>(64, 0.75f, true);
    private long texturePixels;
    private final Map<String, Float> widths = new LinkedHashMap<String, Float>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Float> eldest) {
            return size() > 1024;
        }
    };
    private String family = BUNDLED_FAMILY;

    public UiResources(ClassLoader loader, TextureStore store) {
        this.loader = loader;
        this.store = store;
    }

    public static boolean isStyledFace(String face) {
        return face != null && STYLED.containsKey(face);
    }

    /** Faces drawn as a logotype at framebuffer resolution rather than from a tier. */
    public static boolean isWordmark(String face) {
        return face != null && (face.equals("wordmark") || face.startsWith("wordmark-"));
    }

    /** The bundled face of a styled face or tier role, at 1 pt; throws for an unknown role. */
    public Font bundledFont(String role) {
        String file = STYLED.get(role);
        if (file == null) file = ROLES.get(isWordmark(role) ? "wordmark" : role);
        if (file == null) throw new IllegalArgumentException("Unknown font " + role);
        Font font = bundled.get(file);
        if (font == null) {
            try {
                font = FontAtlas.load(loader, file);
            } catch (IOException | FontFormatException failure) {
                throw new IllegalStateException("Could not load " + file, failure);
            }
            bundled.put(file, font);
        }
        return font;
    }

    public String textFamily() { return family; }

    /** Selects the family; a null or blank name means the bundled fonts. */
    public void textFamily(String name) {
        String chosen = name == null || name.isBlank() ? BUNDLED_FAMILY : name;
        if (!chosen.equals(family)) widths.clear();
        family = chosen;
    }

    /** True when text of this role is drawn with the game's font renderer. */
    public boolean usesGameFont(String role) {
        return GAME_FAMILY.equalsIgnoreCase(family) && !"icons".equals(role);
    }

    /**
     * The installed face of the selected family for a role at px, or null when the bundled font
     * (or the game font) should be used: for the bundled family, the game family, and a family
     * that is not installed.
     */
    public Font selectedFont(String role, float px) {
        if (BUNDLED_FAMILY.equals(family) || GAME_FAMILY.equalsIgnoreCase(family)) return null;
        if ("icons".equals(role)) return null;
        String installed = SystemFonts.family(family);
        Font base = new Font(installed != null ? installed : family, style(role), 1);
        // Java substitutes Dialog for an unknown family; that is not what the user chose.
        if (installed == null && !base.getFamily(Locale.ROOT).equalsIgnoreCase(family)) return null;
        return base.deriveFont(px).deriveFont(
                Collections.singletonMap(TextAttribute.KERNING, TextAttribute.KERNING_ON));
    }

    private static int style(String role) {
        if (BOLD_ITALIC_ROLES.contains(role)) return Font.BOLD | Font.ITALIC;
        if (BOLD_ROLES.contains(role)) return Font.BOLD;
        if (ITALIC_ROLES.contains(role)) return Font.ITALIC;
        return Font.PLAIN;
    }

    public float inkCenter(Font font, FontAtlas.InkSample sample) {
        return FontAtlas.inkCenter(font, context, sample);
    }

    /** Advance of the text in the font, with fallback faces for characters it lacks. */
    public float textWidth(Font font, String text) {
        if (text.isEmpty()) return 0f;
        String key = key(font, 1f, text);
        Float cached = widths.get(key);
        if (cached != null) return cached;
        float width = layout(font, text).getAdvance();
        widths.put(key, width);
        return width;
    }

    /**
     * Draws one line with its baseline at y, from x. When unscaled is false the line is rasterised
     * at scale times the font size and drawn back at 1/scale, so it stays sharp under a scaled
     * transform. A from colour different from to shades the line left to right.
     */
    public void drawText(GlyphSink sink, Font font, String text, float x, float y, float scale,
                         int from, int to, boolean unscaled) {
        if (text.isEmpty()) return;
        float detail = unscaled || !(scale > 0f) ? 1f : Math.min(scale, 8f);
        Raster raster = raster(font, detail, text);
        if (raster == null) return;
        GlyphBatch batch = new GlyphBatch(x, y, detail);
        int left = -PAD, top = -raster.baseline;
        if (from == to || raster.advance <= 0f) {
            batch.add(left, top, raster.width, raster.height, 0, 0, raster.width, raster.height, from);
        } else {
            // Slices a few raster pixels wide, each coloured at its centre along the advance.
            for (int u = 0; u < raster.width; u += 4) {
                int w = Math.min(4, raster.width - u);
                float t = Math.max(0f, Math.min(1f, (u + w / 2f - PAD) / raster.advance));
                batch.add(left + u, top, w, raster.height, u, 0, w, raster.height, Theme.mix(from, to, t));
            }
        }
        sink.draw(raster.texture, raster.width, raster.height, batch);
    }

    /** Width of text drawn with the game font at the size of a px tier. */
    public float gameWidth(GameText text, float px, String value) {
        float scale = GameText.scale(px);
        float width = 0f;
        int start = 0;
        for (int i = 0; i < value.length(); ) {
            int codePoint = value.codePointAt(i);
            int next = i + Character.charCount(codePoint);
            if (!gameDrawable(codePoint)) {
                if (start < i) width += text.width(value.substring(start, i)) * scale;
                width += textWidth(fallbackFont(codePoint, px), value.substring(i, next));
                start = next;
            }
            i = next;
        }
        if (start < value.length()) width += text.width(value.substring(start)) * scale;
        return width;
    }

    /**
     * Splits the text into runs the game font can draw, handed to span with their x offset from
     * x, and characters it cannot (outside the Basic Multilingual Plane), rasterised here with a
     * fallback face and sent to the sink. y is the top of the game line.
     */
    public void drawGameText(GameText text, float px, String value, BiConsumer<String, Float> span,
                             GlyphSink sink, float x, float y, float scale, int color,
                             boolean shadow) {
        float gameScale = GameText.scale(px);
        float offset = 0f;
        int start = 0;
        for (int i = 0; i < value.length(); ) {
            int codePoint = value.codePointAt(i);
            int next = i + Character.charCount(codePoint);
            if (!gameDrawable(codePoint)) {
                if (start < i) {
                    String run = value.substring(start, i);
                    span.accept(run, offset);
                    offset += text.width(run) * gameScale;
                }
                Font fallback = fallbackFont(codePoint, px);
                String character = value.substring(i, next);
                // The game font's baseline sits 7 of its 9 units below the line top.
                drawText(sink, fallback, character, Math.round(x + offset), y + 7f * gameScale,
                        scale, color, color, scale == 1f);
                offset += textWidth(fallback, character);
                start = next;
            }
            i = next;
        }
        if (start < value.length()) span.accept(value.substring(start), offset);
    }

    private static boolean gameDrawable(int codePoint) {
        return codePoint <= 0xFFFF && !Character.isSurrogate((char) codePoint);
    }

    private Font fallbackFont(int codePoint, float px) {
        return SystemFonts.fallback(codePoint).deriveFont(px);
    }

    public float wordmarkWidth(String face, float size, String text) {
        return textWidth(bundledFont(face).deriveFont(size), text);
    }

    /**
     * Draws a wordmark centred on cy, rasterised at the framebuffer's vertical scale so it stays
     * sharp on scaled displays.
     */
    public void drawWordmark(GlyphSink sink, String face, float size, String text, float x,
                             float cy, float fbScaleY, int argb) {
        Font font = bundledFont(face).deriveFont(size);
        float baseline = cy - inkCenter(font, FontAtlas.InkSample.LABEL);
        drawText(sink, font, text, x, baseline, fbScaleY, argb, argb, fbScaleY == 1f);
    }

    /**
     * Draws the theme's atom logo, w units square at (x, y): three orbits 60 degrees apart around
     * a round nucleus, rasterised at the framebuffer scale.
     */
    public void drawThemeAtom(GlyphSink sink, float x, float y, float w, float fbX, float fbY,
                              int argb) {
        float detail = Math.max(0.25f, Math.max(fbX, fbY));
        int pixels = Math.max(4, Math.round(w * detail));
        String key = "atom|" + pixels;
        Raster raster = textures.get(key);
        if (raster == null) {
            BufferedImage image = new BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            try {
                FontAtlas.antialiased(graphics);
                graphics.setColor(Color.WHITE);
                float unit = pixels / 24f;
                float c = pixels / 2f;
                graphics.setStroke(new BasicStroke(1.8f * unit));
                for (int angle = 0; angle < 180; angle += 60) {
                    AffineTransform saved = graphics.getTransform();
                    graphics.rotate(Math.toRadians(angle), c, c);
                    graphics.draw(new Ellipse2D.Float(c - 10f * unit, c - 4.2f * unit,
                            20f * unit, 8.4f * unit));
                    graphics.setTransform(saved);
                }
                graphics.fill(new Ellipse2D.Float(c - 2.2f * unit, c - 2.2f * unit,
                        4.4f * unit, 4.4f * unit));
            } finally {
                graphics.dispose();
            }
            raster = store(key, image, 0, 0f);
        }
        GlyphBatch batch = new GlyphBatch(x, y, pixels / w);
        batch.add(0, 0, pixels, pixels, 0, 0, pixels, pixels, argb);
        sink.draw(raster.texture, raster.width, raster.height, batch);
    }

    /** Retires every cached texture and forgets loaded faces and widths. */
    public void clear() {
        for (Raster raster : textures.values()) store.retire(raster.texture);
        textures.clear();
        texturePixels = 0;
        widths.clear();
        bundled.clear();
    }

    private TextLayout layout(Font font, String text) {
        AttributedString line = new AttributedString(text);
        line.addAttribute(TextAttribute.FONT, font);
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            int next = i + Character.charCount(codePoint);
            if (!font.canDisplay(codePoint) && !Character.isWhitespace(codePoint)) {
                line.addAttribute(TextAttribute.FONT,
                        SystemFonts.fallback(codePoint).deriveFont(font.getStyle(), font.getSize2D()),
                        i, next);
            }
            i = next;
        }
        return new TextLayout(line.getIterator(), context);
    }

    private Raster raster(Font font, float detail, String text) {
        String key = key(font, detail, text);
        Raster raster = textures.get(key);
        if (raster != null) return raster;
        Font sized = detail == 1f ? font : font.deriveFont(font.getSize2D() * detail);
        TextLayout layout = layout(sized, text);
        float advance = layout.getAdvance();
        int ascent = (int) Math.ceil(layout.getAscent());
        int width = (int) Math.ceil(Math.max(advance, (float) layout.getBounds().getMaxX())) + PAD * 2;
        int height = ascent + (int) Math.ceil(layout.getDescent()) + PAD * 2;
        if (width <= PAD * 2 || height <= PAD * 2 || width > 8192 || height > 2048) return null;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            FontAtlas.antialiased(graphics);
            graphics.setColor(Color.WHITE);
            layout.draw(graphics, PAD, PAD + ascent);
        } finally {
            graphics.dispose();
        }
        return store(key, image, PAD + ascent, advance);
    }

    private Raster store(String key, BufferedImage image, int baseline, float advance) {
        long area = (long) image.getWidth() * image.getHeight();
        Iterator<Raster> eldest = textures.values().iterator();
        while (eldest.hasNext()
                && (textures.size() >= TEXTURE_LIMIT || texturePixels + area > TEXTURE_BUDGET)) {
            Raster dropped = eldest.next();
            eldest.remove();
            texturePixels -= (long) dropped.width * dropped.height;
            store.retire(dropped.texture);
        }
        Raster raster = new Raster(store.upload(image), image.getWidth(), image.getHeight(),
                baseline, advance);
        textures.put(key, raster);
        texturePixels += area;
        return raster;
    }

    private static String key(Font font, float detail, String text) {
        return font.getFontName(Locale.ROOT) + '|' + font.getStyle() + '|'
                + Math.round(font.getSize2D() * 100f) + '|' + Math.round(detail * 100f) + '|' + text;
    }

    /** One rasterised line or image: its texture, size, baseline row and advance. */
    private static final class Raster {
        final Object texture;
        final int width, height, baseline;
        final float advance;

        Raster(Object texture, int width, int height, int baseline, float advance) {
            this.texture = texture;
            this.width = width;
            this.height = height;
            this.baseline = baseline;
            this.advance = advance;
        }
    }
}
