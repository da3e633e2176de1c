/*
 * Stand-in for the game: a sprite of the texture atlas, known by its icon name (the stand-in's
 * textures are plain colours, so it has no pixels).
 */
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final String iconName;

    public TextureAtlasSprite(String iconName) {
        this.iconName = iconName;
    }

    public String getIconName() { return iconName; }
}
