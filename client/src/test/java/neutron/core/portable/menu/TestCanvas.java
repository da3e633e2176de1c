/*
 * A drawing surface for menu tests that draws nothing: every transform, clip, shape, text and
 * image call returns at once, so layout code runs without a window. Only the three queries return
 * values: a fixed family name, a width of 6 per char and a line height of 12, so text measurements
 * in tests are plain arithmetic.
 */
package neutron.core.portable.menu;

import java.awt.image.BufferedImage;

import neutron.spi.Canvas;

/** A Canvas that draws nothing and measures every character 6 units wide and lines 12 high. */
final class TestCanvas implements Canvas {
    @Override public void pushTransform(float originX, float originY, float sx, float sy, float angleDegrees) {}
    @Override public void popTransform() {}
    @Override public void pushClip(float x, float y, float w, float h) {}
    @Override public void popClip() {}
    @Override public void rect(float x, float y, float w, float h, int argb) {}
    @Override public void rounded(float x, float y, float w, float h, float radius, int argb) {}
    @Override public void ring(float x, float y, float w, float h, float radius, float thickness, int argb) {}
    @Override public void shadow(float x, float y, float w, float h, float radius, float softness) {}
    @Override public void hueStrip(float x, float y, float w, float h, int alpha) {}
    @Override public String textFamily() { return "Neutron"; }
    /**
     * Counts UTF-16 chars, not clusters or code points, and ignores face and size: "abc" measures
     * 18 and one surrogate pair 12.
     */
    @Override public float textWidth(String face, float size, String text) { return 6f * text.length(); }
    /**
     * The same 12 for every face and size, so a layout of n lines is 12n tall.
     */
    @Override public float lineHeight(String face, float size) { return 12f; }
    @Override public void text(String face, float size, String text, float leftX, float topY, int argb, int endArgb) {}
    @Override public void centeredTextY(String face, float size, String text, float leftX, float centerY, int argb) {}
    @Override public void thumbnail(BufferedImage image, float x, float y, float w, float h) {}
    @Override public void image(String asset, float x, float y, float w, float h, int argb) {}
}
