/*
 * Stand-in for the game: the resources of the selected packs, as the listeners that reload
 * with them receive it.
 */
package net.minecraft.client.resources;

public interface IResourceManager {
    /** The file's bytes from the top selected pack that has it (assets/<domain>/<path>), or null. */
    byte[] getResourceBytes(net.minecraft.util.ResourceLocation location);
}
