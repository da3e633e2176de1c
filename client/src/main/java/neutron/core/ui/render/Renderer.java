/*
 * Owns the OpenGL UI backend, the fixed font tiers and a bounded thumbnail texture cache, and
 * turns shapes and text into backend fill, ellipse and glyph calls. init() must run before any
 * tier is used; it builds the backend and tiers, and on failure dispose() releases whatever was
 * already created. Shapes funnel through fill(), which builds a UiFill and drops it when it is not
 * drawable. A text family change reselects every text tier through the lazily loaded menu font
 * resources, while styled faces keep their own cached tiers that are reselected on each lookup.
 * dispose() returns the object to its uninitialised state so init() can run again.
 */
package neutron.core.ui.render;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.portable.menu.PanelCanvas;
import neutron.core.render.TextureStore;
import neutron.core.render.UiFill;
import neutron.core.render.UiResources;
import neutron.core.ui.theme.Theme;
import neutron.spi.GameText;

import org.lwjgl.opengl.GL11;

/**
 * Drawing primitives for the legacy OpenGL UI: fills, thumbnails and the
 * bundled Figtree/JetBrains Mono/icon font tiers.
 */
public final class Renderer implements PanelCanvas {
    /**
     * Holds the GL state for frames, clips, fills and shadows; it is created with the renderer but
     * initialised and torn down by init() and dispose().
     */
    private final OpenGlUiBackend backend = new OpenGlUiBackend();

    public final Theme theme;

    /** Bundled Figtree and JetBrains Mono tiers plus the Font Awesome icon repertoire. */
    public FontRenderer body;
    /**
     * All tiers are null before init() and after dispose(); MenuCanvas.font() reads them directly,
     * so text drawing must stay inside that window.
     */
    public FontRenderer caption;
    public FontRenderer label;
    public FontRenderer semibold;
    public FontRenderer title;
    public FontRenderer brand;
    public FontRenderer value;
    public FontRenderer key;
    public FontRenderer tileName;
    public FontRenderer icons;
    public FontRenderer compactIcons;

    /**
     * Per-face tiers for styled faces, created on first lookup and disposed with the renderer.
     */
    private final Map<String, FontRenderer> styledFonts = new HashMap<>();

    /**
     * Builds a tier with the same 14 and 21 arguments as body the first time a face is requested,
     * then calls selectFont on every lookup, so a family change since the last call is picked up
     * here. A face that is not styled throws before anything is cached.
     */
    public FontRenderer styledFont(String face) {
        if (!UiResources.isStyledFace(face)) {
            throw new IllegalArgumentException("Unknown font " + face);
        }
        FontRenderer font = styledFonts.computeIfAbsent(face, role ->
                new FontRenderer(role, menuFonts().bundledFont(role), 14, 21));
        font.selectFont(menuFonts(), face, gameText);
        return font;
    }

    /** Thumbnail textures in access order, capped by entry count and pixel budget. */
    private final LinkedHashMap<BufferedImage, VideoTexture> thumbnails =
            new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Running sum of mipPixels over every cached image; insert and eviction must use the same
     * formula or the budget check drifts.
     */
    private long thumbnailPixels;
    private boolean initialised;

    public void thumbnail(BufferedImage image, float x, float y, float w, float h) {
        VideoTexture mip = thumbnails.get(image);
        if (mip == null) {
            long area = TextureStore.mipPixels(image.getWidth(), image.getHeight());
            Iterator<Map.Entry<BufferedImage, VideoTexture>> oldest =
                    thumbnails.entrySet().iterator();
            // Evicts least recently used entries until there are fewer than 256 and the new area
            // fits the 2L << 20 = 2,097,152 pixel budget. An image larger than the whole budget
            // empties the cache and is still inserted, leaving the total over budget until later
            // evictions.
            while (oldest.hasNext()
                    && (thumbnails.size() >= 256 || thumbnailPixels + area > 2L << 20)) {
                Map.Entry<BufferedImage, VideoTexture> entry = oldest.next();
                BufferedImage retired = entry.getKey();
                // The texture is closed before its entry is removed, and its pixels are subtracted
                // using the retired image's own dimensions.
                entry.getValue().close();
                thumbnailPixels -=
                        TextureStore.mipPixels(retired.getWidth(), retired.getHeight());
                oldest.remove();
            }
            mip = new VideoTexture(true);
            thumbnails.put(image, mip);
            thumbnailPixels += area;
        }
        // Translating the matrix lets the texture draw at its own origin; the finally block
        // restores the matrix even if draw throws.
        GL11.glPushMatrix();
        try {
            GL11.glTranslatef(x, y, 0f);
            mip.draw(image, w, h);
        } finally {
            GL11.glPopMatrix();
        }
    }

    private String family = "Neutron";
    private UiResources systemFonts;
    /**
     * Null when the one-argument constructor is used; it is passed unchanged to every selectFont
     * call.
     */
    private final GameText gameText;

