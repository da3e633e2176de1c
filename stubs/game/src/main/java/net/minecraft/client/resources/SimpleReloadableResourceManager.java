/*
 * Stand-in for the game: the resources of the selected packs, the pack applied last first; a
 * path may step up with "..", as a folder pack allows.
 */
package net.minecraft.client.resources;

import java.io.IOException;
import java.util.List;

import net.minecraft.util.ResourceLocation;

public class SimpleReloadableResourceManager implements IResourceManager {
    private final ResourcePackRepository repository;

    public SimpleReloadableResourceManager(ResourcePackRepository repository) {
        this.repository = repository;
    }

    @Override
    public byte[] getResourceBytes(ResourceLocation location) {
        String path = java.nio.file.Paths.get("assets", location.getResourceDomain(), location.getResourcePath())
                .normalize().toString().replace('\\', '/');
        List<ResourcePackRepository.Entry> packs = repository.getRepositoryEntries();
        for (int i = packs.size() - 1; i >= 0; i--) {
            try {
                byte[] bytes = packs.get(i).read(path);
                if (bytes != null) return bytes;
            } catch (IOException unreadable) {
                // the next pack down
            }
        }
        return null;
    }
}
