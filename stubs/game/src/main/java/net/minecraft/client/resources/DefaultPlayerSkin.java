/*
 * Stand-in for the game: the skins a player wears who has none of their own: Steve (wide arms) or
 * Alex (slim arms), chosen by the player's UUID. Their textures are placeholder skins.
 */
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.util.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation TEXTURE_STEVE = new ResourceLocation("textures/entity/steve.png");
    private static final ResourceLocation TEXTURE_ALEX = new ResourceLocation("textures/entity/alex.png");

    public static ResourceLocation getDefaultSkinLegacy() { return TEXTURE_STEVE; }

    public static ResourceLocation getDefaultSkin(UUID id) { return isSlimSkin(id) ? TEXTURE_ALEX : TEXTURE_STEVE; }

    /** "slim" for Alex, "default" for Steve. */
    public static String getSkinType(UUID id) { return isSlimSkin(id) ? "slim" : "default"; }

    private static boolean isSlimSkin(UUID id) { return (id.hashCode() & 1) == 1; }
}
