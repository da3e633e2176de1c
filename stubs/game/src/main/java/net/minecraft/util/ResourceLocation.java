/*
 * Stand-in for the game: a namespaced id such as minecraft:stone.
 */
package net.minecraft.util;

public class ResourceLocation {
    private final String resourceDomain;
    private final String resourcePath;

    public ResourceLocation(String id) {
        int colon = id.indexOf(':');
        // The domain is kept as written; the game lower-cases it and reads an empty one as
        // minecraft.
        this.resourceDomain = colon < 0 ? "minecraft" : id.substring(0, colon);
        this.resourcePath = colon < 0 ? id : id.substring(colon + 1);
    }

    public ResourceLocation(String domain, String path) {
        this.resourceDomain = domain;
        this.resourcePath = path;
    }

    public String getResourceDomain() { return resourceDomain; }

    public String getResourcePath() { return resourcePath; }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation && toString().equals(other.toString());
    }

    @Override
    public int hashCode() { return toString().hashCode(); }

    @Override
    public String toString() { return resourceDomain + ":" + resourcePath; }
}
