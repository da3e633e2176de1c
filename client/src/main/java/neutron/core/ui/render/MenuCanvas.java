/*
 * Implements the Canvas drawing interface on top of Renderer. Shape and clip calls pass straight
 * through, and transforms go to the fixed-function OpenGL matrix stack. Text calls map a face name
 * and size onto one of Renderer's pre-sized font tiers. When the requested size differs from a
 * tier's own size, scale() gives a factor and the text is drawn at the origin inside a pushed
 * transform. Wordmark faces and the two supported image assets skip the tiers and go through the
 * menu font resources.
 */
package neutron.core.ui.render;

import java.awt.image.BufferedImage;

import neutron.core.render.UiResources;
import neutron.spi.Canvas;

import org.lwjgl.opengl.GL11;

/**
 * Canvas backed by the OpenGL UI renderer and its bundled fonts.
 */
public final class MenuCanvas implements Canvas {
    /**
     * Target of every shape, clip and font call; its tier fields are null until Renderer.init()
     * has run, so text methods here need an initialised renderer.
     */
    private final Renderer renderer;
    /**
     * Framebuffer scale factors, passed only to the wordmark and theme atom draws; the
     * one-argument constructor sets both to 1.
     */
    private final float framebufferScaleX;
    private final float framebufferScaleY;

    public MenuCanvas(Renderer renderer) { this(renderer, 1f, 1f); }

    public MenuCanvas(Renderer renderer, float framebufferScaleX, float framebufferScaleY) {
        this.renderer = renderer;
        this.framebufferScaleX = framebufferScaleX;
        this.framebufferScaleY = framebufferScaleY;
    }

    /**
     * Translates first, then rotates about the z axis, then scales, so rotation pivots on
     * (originX, originY) and scaling applies in the rotated local frame; each call must be matched
     * by popTransform to keep the GL matrix stack balanced.
     */
    @Override public void pushTransform(float originX, float originY, float sx, float sy, float angleDegrees) {
        GL11.glPushMatrix();
        GL11.glTranslatef(originX, originY, 0f);
        GL11.glRotatef(angleDegrees, 0f, 0f, 1f);
        GL11.glScalef(sx, sy, 1f);
    }

    @Override public void popTransform() { GL11.glPopMatrix(); }

    @Override public void pushClip(float x, float y, float w, float h) { renderer.pushScissor(x, y, w, h); }

    @Override public void popClip() { renderer.popScissor(); }

    @Override public void rect(float x, float y, float w, float h, int argb) { renderer.rect(x, y, w, h, argb); }

    @Override public void rounded(float x, float y, float w, float h, float radius, int argb) {
        renderer.rounded(x, y, w, h, radius, argb);
    }

    @Override public void ring(float x, float y, float w, float h, float radius, float thickness, int argb) {
        renderer.ring(x, y, w, h, radius, thickness, argb);
    }

    @Override public void shadow(float x, float y, float w, float h, float radius, float softness) {
        renderer.shadow(x, y, w, h, radius, softness);
    }

    @Override public void hueStrip(float x, float y, float w, float h, int alpha) {
        renderer.hueStrip(x, y, w, h, alpha);
    }

    /**
     * Size only distinguishes tiers for bold (20 gives title, 13 gives semibold, any other gives
     * brand), medium (13 gives label, otherwise body) and icons (28 gives compactIcons). Unlisted
     * faces go to styledFont, which throws for faces UiResources does not treat as styled.
     */
    private FontRenderer font(String face, float size) {
        return switch (face) {
            case "bold" -> size == 20f ? renderer.title : size == 13f ? renderer.semibold : renderer.brand;
            case "medium" -> size == 13f ? renderer.label : renderer.body;
            case "regular" -> renderer.caption;
            case "mono", "hud-mono" -> renderer.value;
            case "key" -> renderer.key;
            case "tile-name" -> renderer.tileName;
            case "icons" -> size == 28f ? renderer.compactIcons : renderer.icons;
            default -> renderer.styledFont(face);
        };
    }

    /**
     * Factor from a tier's own size to the requested size, matching the tiers picked in font():
     * medium at 16 uses the 14 px body tier, so 16/14 ≈ 1.14; mono at 18 gives 18/12 = 1.5; icons
     * at 21 gives 21/42 = 0.5. Exact-match sizes and every other face, hud-mono included, return
     * 1.
     */
    private static float scale(String face, float size) {
        if (UiResources.isStyledFace(face) || ("medium".equals(face) && size != 13f)) return size / 14f;
        if ("tile-name".equals(face)) return size / 16f;
        if ("mono".equals(face)) return size / 12f;
        if ("icons".equals(face) && size != 28f) return size / 42f;
        return 1f;
    }

