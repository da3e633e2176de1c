/*
 * A square RGBA texture that is filled tile by tile: the minimap writes the colours of each
 * 16 by 16 chunk into the tile at its world position wrapped into the texture, so the texture
 * scrolls with the player without copying. update() binds the texture and sets the unpack state
 * around a batch of tile() calls.
 */
package neutron.core.ui.render;

import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** Wrapped tile texture of size by size texels made of tile by tile blocks. */
public final class OpenGlTileTexture {
    private final int size;
    private final int tileSize;
    private final IntBuffer pixels;
    private int texture;
    private boolean updating;

    public OpenGlTileTexture(int size, int tileSize) {
        if (size <= 0 || tileSize <= 0 || size % tileSize != 0)
            throw new IllegalArgumentException("Tile " + tileSize + " must divide size " + size);
        this.size = size;
        this.tileSize = tileSize;
        this.pixels = BufferUtils.createIntBuffer(tileSize * tileSize);
    }

    /** Runs the tile writes with this texture bound; the previous binding comes back after. */
    public void update(Runnable writes) {
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            bind();
            updating = true;
            OpenGlPixelUpload.unpack(4, true, writes);
        } finally {
            updating = false;
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        }
    }

    /**
     * Writes the tile of chunk (tileX, tileZ): tile by tile ARGB colours, row by row along z. The
     * chunk lands at its world position modulo the texture size, so negative chunks wrap.
     */
    public void tile(int tileX, int tileZ, int[] argb) {
        if (argb == null || argb.length < tileSize * tileSize) return;
        if (!updating) bind();
        int tiles = size / tileSize;
        int x = Math.floorMod(tileX, tiles) * tileSize;
        int z = Math.floorMod(tileZ, tiles) * tileSize;
        pixels.clear();
        pixels.put(argb, 0, tileSize * tileSize).flip();
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, x, z, tileSize, tileSize, GL12.GL_BGRA,
                GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
    }

    /** Binds the texture, creating it (transparent, repeating, nearest) on first use. */
    public void bind() {
        if (texture == 0) {
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
            IntBuffer clear = BufferUtils.createIntBuffer(size * size);
            OpenGlPixelUpload.unpack(4, true, () -> GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0,
                    GL11.GL_RGBA8, size, size, 0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, clear));
            return;
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public void close() {
        if (texture != 0) GL11.glDeleteTextures(texture);
        texture = 0;
    }
}
