/*
 * One GL texture that shows a BufferedImage: thumbnails (mipmapped, uploaded once per image) and
 * video frames (re-uploaded on every draw, since a decoder may repaint the same image). draw()
 * puts the image at the current origin scaled to w by h; close() frees the texture.
 */
package neutron.core.ui.render;

import java.awt.image.BufferedImage;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;

/** A texture for thumbnails or video frames. */
public final class VideoTexture {
    private final boolean mipmapped;
    private int texture;
    private int width, height;
    private BufferedImage uploaded;

    public VideoTexture() {
        this(false);
    }

    public VideoTexture(boolean mipmapped) {
        this.mipmapped = mipmapped;
    }

    /** Draws the image with its top-left at the current origin, w by h units. */
    public void draw(BufferedImage image, float w, float h) {
        if (image == null || !(w > 0f) || !(h > 0f)) return;
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_CURRENT_BIT
                | GL11.GL_TEXTURE_BIT);
        try {
            upload(image);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
            GL11.glDisable(GL11.GL_ALPHA_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glColor4f(1f, 1f, 1f, 1f);
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glTexCoord2f(0f, 0f);
            GL11.glVertex2f(0f, 0f);
            GL11.glTexCoord2f(0f, 1f);
            GL11.glVertex2f(0f, h);
            GL11.glTexCoord2f(1f, 1f);
            GL11.glVertex2f(w, h);
            GL11.glTexCoord2f(1f, 0f);
            GL11.glVertex2f(w, 0f);
            GL11.glEnd();
        } finally {
            GL11.glPopAttrib();
        }
    }

    private void upload(BufferedImage image) {
        // Thumbnails are immutable images: one upload each. Video frames are uploaded every time.
        if (mipmapped && image == uploaded && texture != 0) return;
        int w = image.getWidth(), h = image.getHeight();
        IntBuffer pixels = BufferUtils.createIntBuffer(w * h);
        pixels.put(image.getRGB(0, 0, w, h, null, 0, w)).flip();
        boolean fresh = texture == 0 || w != width || h != height;
        if (texture == 0) texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        OpenGlPixelUpload.unpack(4, true, () -> {
            if (fresh || mipmapped) {
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                        mipmapped ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP,
                        mipmapped ? GL11.GL_TRUE : GL11.GL_FALSE);
                // ARGB ints read as BGRA bytes with the reversed packed type.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL12.GL_BGRA,
                        GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
            } else {
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, w, h, GL12.GL_BGRA,
                        GL12.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
            }
        });
        width = w;
        height = h;
        uploaded = image;
    }

    /** Frees the texture; a later draw makes a new one. */
    public void close() {
        if (texture != 0) GL11.glDeleteTextures(texture);
        texture = 0;
        uploaded = null;
        width = height = 0;
    }
}
