/*
 * The drawing surface the menu pages, Senden and the HUD previews paint on. Shapes take their
 * size in the current transform's units; text is named by a face ("medium", "bold", "mono", ...)
 * and a size, and each implementation maps that pair onto its fonts. MenuCanvas implements it
 * over the OpenGL Renderer.
 */
package neutron.spi;

import java.awt.image.BufferedImage;

/** Shapes, clips, transforms, text and images in one surface. */
public interface Canvas {
    /**
     * Moves the origin to (originX, originY), turns by angleDegrees and scales by (sx, sy); each
     * call is undone by one popTransform.
     */
    void pushTransform(float originX, float originY, float sx, float sy, float angleDegrees);

    void popTransform();

    /** Clips later drawing to the rectangle, intersected with any clip already pushed. */
    void pushClip(float x, float y, float w, float h);

    void popClip();

    void rect(float x, float y, float w, float h, int argb);

    void rounded(float x, float y, float w, float h, float radius, int argb);

    /** The outline of a rounded rectangle, thickness units wide, drawn inside its bounds. */
    void ring(float x, float y, float w, float h, float radius, float thickness, int argb);

    /** A soft drop shadow around the rectangle; softness is its opacity from 0 to 1. */
    void shadow(float x, float y, float w, float h, float radius, float softness);

    /** A pill that runs through the hue circle from left to right, at the given alpha 0-255. */
    void hueStrip(float x, float y, float w, float h, int alpha);

    /** The selected text family ("Neutron" for the bundled fonts). */
    String textFamily();

    float textWidth(String face, float size, String text);

    float lineHeight(String face, float size);

    /**
     * Draws text with its line box's top-left at (leftX, topY), shaded from argb to endArgb along
     * the line (equal colours draw one colour).
     */
    void text(String face, float size, String text, float leftX, float topY, int argb, int endArgb);

    /** Draws text optically centred on centerY. */
    void centeredTextY(String face, float size, String text, float leftX, float centerY, int argb);

    /** Draws an image scaled into the rectangle. */
    void thumbnail(BufferedImage image, float x, float y, float w, float h);

    /** Draws a named bundled asset tinted with argb. */
    void image(String asset, float x, float y, float w, float h, int argb);
}