    public Renderer(Theme theme) {
        this(theme, null);
    }

    public Renderer(Theme theme, GameText gameText) {
        this.theme = theme;
        this.gameText = gameText;
    }

    public void init() {
        // Returns early once a previous call succeeded. If initResources throws, the finally block
        // disposes the partly built backend and tiers, the exception still propagates, and
        // initialised stays false so a later call tries again.
        if (initialised) return;
        try {
            initResources();
            initialised = true;
        } finally {
            if (!initialised) dispose();
        }
    }

    private void initResources() {
        backend.init();
        body = new FontRenderer("Figtree-Medium", 14, 21);
        caption = new FontRenderer("Figtree-Regular", 13, 20);
        label = new FontRenderer("Figtree-Medium", 13, 20);
        semibold = new FontRenderer("Figtree-SemiBold", 13, 19);
        title = new FontRenderer("Figtree-ExtraBold", 20, 30);
        brand = new FontRenderer("Figtree-ExtraBold", 14, 21);
        value = new FontRenderer("JetBrainsMono-Regular", 12, 18);
        tileName = new FontRenderer("Figtree-SemiBold", 16, 22);
        // Both icon tiers receive the full ModuleIcons character set; their sizes 42 and 28 match
        // the cases tested in MenuCanvas.font() and scale().
        icons = new FontRenderer("fa-solid-900", 42, 50, ModuleIcons.repertoire());
        compactIcons = new FontRenderer("fa-solid-900", 28, 34, ModuleIcons.repertoire());
        key = new FontRenderer("JetBrainsMono-Regular", 11, 16);
    }

    public String textFamily() { return family; }

    /** Switches the text family and reselects the font of every text tier. */
    public void textFamily(String name) {
        // Does nothing when the family is unchanged. The tiers must already exist, so init() has
        // to have run. menuFonts() is called first, which makes systemFonts non-null for the
        // selectFont calls below. The icon tiers are not reselected, and styled tiers pick up the
        // new family on their next styledFont lookup.
        if (family.equals(name)) return;
        family = name;
        menuFonts().textFamily(name);
        body.selectFont(systemFonts, "medium", gameText);
        caption.selectFont(systemFonts, "regular", gameText);
        label.selectFont(systemFonts, "medium", gameText);
        semibold.selectFont(systemFonts, "bold", gameText);
        title.selectFont(systemFonts, "bold", gameText);
        brand.selectFont(systemFonts, "bold", gameText);
        value.selectFont(systemFonts, "hud-mono", gameText);
        key.selectFont(systemFonts, "key", gameText);
        tileName.selectFont(systemFonts, "tile-name", gameText);
    }

    public boolean isInitialised() { return initialised; }

    public void dispose() {
        // Tolerates a partly initialised renderer: null tiers are skipped, and systemFonts is
        // cleared only if it was loaded. The family goes back to "Neutron", the same value a new
        // renderer starts with.
        for (VideoTexture texture : thumbnails.values()) texture.close();
        thumbnails.clear();
        thumbnailPixels = 0;
        for (FontRenderer styled : styledFonts.values()) {
            styled.dispose();
        }
        styledFonts.clear();
        FontRenderer[] fonts = {
                body, caption, label, semibold, title, brand,
                value, key, icons, compactIcons, tileName
        };
        for (FontRenderer font : fonts) {
            if (font != null) font.dispose();
        }
        body = caption = label = semibold = title = brand = null;
        value = key = icons = compactIcons = tileName = null;
        if (systemFonts != null) {
            systemFonts.clear();
            systemFonts = null;
        }
        family = "Neutron";
        backend.dispose();
        initialised = false;
    }

    UiResources menuFonts() {
        // Loads the legacy resources on first use and keeps them until dispose(); styledFont and
        // textFamily both reach them through here, so neither needs init() to have loaded them.
        if (systemFonts == null) systemFonts = FontRenderer.legacyResources();
        return systemFonts;
    }

    // Frame lifecycle and clip state.

    public void begin(int guiWidth, int guiHeight) {
        backend.begin(guiWidth, guiHeight);
    }

    public void end() {
        backend.end();
    }

    public void pushScissor(float x, float y, float w, float h) { backend.pushScissor(x, y, w, h); }

    public void popScissor() { backend.popScissor(); }

    // Primitives.

    public void rect(float x, float y, float w, float h, int argb) {
        backend.rect(x, y, w, h, argb);
    }

    public void rounded(float x, float y, float w, float h, float radius, int argb) {
        fill(x, y, w, h, radius, argb, false, false, 0f);
    }

