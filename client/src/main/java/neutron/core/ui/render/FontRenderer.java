/*
 * Renders UI text through OpenGL, choosing per call between the game's native text, a selected
 * system font and a glyph atlas of the bundled font. The constructor rasterizes a fixed repertoire
 * into the smallest square atlas that fits and uploads its coverage as an alpha texture; atlas
 * draws then lay the string out, look up each glyph and batch one quad per inked glyph. The font
 * choice is resolved lazily by updateFamily or set by selectFont, and width and draw consult it in
 * the same order: game text, then system font, then atlas. Text the atlas lacks goes through
 * UiResources instead, and a scaled modelview switches to a re-rasterized variant cached under a
 * byte budget.
 */
package neutron.core.ui.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.game.GameAccess;
import neutron.core.render.FontAtlas;
import neutron.core.render.GlyphBatch;
import neutron.core.render.GlyphPacking;
import neutron.core.render.TextureStore;
import neutron.core.render.UiResources;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.theme.Theme;
import neutron.spi.GameText;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** Bundled font atlas with optional system and game font selection. */
public final class FontRenderer {
    /**
     * Tried in ascending order; the first size whose packer places every glyph is kept, so an
     * atlas costs size squared bytes as an 8-bit texture.
     */
    private static final int[] ATLAS_SIZES = {512, 1024, 2048, 4096};
    /** Shared entry for glyphs that have no ink. */
    private static final Glyph EMPTY_GLYPH = new Glyph(new Rectangle(), 0, 0);
    /**
     * Placed ahead of the printable Latin-1 range in every default repertoire.
     */
    private static final String SYMBOLS = "…’–—‹›";

    /** Fractional scale granularity for label readability variants. */
    private static final float SCALE_STEP = 0.05f;
    /** Largest scale that still gets its own variant atlas. */
    private static final float MAX_SCALE = 4.0f;
    /** Total pixel budget of the cached size-variant atlases; the least
     * recently used ones are dropped first. */
    private static final int VARIANT_BUDGET_BYTES = 1 << 22;

