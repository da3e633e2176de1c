/*
 * Pixel uploads with a known unpack layout. The game may leave GL_UNPACK_ALIGNMENT, row length
 * or skip values set; an upload runs with the alignment it asks for and the others at zero, and
 * the previous values come back afterwards.
 */
package neutron.core.ui.render;

import org.lwjgl.opengl.GL11;

/** Runs texture uploads under a chosen unpack alignment. */
final class OpenGlPixelUpload {
    private OpenGlPixelUpload() {}

    /**
     * Runs upload with GL_UNPACK_ALIGNMENT set to alignment; when reset is true, row length and
     * skip rows/pixels are zeroed too. Everything is restored even if the upload throws.
     */
    static void unpack(int alignment, boolean reset, Runnable upload) {
        GL11.glPushClientAttrib(GL11.GL_CLIENT_PIXEL_STORE_BIT);
        try {
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
            if (reset) {
                GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_SWAP_BYTES, GL11.GL_FALSE);
                GL11.glPixelStorei(GL11.GL_UNPACK_LSB_FIRST, GL11.GL_FALSE);
            }
            upload.run();
        } finally {
            GL11.glPopClientAttrib();
        }
    }
}
