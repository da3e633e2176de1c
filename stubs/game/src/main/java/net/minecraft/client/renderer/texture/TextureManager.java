/*
 * Stand-in for the game: the texture manager, reloaded with the resource packs. The stand-in
 * draws plain colours and loads no textures, so a reload has nothing to load again.
 */
package net.minecraft.client.renderer.texture;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

public class TextureManager {
    public void onResourceManagerReload(IResourceManager resourceManager) {
    }

    /** Binds the texture of that name; with no textures loaded that is GL's default (blank) one. */
    public void bindTexture(ResourceLocation resource) {
        GlStateManager.bindTexture(0);
    }
}