    /**
     * Kept so variants and error messages can name the same font resource.
     */
    private final String face;
    private final String repertoire;
    private final float pixels, lineHeight;
    /**
     * Variant atlases keyed by scale step count; access order makes iteration start at the least
     * recently used one.
     */
    private final Map<Integer, FontRenderer> variants =
            new LinkedHashMap<>(8, 0.75f, true);
    /**
     * Sum of atlasSize squared over the cached variants, compared against VARIANT_BUDGET_BYTES.
     */
    private int variantBytes;
    /** True only for cached re-rasterizations: they must not vary again. */
    private final boolean variant;
    /**
     * The underived font, so each variant derives its own point size from it rather than from an
     * already-sized font.
     */
    private final Font baseFont;
    private final Font font;
    private final int atlasSize;
    private final FontRenderContext context;
    private final int baseline;
    private final float labelInkCenter, numberInkCenter;
    /**
     * GL texture handle of the coverage atlas, deleted by dispose.
     */
    private final int texture;
    /**
     * Keyed by glyph code, not character; each value holds the glyph's ink bounds relative to its
     * pen origin and its top-left slot in the atlas.
     */
    private final Map<Integer, Glyph> glyphs = new HashMap<>();
    /** Layout memo keyed by the string, limited to the 128 most recently used. */
    private final Map<String, GlyphVector> layouts =
            new LinkedHashMap<String, GlyphVector>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, GlyphVector> eldest) {
                    // Dropping the eldest entry keeps the memo at 128 layouts; access order makes
                    // that the least recently used one.
                    return size() > 128;
                }
            };

    /**
     * The line height rounded to whole pixels.
     */
    public final int drawHeight;
    private UiResources systemResources;
    /**
     * Null means no system font is selected and the bundled font is used.
     */
    private Font systemFont;
    private int systemBaseline;
    private float systemLabelCenter, systemNumberCenter;
    /**
     * Texture objects handed back by UiResources are the Integer handles FontRenderer.upload
     * returns, so the cast matches legacyResources.
     */
    private static final UiResources.GlyphSink SYSTEM_GLYPHS =
            (texture, width, height, batch) -> OpenGlUiBackend.glyphs(
                    (Integer) texture, width, height, batch);
    /** Optional native game-font service. */
    private GameText gameText;
    /**
     * Set by follow; while null, updateFamily does nothing.
     */
    private GameAccess familyOwner;
    private String familyRole;
    private String appliedFamily;
    /**
     * Created lazily and cleared by dispose; only this renderer creates it.
     */
    private UiResources ownedResources;

    public FontRenderer(String file, int pixels, int lineHeight) {
        this(file, pixels, lineHeight, textRepertoire());
    }

    FontRenderer(String file, Font font, int pixels, int lineHeight) {
        this(file, font, pixels, lineHeight, textRepertoire(), false);
    }

    FontRenderer(String file, int pixels, int lineHeight, String repertoire) {
        this(file, load(file), pixels, lineHeight, repertoire, false);
    }

    /**
     * Shared by all constructors; variant is true only when called from variant(steps).
     */
    private FontRenderer(String file, Font source, float pixels, float lineHeight,
                         String spriteRepertoire, boolean variant) {
        this.face = file;
        this.repertoire = spriteRepertoire;
        this.baseFont = source;
        this.pixels = pixels;
        this.lineHeight = lineHeight;
        this.variant = variant;
        // Kerning is switched on here, so both atlas layouts and widths include pair adjustments.
        Font derived = source.deriveFont(pixels)
                .deriveFont(Collections.singletonMap(
                        TextAttribute.KERNING, TextAttribute.KERNING_ON));
        this.font = derived;
        this.drawHeight = Math.round(lineHeight);
        BufferedImage image = null;
        int packedSize = 0;
        int ascent = 0, descent = 0;
        FontRenderContext fontRenderContext = null;
        // If no size fits, packedSize stays 0 and the check after the loop throws.
        for (int candidateSize : ATLAS_SIZES) {
            // Each attempt repacks every glyph from scratch at the next atlas size.
            glyphs.clear();
            BufferedImage trialImage =
                    new BufferedImage(candidateSize, candidateSize, BufferedImage.TYPE_INT_ARGB);
            Graphics2D renderer = trialImage.createGraphics();
            try {
                FontAtlas.antialiased(renderer);
                renderer.setFont(derived);
                renderer.setColor(Color.WHITE);
                FontRenderContext trialContext = renderer.getFontRenderContext();
                int trialAscent = renderer.getFontMetrics().getAscent();
                int trialDescent = renderer.getFontMetrics().getDescent();
                // A failed attempt leaves its image unused; its Graphics2D is still disposed in
                // finally.
                if (rasterize(renderer, trialContext, candidateSize)) {
                    image = trialImage;
                    fontRenderContext = trialContext;
                    ascent = trialAscent;
                    descent = trialDescent;
                    packedSize = candidateSize;
                    break;
                }
            } finally {
                renderer.dispose();
            }
        }
        if (packedSize == 0) {
            throw new IllegalStateException("Font atlas full for " + file + " at " + pixels + "px");
        }
        this.context = fontRenderContext;
        this.atlasSize = packedSize;
        // Centres the ascent-to-descent box in the line: lineHeight 20, ascent 14 and descent 4
        // give round((20 + 14 - 4) / 2) = 15.
        this.baseline = Math.round((lineHeight + ascent - descent) / 2.0f);
        this.labelInkCenter = FontAtlas.inkCenter(derived, context, FontAtlas.InkSample.LABEL);
        this.numberInkCenter = FontAtlas.inkCenter(derived, context, FontAtlas.InkSample.NUMBER);
        // Needs a current GL context, so construction must happen on the rendering thread.
        this.texture = upload(image, packedSize, packedSize);
    }

    /**
     * Builds the default repertoire: SYMBOLS followed by every non-control char from 0x20 to 0xFF,
     * which leaves out 0x7F to 0x9F.
     */
    private static String textRepertoire() {
        StringBuilder repertoire = new StringBuilder(SYMBOLS);
        for (char character = 0x20; character <= 0xFF; character++) {
            if (!Character.isISOControl(character))
                repertoire.append(character);
        }
        return repertoire.toString();
    }

    private boolean rasterize(Graphics2D renderer, FontRenderContext fontRenderContext,
                              int candidateSize) {
        // Lays out the whole repertoire once to learn the glyph codes; characters that share a
        // glyph code are packed only once.
        GlyphVector vector = font.createGlyphVector(fontRenderContext, repertoire);
        GlyphPacking atlasPacker = new GlyphPacking(candidateSize, candidateSize);
        for (int glyphCode : vector.getGlyphCodes(0, vector.getNumGlyphs(), null)) {
            if (glyphs.containsKey(glyphCode))
                continue;
            GlyphVector layout = FontAtlas.glyph(font, fontRenderContext, glyphCode);
            Rectangle bounds = layout.getGlyphPixelBounds(0, fontRenderContext, 0, 0);
            // Glyphs such as the space have empty pixel bounds and take no atlas area.
            if (bounds.isEmpty()) {
                glyphs.put(glyphCode, EMPTY_GLYPH); // holds a repertoire slot, draws nothing
                continue;
            }
            // One extra pixel in each direction keeps neighbouring glyphs apart in the atlas,
            // since nearest sampling reads exact texels.
            Point slot = atlasPacker.place(bounds.width + 1, bounds.height + 1);
            if (slot == null)
                return false;
            // Offsetting by the bounds origin puts the glyph's ink top-left corner exactly at the
            // packed slot.
            renderer.drawGlyphVector(layout, slot.x - bounds.x, slot.y - bounds.y);
            glyphs.put(glyphCode, new Glyph(bounds, slot.x, slot.y));
        }
        return true;
    }

    private static Font load(String file) {
        try {
            return FontAtlas.load(FontRenderer.class.getClassLoader(), file);
        } catch (IOException | FontFormatException exception) {
            throw new IllegalStateException("Could not load " + file, exception);
        }
    }

    /**
     * Uploads only the alpha byte of each ARGB pixel, one byte per texel, so the image must be at
     * least width by height.
     */
    static int upload(BufferedImage source, int width, int height) {
        ByteBuffer coverage = ByteBuffer.allocateDirect(width * height);
        for (int argb : source.getRGB(0, 0, width, height, null, 0, width))
            coverage.put((byte) (argb >>> 24));
        // Flip sets the limit to width * height so GL reads exactly the written coverage.
        coverage.flip();
        int handle = GL11.glGenTextures();
        try {
            // The previous 2D binding is restored in finally so callers' texture state is left as
            // it was.
            int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            try {
                OpenGlPixelUpload.unpack(1, true, () -> {
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, handle);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_ALPHA8, width, height, 0,
                            GL11.GL_ALPHA, GL11.GL_UNSIGNED_BYTE, coverage);
                });
            } finally {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            }
            return handle;
        } catch (RuntimeException | Error failure) {
            // On any failure the generated handle is deleted before rethrowing, so no texture is
            // left behind.
            GL11.glDeleteTextures(handle);
            throw failure;
        }
    }

    public void dispose() {
        // Variants own their own textures and are disposed first; the byte count is reset with
        // them.
        for (FontRenderer variant : variants.values())
            variant.dispose();
        variants.clear();
        variantBytes = 0;
        GL11.glDeleteTextures(texture);
        if (ownedResources != null)
            ownedResources.clear();
    }

    private static final FloatBuffer MATRIX =
            BufferUtils.createFloatBuffer(16);

    /** The uniform scale of the modelview matrix, or 1 when the transform
     * rotates, skews, mirrors or stretches unevenly. */
    private static float currentScale() {
        // Reads the current modelview into the shared MATRIX; drawBundled later reads the
        // translation from MATRIX, so it relies on this call having run just before.
        MATRIX.clear();
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MATRIX);
        float scaleX = MATRIX.get(0);
        float scaleY = MATRIX.get(5);
        // Column-major indices: 0 and 5 are the x and y scale, 1, 4, 2 and 6 the off-diagonal
        // terms. A uniform 2x scale returns 2, while x 2 and y 2.5 differ by 0.5, more than 0.002,
        // and return 1.
        boolean pure = !(Math.abs(MATRIX.get(1)) > 1.0e-4f)
                && !(Math.abs(MATRIX.get(4)) > 1.0e-4f)
                && !(Math.abs(MATRIX.get(2)) > 1.0e-4f)
                && !(Math.abs(MATRIX.get(6)) > 1.0e-4f)
                && !(scaleX <= 0.0f)
                && !(Math.abs(scaleX - scaleY) > 1.0e-3f * scaleX);
        return pure ? scaleX : 1.0f;
    }

    /** Returns the readability variant rendered at `steps` scale grid notches. */
    private FontRenderer variant(int steps) {
        // A cache hit also refreshes the entry's place in access order.
        FontRenderer found = variants.get(steps);
        if (found == null) {
            // Steps count SCALE_STEP notches: 30 steps means 1.5x, giving a variant at 1.5 times
            // the pixel size and line height.
            float scale = steps * SCALE_STEP;
            found = new FontRenderer(face, baseFont,
                    pixels * scale, lineHeight * scale, repertoire, true);
            int bytes = found.atlasSize * found.atlasSize;
            // Evict least recently used variants until the new one fits the budget.
            Iterator<FontRenderer> eldest = variants.values().iterator();
            while (variantBytes + bytes > VARIANT_BUDGET_BYTES && !variants.isEmpty()) {
                FontRenderer dropped = eldest.next();
                eldest.remove();
                variantBytes -= dropped.atlasSize * dropped.atlasSize;
                dropped.dispose();
            }
            variants.put(steps, found);
            variantBytes += bytes;
        }
        return found;
    }

    /** The memoized layout of `text`. */
    private GlyphVector layout(String text) {
        // Layouts are also used by outsideAtlas as proof that a string fits the atlas, so only
        // atlas-drawable strings should be stored here.
        GlyphVector line = layouts.get(text);
        if (line == null) {
            line = FontAtlas.layout(font, context, text.toCharArray());
            layouts.put(text, line);
        }
        return line;
    }

    static UiResources legacyResources() {
        // Textures created through this store are GL handles boxed as Integer and deleted on
        // retire.
        return new UiResources(FontRenderer.class.getClassLoader(),
                new TextureStore() {
                    @Override
                    public Object upload(BufferedImage image) {
                        return FontRenderer.upload(image, image.getWidth(), image.getHeight());
                    }

                    @Override
                    public void retire(Object texture) {
                        GL11.glDeleteTextures((Integer) texture);
                    }
                });
    }

    /** Keeps this atlas in step with the game's selected text family for `role`. */
    public FontRenderer follow(GameAccess integration, String role) {
        // Only records the source; the family is read on the next width or draw call.
        familyOwner = integration;
        familyRole = role;
        return this;
    }

    private void updateFamily() {
        if (familyOwner == null) return;
        String family = familyOwner.textFamily();
        // The bundled family needs no resources, so the atlas stays in use until another family
        // has been applied once.
        if ("Neutron".equals(family) && ownedResources == null) return;
        if (family.equals(appliedFamily)) return;
        // After the first non-default family, later changes, including back to the bundled one, go
        // through the owned resources.
        if (ownedResources == null) ownedResources = legacyResources();
        ownedResources.textFamily(family);
        selectFont(ownedResources, familyRole, familyOwner.gameText());
    }

    public void inheritFamily(FontRenderer source, String role) {
        // Copies the source's resources and game text; if the source has none, this renderer falls
        // back to the bundled atlas.
        selectFont(source.systemResources, role, source.gameText);
    }

    void selectFont(UiResources resources, String role, GameText text) {
        String family = resources == null ? "Neutron" : resources.textFamily();
        // Repeated selection of the same resources and family does nothing, which keeps per-frame
        // updateFamily calls cheap.
        if (systemResources == resources && family.equals(appliedFamily)) return;
        appliedFamily = family;
        // Game text is used only when the resources report the game font for this role; otherwise
        // the system font or atlas is used.
        gameText = resources == null || !resources.usesGameFont(role) ? null : text;
        systemResources = resources;
        systemFont = resources == null ? null : resources.selectedFont(role, pixels);
        // Without a system font the metrics below keep their old values and the bundled atlas is
        // used.
        if (systemFont == null) return;
        LineMetrics metrics = systemFont.getLineMetrics("Ag", context);
        // Same centring as the atlas baseline, from the metrics of a sample string with a tall and
        // a descending letter.
        systemBaseline = Math.round((lineHeight + metrics.getAscent() - metrics.getDescent()) / 2.0f);
        systemLabelCenter = resources.inkCenter(
                systemFont, FontAtlas.InkSample.LABEL);
        systemNumberCenter = resources.inkCenter(
                systemFont, FontAtlas.InkSample.NUMBER);
    }

    private UiResources resources() {
        // Selected resources win; otherwise renderer-owned resources are made on first need.
        if (systemResources != null) return systemResources;
        if (ownedResources == null) ownedResources = legacyResources();
        return ownedResources;
    }

    /** True when any character is outside the atlas repertoire; such text is
     * drawn whole through the system resources instead of the atlas. */
    private boolean outsideAtlas(String text) {
        // Avoids scanning strings already known to draw from the atlas.
        if (layouts.containsKey(text))
            return false; // already laid out, so inside the atlas
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            // Walks by code point, so a character outside the BMP is tested as one value and is
            // never in this repertoire.
            if (repertoire.indexOf(codePoint) < 0) return true;
            i += Character.charCount(codePoint);
        }
        return false;
    }

    public float width(String text) {
        if (text.isEmpty()) return 0;
        updateFamily();
        // The same precedence as draw: game text first, then system font, then the bundled font.
        if (gameText != null) return resources().gameWidth(gameText, pixels, text);
        return systemFont == null ? bundledWidth(text)
                : systemResources.textWidth(systemFont, text);
    }

    /** Width in the bundled font only, regardless of the selected system or
     * game font. */
    public float bundledWidth(String text) {
        if (text.isEmpty()) return 0;
        // Width of out-of-atlas text comes from the resources so it matches how drawBundled draws
        // it.
        return outsideAtlas(text)
                ? resources().textWidth(font, text)
                : FontAtlas.width(layout(text));
    }

    /** Draws with the bundled font regardless of the selected font. */
    public void drawBundled(String text, float x, float y, int from, int to) {
        if (!text.isEmpty())
            drawBundled(text, x, y, from, to, null);
    }

    /** Centres bundled text using its label ink rather than font-line height. */
    public void drawBundledCenteredY(String text, float x, float centerY,
                                     int color) {
        // Passing 0 as the end colour draws one solid colour.
        if (!text.isEmpty())
            drawBundled(text, x, centerY, color, 0, FontAtlas.InkSample.LABEL);
    }

    public void draw(String text, float x, float y, int from, int to) {
        // An end colour of 0 means no gradient: the whole line takes the start colour.
        draw(text, x, y, from, to, null, true);
    }

    /** Draws label text optically centred on its requested centre line. */
    public void drawCenteredY(String text, float x, float centerY,
                              int from) {
        draw(text, x, centerY, from, 0, FontAtlas.InkSample.LABEL, true);
    }

    /** Draws numeric text optically centred on its requested centre line. */
    public void drawCenteredNumberY(String text, float x, float centerY,
                                    int from) {
        draw(text, x, centerY, from, 0, FontAtlas.InkSample.NUMBER, true);
    }

    /** Draws text with the caller's shadow policy for the game font. */
    public void draw(String text, float x, float y, int from, int to,
                     boolean shadow) {
        draw(text, x, y, from, to, null, shadow);
    }

    /** Draws numeric text optically centred while honoring shadow policy. */
    public void drawCenteredNumberY(String text, float x, float centerY,
                                    int from, boolean shadow) {
        draw(text, x, centerY, from, 0, FontAtlas.InkSample.NUMBER, shadow);
    }

    /** Whether the game's native text renderer is in use. */
    public boolean usesGameText() {
        updateFamily();
        return gameText != null;
    }

    private void draw(String text, float left, float top, int from, int to,
                      FontAtlas.InkSample inkSample, boolean gameShadow) {
        // Empty text returns before updateFamily, so it never triggers a family change.
        if (text.isEmpty()) return;
        updateFamily();
        if (gameText != null) {
            float scale = GameText.scale(pixels);
            // With scale 2 and lineHeight 20, a plain draw sits at top + (20 - 18) / 2 = top + 1;
            // centred draws use top - 8.
            float y = inkSample == null
                    ? top + (lineHeight - 9f * scale) / 2f
                    : top - 4f * scale;
            // Each span is drawn with the game renderer under a temporary translate and scale; the
            // matrix is popped even if drawing fails.
            resources().drawGameText(gameText, pixels, text, (span, x) -> {
                GL11.glPushMatrix();
                try {
                    GL11.glTranslatef(left + x, y, 0);
                    GL11.glScalef(scale, scale, 1);
                    gameText.draw(null, span, from, gameShadow);
                } finally {
                    GL11.glPopMatrix();
                }
            }, SYSTEM_GLYPHS, left, y, currentScale(), from, gameShadow);
            return;
        }
        if (systemFont != null) {
            // A plain draw puts the baseline systemBaseline below the rounded top; centred draws
            // shift up by the stored ink centre instead.
            float y = inkSample == null
                    ? (float) (Math.round(top) + systemBaseline)
                    : Math.round(top - (inkSample == FontAtlas.InkSample.LABEL
                            ? systemLabelCenter : systemNumberCenter));
            float scale = currentScale();
            // Passes whether the modelview is unscaled along with the scale; a zero end colour
            // becomes a solid start colour.
            systemResources.drawText(SYSTEM_GLYPHS, systemFont, text,
                    Math.round(left), y, scale, from,
                    to == 0 ? from : to, scale == 1.0f);
            return;
        }
        drawBundled(text, left, top, from, to, inkSample);
    }

    /** Bundled-font readability shared by every default-font draw. */
    private void drawBundled(String text, float left, float top, int from,
                             int to, FontAtlas.InkSample inkSample) {
        // Text with characters outside the repertoire is drawn whole with the bundled Font through
        // the resources, not glyph by glyph.
        if (outsideAtlas(text)) {
            float y = inkSample == null
                    ? (float) (Math.round(top) + baseline)
                    : Math.round(top - (inkSample == FontAtlas.InkSample.NUMBER
                            ? numberInkCenter : labelInkCenter));
            float scale = currentScale();
            resources().drawText(SYSTEM_GLYPHS, font, text,
                    Math.round(left), y, scale, from,
                    to == 0 ? from : to, scale == 1.0f);
            return;
        }
        // Variants always draw their atlas directly, so a variant never creates further variants.
        if (!variant) {
            float detail = currentScale();
            // Scales within about one notch of 1, or above MAX_SCALE, use this atlas as is; a
            // scale of 1.03 draws directly.
            if (Math.abs(detail - 1f) >= 0.049000002f && detail <= MAX_SCALE) {
                // A scale of 0.01 rounds to 0 steps and is raised to 1, so the smallest variant is
                // 0.05x.
                int steps = Math.max(1, Math.round(detail / SCALE_STEP));
                float scale = steps * SCALE_STEP;
                // Snap the origin to whole screen pixels, then draw the
                // variant atlas with the scale undone.
                float screenX = MATRIX.get(12) + left * detail;
                // Example: translation 10, left 3.3, scale 1.5 gives screen x 14.95, rounded to
                // 15, so the local x becomes (15 - 10) / 1.5 = 3.333.
                float screenY = MATRIX.get(13) + top * detail;
                float snappedX = (Math.round(screenX) - MATRIX.get(12)) / detail;
                float snappedY = (Math.round(screenY) - MATRIX.get(13)) / detail;
                GL11.glPushMatrix();
                try {
                    GL11.glTranslatef(snappedX, snappedY, 0);
                    // Undoing the step scale makes the variant's glyph pixels map close to one
                    // screen pixel each; at 1.5x both factors cancel exactly.
                    GL11.glScalef(1f / scale, 1f / scale, 1f);
                    variant(steps).drawAtlas(text, 0, 0, from, to, inkSample);
                } finally {
                    GL11.glPopMatrix();
                }
                return;
            }
        }
        drawAtlas(text, left, top, from, to, inkSample);
    }

    private void drawAtlas(String text, float left, float top, int from,
                           int to, FontAtlas.InkSample inkSample) {
        // Memoizes the layout, which later marks this string as inside the atlas.
        GlyphVector runs = layout(text);
        int baseX = Math.round(left);
        int baseY = inkSample == null
                ? Math.round(top) + baseline
                : Math.round(top - (inkSample == FontAtlas.InkSample.NUMBER
                    ? numberInkCenter : labelInkCenter));
        // The gradient runs along the line's advance, so each glyph's colour
        // follows its pen position.
        float span = to == 0 ? 0 : FontAtlas.width(runs);
        GlyphBatch batch = new GlyphBatch();
        for (int i = 0; i < runs.getNumGlyphs(); i++) {
            // Kerned layouts give the glyph codes, so lookups match the codes packed by rasterize.
            Glyph glyph = glyphs.get(runs.getGlyphCode(i));
            if (glyph == EMPTY_GLYPH)
                continue; // glyphs without ink draw nothing
            if (glyph == null) {
                // A glyph missing from the atlas: draw the whole string
                // through the system resources instead.
                float gradientScale = currentScale();
                // Nothing has been drawn yet when this returns, because the batch is only sent
                // after the loop.
                resources().drawText(SYSTEM_GLYPHS, font, text,
                        baseX, baseY, gradientScale, from,
                        to == 0 ? from : to, gradientScale == 1.0f);
                return;
            }
            float x = (float) runs.getGlyphPosition(i).getX();
            // Ink offsets are relative to the pen origin, so a negative ink.y places the quad
            // above the baseline.
            int quadX = baseX + Math.round(x) + glyph.ink.x;
            int quadY = baseY + glyph.ink.y;
            int color = span > 0 ? Theme.mix(from, to, x / span) : from;
            batch.add(quadX, quadY, glyph.ink.width, glyph.ink.height,
                    glyph.u, glyph.v, glyph.ink.width, glyph.ink.height, color);
        }
        // All quads go in one batch against this atlas texture.
        OpenGlUiBackend.glyphs(texture, atlasSize, batch);
    }

    /** Shortens `text` with an ellipsis to fit within `limit`. */
    public String ellipsis(String text, float limit) {
        // Measured with width, so the cut matches whichever font draw would use.
        return HudText.ellipsis(text, this::width, limit);
    }

    /**
     * One atlas entry; u and v are the top-left texel of the packed slot, and the ink rectangle
     * gives both the quad offset and its size.
     */
    private static final class Glyph {
        final Rectangle ink;
        final int u, v;

        Glyph(Rectangle ink, int u, int v) {
            this.ink = ink;
            this.u = u;
            this.v = v;
        }
    }
}
