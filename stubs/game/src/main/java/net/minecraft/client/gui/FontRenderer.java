/*
 * Stand-in for the game: the game font of Minecraft 1.8.9. The glyphs are rasterised once with
 * java.awt from a TrueType font (DejaVu Sans from Debian's fonts-dejavu-core by default, see the
 * README) into one GL texture, at twice the GUI size, so a line is FONT_HEIGHT GUI pixels high.
 * Section-sign codes pick the 16 text colours (0-9, a-f) and r resets; other codes are skipped.
 */
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class FontRenderer {
    /** Pixels in the atlas per GUI pixel. */
    private static final int SCALE = 2;
    private static final int ATLAS = 1024;
    /** The 16 text colours of the game, in code order 0-9, a-f. */
    private static final int[] COLORS = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00,
            0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    public int FONT_HEIGHT = 9;
    private final File fontFile;
    /** Glyph boxes in atlas pixels: x, y, width, advance. */
    private final Map<Character, int[]> glyphs = new HashMap<>();
    private int cellHeight;
    private int texture;

    public FontRenderer(File fontFile) {
        this.fontFile = fontFile;
    }

    /** Builds the glyph texture; needs the GL context, so the game calls it once the window is up. */
    public void onResourceManagerReload() {
        Font font;
        try {
            font = Font.createFont(Font.TRUETYPE_FONT, fontFile).deriveFont(7.5F * SCALE);
        } catch (Exception missing) {
            System.out.println("Font " + fontFile + " unavailable (" + missing + "), using the default font");
            font = new Font(Font.SANS_SERIF, Font.PLAIN, Math.round(7.5F * SCALE));
        }
        BufferedImage atlas = new BufferedImage(ATLAS, ATLAS, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setColor(Color.WHITE);
        FontMetrics metrics = g.getFontMetrics();
        cellHeight = FONT_HEIGHT * SCALE;
        int baseline = metrics.getAscent() - Math.max(0, metrics.getAscent() + metrics.getDescent() - cellHeight) / 2;
        int x = 0, y = 0;
        for (int c = 32; c < 0x2700 && y + cellHeight <= ATLAS; c++) {
            if (Character.isISOControl(c) || (c > 0x24F && c < 0x2000) || !font.canDisplay(c)) continue;
            int advance = metrics.charWidth(c);
            if (advance <= 0) continue;
            int width = advance + 2;
            if (x + width > ATLAS) {
                x = 0;
                y += cellHeight;
                if (y + cellHeight > ATLAS) break;
            }
            g.drawString(String.valueOf((char) c), x + 1, y + baseline);
            glyphs.put((char) c, new int[]{x, y, width, advance});
            x += width;
        }
        g.dispose();
        ByteBuffer pixels = BufferUtils.createByteBuffer(ATLAS * ATLAS * 4);
        for (int py = 0; py < ATLAS; py++) {
            for (int px = 0; px < ATLAS; px++) {
                int argb = atlas.getRGB(px, py);
                pixels.put((byte) 255).put((byte) 255).put((byte) 255).put((byte) (argb >>> 24));
            }
        }
        pixels.flip();
        texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, ATLAS, ATLAS, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, pixels);
    }

    public int drawStringWithShadow(String text, float x, float y, int color) {
        return drawString(text, x, y, color, true);
    }

    public int drawString(String text, int x, int y, int color) {
        return drawString(text, (float) x, (float) y, color, false);
    }

    /** Draws the text (and a darker copy one pixel down-right first when dropShadow); returns the end x. */
    public int drawString(String text, float x, float y, int color, boolean dropShadow) {
        if (text == null) return 0;
        int end;
        if (dropShadow) {
            end = renderString(text, x + 1, y + 1, color, true);
            end = Math.max(end, renderString(text, x, y, color, false));
        } else {
            end = renderString(text, x, y, color, false);
        }
        return end;
    }

    private int renderString(String text, float x, float y, int color, boolean dropShadow) {
        // A colour without alpha bits is drawn opaque, as in the game.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (dropShadow) color = (color & 0xFCFCFC) >> 2 | color & 0xFF000000;
        int alpha = color >>> 24;
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        Gui.color(color);
        float cursor = x;
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                int code = "0123456789abcdefklmnor".indexOf(Character.toLowerCase(text.charAt(++i)));
                if (code >= 0 && code < 16) {
                    int rgb = COLORS[code];
                    if (dropShadow) rgb = (rgb & 0xFCFCFC) >> 2;
                    Gui.color(alpha << 24 | rgb);
                } else if (code == 21) {
                    Gui.color(color);
                }
                continue;
            }
            int[] glyph = glyphs.get(c);
            if (glyph == null) glyph = glyphs.get('?');
            if (glyph == null) continue;
            float u0 = glyph[0] / (float) ATLAS, v0 = glyph[1] / (float) ATLAS;
            float u1 = (glyph[0] + glyph[2]) / (float) ATLAS, v1 = (glyph[1] + cellHeight) / (float) ATLAS;
            float left = cursor - 1F / SCALE, right = left + glyph[2] / (float) SCALE;
            float bottom = y + cellHeight / (float) SCALE;
            GL11.glTexCoord2f(u0, v0);
            GL11.glVertex2f(left, y);
            GL11.glTexCoord2f(u0, v1);
            GL11.glVertex2f(left, bottom);
            GL11.glTexCoord2f(u1, v1);
            GL11.glVertex2f(right, bottom);
            GL11.glTexCoord2f(u1, v0);
            GL11.glVertex2f(right, y);
            cursor += glyph[3] / (float) SCALE;
        }
        GL11.glEnd();
        if (!blend) GL11.glDisable(GL11.GL_BLEND);
        GL11.glColor4f(1, 1, 1, 1);
        return (int) Math.ceil(cursor);
    }

    /** The width of the text in GUI pixels, formatting codes left out. */
    public int getStringWidth(String text) {
        if (text == null) return 0;
        float width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            int[] glyph = glyphs.containsKey(c) ? glyphs.get(c) : glyphs.get('?');
            if (glyph != null) width += glyph[3] / (float) SCALE;
        }
        return (int) Math.ceil(width);
    }

    public int getCharWidth(char c) {
        int[] glyph = glyphs.get(c);
        return glyph == null ? 0 : (int) Math.ceil(glyph[3] / (float) SCALE);
    }
}
