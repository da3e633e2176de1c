/*
 * Stand-in for the game: the resources of one domain (such as minecraft), looked up in the
 * selected packs from the top one down.
 */
package net.minecraft.client.resources;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.ResourceLocation;

public class FallbackResourceManager implements IResourceManager {
    /** The packs, the one applied last (on top) last. */
    protected final List<ResourcePackRepository.Entry> resourcePacks = new ArrayList<>();

    public void addResourcePack(ResourcePackRepository.Entry pack) { resourcePacks.add(pack); }

    @Override
    public IResource getResource(ResourceLocation location) throws IOException {
        // A path may step up with "..", as a folder pack allows.
        String path = java.nio.file.Paths.get("assets", location.getResourceDomain(), location.getResourcePath())
                .normalize().toString().replace('\\', '/');
        for (int i = resourcePacks.size() - 1; i >= 0; i--) {
            byte[] bytes = resourcePacks.get(i).read(path);
            if (bytes != null) return () -> new ByteArrayInputStream(bytes);
        }
        throw new FileNotFoundException(location.toString());
    }
}
