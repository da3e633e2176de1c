/*
 * Stand-in for the game: the resources of the selected packs, as the listeners that reload
 * with them receive it.
 */
package net.minecraft.client.resources;

import java.io.IOException;

import net.minecraft.util.ResourceLocation;

public interface IResourceManager {
    /** The file from the topmost pack that has it; FileNotFoundException when none has. */
    IResource getResource(ResourceLocation location) throws IOException;
}
