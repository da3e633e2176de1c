/*
 * Where UiResources puts the images it rasterises: the store turns an image into a texture object
 * of its own kind (a GL handle for the OpenGL UI) and frees it again on retire.
 */
package neutron.core.render;

import java.awt.image.BufferedImage;

/** Uploads and frees textures for run-time rasterised text and images. */
public interface TextureStore {
    Object upload(BufferedImage image);

    void retire(Object texture);

    /**
     * Texels of a full mipmap chain for a w by h image: every level halves each side down to 1,
     * so 4x2 counts 8 + 2 + 1 = 11.
     */
    static long mipPixels(int w, int h) {
        long total = 0;
        int width = Math.max(1, w), height = Math.max(1, h);
        while (true) {
            total += (long) width * height;
            if (width == 1 && height == 1) return total;
            width = Math.max(1, width / 2);
            height = Math.max(1, height / 2);
        }
    }
}
