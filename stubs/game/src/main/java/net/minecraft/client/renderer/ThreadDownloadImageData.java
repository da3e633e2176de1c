/*
 * Stand-in for the game: a texture downloaded from the skin server (a player's skin). No traffic
 * leaves the stand-in: the "download" is the placeholder skin the skin server would serve, in a
 * colour of the player's name, ready at once; it is uploaded to GL the first time it is bound.
 */
package net.minecraft.client.renderer;

import java.awt.image.BufferedImage;

import net.minecraft.client.renderer.texture.AbstractTexture;

public class ThreadDownloadImageData extends AbstractTexture {
    private BufferedImage bufferedImage;
    private boolean textureUploaded;

    public ThreadDownloadImageData(BufferedImage downloaded) {
        this.bufferedImage = downloaded;
    }

    @Override
    public void loadTexture() {
    }

    @Override
    public int getGlTextureId() {
        int id = super.getGlTextureId();
        if (!textureUploaded && bufferedImage != null) {
            textureUploaded = true;
            upload(bufferedImage);
        }
        return id;
    }
}
