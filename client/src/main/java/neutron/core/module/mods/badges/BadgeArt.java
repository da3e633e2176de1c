/*
 * The badge icons: an 8x8 shield per badge id, white rim around a fill in the badge's colour
 * ("neutron" blue, "staff" red, "partner" gold, any other id a colour taken from its hash), made
 * in code and uploaded once as a GL texture. draw paints it as a textured square; release deletes
 * the textures (GL thread only), for instance when the game reloads its resources.
 */
package neutron.core.module.mods.badges;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Badge icon textures. */
public final class BadgeArt {
    static final int SIZE = 8;
    /** The shield's outline, row by row: '#' rim, 'o' fill, '.' clear. */
    private static final String[] SHIELD = {
        "########",
        "#oooooo#",
        "#oooooo#",
        "#oooooo#",
        "#oooooo#",
        ".#oooo#.",
        "..#oo#..",
        "...##...",
    };
    private static final Map<String, Integer> TEXTURES = new HashMap<>();

    private BadgeArt() {}

    /** The fill colour (0xRRGGBB) of a badge. */
    static int color(String badge) {
        switch (badge) {
            case "neutron": return 0x3D8BFF;
            case "staff": return 0xE5484D;
            case "partner": return 0xF5B83D;
            default:
                int hash = badge.hashCode() * 0x9E3779B1;
                return 0x404040 | hash & 0xBFBFBF;
        }
    }

    /** Draws the badge's icon as a size x size square at (x, y) in the current GL space. */
    static void draw(String badge, int x, int y, int size) {
        Integer texture = TEXTURES.get(badge);
        if (texture == null) {
            texture = upload(badge);
            TEXTURES.put(badge, texture);
        }
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_TEXTURE_BIT);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glColor4f(1f, 1f, 1f, 1f);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glTexCoord2f(0f, 0f); GL11.glVertex2f(x, y);
        GL11.glTexCoord2f(0f, 1f); GL11.glVertex2f(x, y + size);
        GL11.glTexCoord2f(1f, 1f); GL11.glVertex2f(x + size, y + size);
        GL11.glTexCoord2f(1f, 0f); GL11.glVertex2f(x + size, y);
        GL11.glEnd();
        GL11.glPopAttrib();
    }

    private static int upload(String badge) {
        int rgb = color(badge);
        ByteBuffer pixels = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
        for (String row : SHIELD) {
            for (int i = 0; i < SIZE; i++) {
                char c = row.charAt(i);
                int color = c == '#' ? 0xFFFFFF : rgb;
                pixels.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color)
                    .put((byte) (c == '.' ? 0 : 0xFF));
            }
        }
        pixels.flip();
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, SIZE, SIZE, 0, GL11.GL_RGBA,
            GL11.GL_UNSIGNED_BYTE, pixels);
        return texture;
    }

    /** Deletes the uploaded icons; the next draw uploads again. */
    public static void release() {
        for (int texture : TEXTURES.values()) GL11.glDeleteTextures(texture);
        TEXTURES.clear();
    }
}
