/*
 * Stand-in for the game: the game's resource manager, one FallbackResourceManager per domain,
 * built anew from the selected packs on every reload.
 */
package net.minecraft.client.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

public class SimpleReloadableResourceManager implements IResourceManager {
    private final Map<String, FallbackResourceManager> domainResourceManagers = new HashMap<>();

    @Override
    public IResource getResource(ResourceLocation location) throws IOException {
        IResourceManager domain = domainResourceManagers.get(location.getResourceDomain());
        if (domain == null) throw new FileNotFoundException(location.toString());
        return domain.getResource(location);
    }

    /** Drops the old domains and builds the minecraft domain from the packs, bottom first. */
    public void reloadResources(List<ResourcePackRepository.Entry> packs) {
        domainResourceManagers.clear();
        FallbackResourceManager minecraft = new FallbackResourceManager();
        for (ResourcePackRepository.Entry pack : packs) minecraft.addResourcePack(pack);
        domainResourceManagers.put("minecraft", minecraft);
    }
}