    @Override public String textFamily() { return renderer.textFamily(); }

    /**
     * Non-wordmark text is measured in tier units and multiplied by the same factor text() draws
     * with; mono uses bundledWidth so its width matches drawBundled.
     */
    @Override public float textWidth(String face, float size, String text) {
        if (UiResources.isWordmark(face)) return renderer.menuFonts().wordmarkWidth(face, size, text);
        FontRenderer font = font(face, size);
        float factor = scale(face, size);
        return ("mono".equals(face) ? font.bundledWidth(text) : font.width(text)) * factor;
    }

    @Override public float lineHeight(String face, float size) {
        FontRenderer font = font(face, size);
        return font.drawHeight * scale(face, size);
    }

    @Override public void text(String face, float size, String text, float leftX, float topY, int argb, int endArgb) {
        FontRenderer font = font(face, size);
        float factor = scale(face, size);
        // Equal start and end colours collapse to an end colour of 0, the same value Renderer.text
        // passes for single-colour text.
        int end = argb == endArgb ? 0 : endArgb;
        if ("mono".equals(face) && factor == 1f) {
            font.drawBundled(text, leftX, topY, argb, end);
        } else if (factor == 1f) {
            renderer.textGradient(font, text, leftX, topY, argb, end);
        } else {
            // Moves the origin to the text position and scales there, so glyphs drawn at (0, 0)
            // grow from their top-left corner instead of the position itself being scaled; the
            // finally block pops the matrix even if drawing throws.
            pushTransform(leftX, topY, factor, factor, 0f);
            try {
                if ("mono".equals(face)) font.drawBundled(text, 0f, 0f, argb, end);
                else renderer.textGradient(font, text, 0f, 0f, argb, end);
            } finally {
                popTransform();
            }
        }
    }

    @Override public void centeredTextY(String face, float size, String text, float leftX, float centerY, int argb) {
        // The menu font resources draw wordmarks and hand each glyph batch back through the
        // callback, which unboxes the texture argument to a GL texture id.
        if (UiResources.isWordmark(face)) {
            renderer.menuFonts().drawWordmark(
                    (texture, width, height, batch) ->
                            OpenGlUiBackend.glyphs(((Integer) texture), width, height, batch),
                    face, size, text, leftX, centerY, framebufferScaleY, argb);
            return;
        }
        FontRenderer font = font(face, size);
        float factor = scale(face, size);
        if ("mono".equals(face) && factor == 1f) {
            font.drawBundledCenteredY(text, leftX, centerY, argb);
            return;
        }
        if (factor == 1f) {
            font.drawCenteredY(text, leftX, centerY, argb);
            return;
        }
        // Same scaled path as text(), but anchored at centerY so the scaled text stays vertically
        // centred on that line.
        pushTransform(leftX, centerY, factor, factor, 0f);
        try {
            if ("mono".equals(face)) font.drawBundledCenteredY(text, 0f, 0f, argb);
            else font.drawCenteredY(text, 0f, 0f, argb);
        } finally {
            popTransform();
        }
    }

    @Override public void thumbnail(BufferedImage image, float x, float y, float w, float h) {
        renderer.thumbnail(image, x, y, w, h);
    }

    @Override public void image(String asset, float x, float y, float w, float h, int argb) {
        // Only two assets are accepted: the theme atom, drawn at width w with both framebuffer
        // scales, and the orbit image, drawn by Renderer.atom with w rounded to whole pixels; any
        // other name throws UnsupportedOperationException.
        if ("neutron/ui/neutronmc.svg".equals(asset)) {
            renderer.menuFonts().drawThemeAtom(
                    (textureId, width, height, batch) ->
                            OpenGlUiBackend.glyphs(((Integer) textureId), width, height, batch),
                    x, y, w, framebufferScaleX, framebufferScaleY, argb);
            return;
        }
        if (!"neutron/ui/atom-orbits.png".equals(asset))
            throw new UnsupportedOperationException("Legacy menu images use the wardrobe renderer");
        renderer.atom(x, y, Math.round(w), argb);
    }
}
