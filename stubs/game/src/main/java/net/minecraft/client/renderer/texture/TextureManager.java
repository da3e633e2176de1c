/*
 * Stand-in for the game: the texture manager, reloaded with the resource packs. The stand-in
 * draws plain colours and loads no textures, so a reload has nothing to load again.
 */
package net.minecraft.client.renderer.texture;

import net.minecraft.client.resources.IResourceManager;

public class TextureManager {
    public void onResourceManagerReload(IResourceManager resourceManager) {
    }
}
