/*
 * Stand-in for the game: the resources of the selected packs, as the listeners that reload
 * with them receive it.
 */
package net.minecraft.client.resources;

public interface IResourceManager {
}