    public void hueStrip(float x, float y, float w, float h, int alpha) {
        // Puts alpha in the top byte next to the RGB of the accent at 0: alpha 0x80 with accent
        // 0xFF3366CC gives 0x803366CC. The UiFill is built with radius 999 and the hue flag set.
        fill(x, y, w, h, 999f, (alpha << 24) | (Theme.accentAt(0f) & 0x00ffffff), true, false, 0f);
    }

    public void ring(float x, float y, float w, float h, float radius, float thick, int argb) {
        fill(x, y, w, h, radius, argb, false, true, thick);
    }

    public void atom(float x, float y, int size, int argb) {
        // Coordinates round to whole pixels and every size scales with unit = size / 24; for size
        // 48 the unit is 2, so the ellipse arguments become 20, 8.4 and a stroke of 4.4, and the
        // nucleus is an 8 by 8 fill centred on (cx, cy). Orbits are drawn at 0, 60 and 120
        // degrees.
        float cx = Math.round(x) + size / 2f;
        float cy = Math.round(y) + size / 2f;
        float unit = size / 24f;
        // Three orbits, 60 degrees apart, around a round nucleus.
        for (int angle = 0; angle < 180; angle += 60) {
            backend.ellipse(cx, cy, 10f * unit, 4.2f * unit, angle, 2.2f * unit, argb);
        }
        rounded(cx - 2f * unit, cy - 2f * unit, 4f * unit, 4f * unit, 999f, argb);
    }

    public void magnifier(float x, float y, int argb) {
        // A circle stroke and an oblique handle expressed in the backend grammar.
        backend.ellipse(x + 6.5f, y + 6.5f, 4f, 4f, 0, 1.5f, argb);
        // The handle is drawn in a frame moved to (x + 10, y + 10) and turned 45 degrees, and the
        // finally block restores the previous frame.
        backend.pushTransform();
        try {
            backend.translate(x + 10f, y + 10f);
            backend.rotate(45f);
            rounded(-1f, -1f, 5f, 2f, 1f, argb);
        } finally {
            backend.popTransform();
        }
    }

    public void chevron(float cx, float cy, int argb) {
        // Two 1.5-wide bars meeting at the centre form an L, and the 45-degree turn points that
        // corner along an axis.
        backend.pushTransform();
        try {
            backend.translate(cx, cy);
            backend.rotate(45f);
            rounded(-5f, 0f, 6f, 1.5f, 0.75f, argb);
            rounded(0f, -5f, 1.5f, 6f, 0.75f, argb);
        } finally {
            backend.popTransform();
        }
    }

    public void gear(float cx, float cy, int argb) {
        // Ring plus eight radial bars: reads as a cog at 12×12.
        ring(cx - 6f, cy - 6f, 12f, 12f, 999f, 2f, argb);
        backend.pushTransform();
        try {
            backend.translate(cx, cy);
            // Each bar spans -8 to -5 above the centre, and the frame turns 45 degrees after each
            // one, so eight bars land 45 degrees apart; popTransform then discards the accumulated
            // rotation.
            for (int i = 0; i < 8; i++) {
                rounded(-1f, -8f, 2f, 3f, 1f, argb);
                backend.rotate(45f);
            }
        } finally {
            backend.popTransform();
        }
    }

    public void shadow(float x, float y, float w, float h, float radius, float alpha) {
        backend.shadow(x, y, w, h, radius, alpha);
    }

    // Internals.

    private void fill(float x, float y, float w, float h, float radius, int argb,
                      boolean hue, boolean ring, float thick) {
        UiFill command = new UiFill(x, y, w, h, radius, argb, hue, ring, thick);
        // Commands that UiFill reports as not drawable never reach the backend.
        if (command.drawable()) backend.fill(command);
    }

    // Text.

    public void text(FontRenderer font, String s, float x, float y, int argb) {
        // Passes 0 as the end colour, the same value MenuCanvas sends when start and end colours
        // are equal.
        font.draw(s, x, y, argb, 0);
    }

    public void textCentered(FontRenderer font, String s, float x, float y, float w, float h, int argb) {
        // Centres by adding half the spare space on each axis: a 40-wide string in a 100-wide box
        // starts 30 units right of x.
        text(font, s, x + (w - font.width(s)) / 2f, y + (h - font.drawHeight) / 2f, argb);
    }

    public void menuText(FontRenderer font, String s, float x, float textTop, int argb) {
        // Turns a top edge into the vertical centre that drawCenteredY expects by adding half of
        // drawHeight.
        font.drawCenteredY(s, x, textTop + font.drawHeight / 2f, argb);
    }

    public void menuTextCentered(FontRenderer font, String s, float x, float y, float w, float h, int argb) {
        font.drawCenteredY(s, x + (w - font.width(s)) / 2f, y + h / 2f, argb);
    }

    /** Draws text shaded from the first colour to the second. */
    public void textGradient(FontRenderer font, String s, float x, float y, int a, int b) {
        font.draw(s, x, y, a, b);
    }
}
