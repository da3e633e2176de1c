/*
 * Stand-in for the game: a texture of the game's art. The stand-in has none, so each is a plain
 * placeholder image (see standin.Placeholders).
 */
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public class SimpleTexture extends AbstractTexture {
    private final BufferedImage image;

    public SimpleTexture(BufferedImage image) {
        this.image = image;
    }

    @Override
    public void loadTexture() {
        upload(image);
    }
}
