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

    /** The file's bytes from the topmost pack that has it, or null when none has. */
    default byte[] getResourceBytes(ResourceLocation location) {
        try (java.io.InputStream in = getResource(location).getInputStream()) {
            return in.readAllBytes();
        } catch (IOException missing) {
            return null;
        }
    }
}
