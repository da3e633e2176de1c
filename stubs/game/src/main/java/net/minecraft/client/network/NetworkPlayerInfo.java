/*
 * Stand-in for the game: one row of the player list, with the latency the server reports and the
 * player's skin. No skin server is reached: the skin its profile names is a placeholder skin in a
 * colour of the player's name, as the skin server would serve it.
 */
package net.minecraft.client.network;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ThreadDownloadImageData;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.util.ResourceLocation;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.util.IChatComponent;

public class NetworkPlayerInfo {
    private final UUID id;
    private final String name;
    private int responseTime;
    private IChatComponent displayName;
    private ResourceLocation locationSkin;
    private String skinType;

    public NetworkPlayerInfo(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }

    public String getName() { return name; }

    public int getResponseTime() { return responseTime; }

    public void setResponseTime(int millis) { this.responseTime = millis; }

    public GameProfile getGameProfile() { return new GameProfile(id, name); }

    /** The name the server gave this row, or null for the profile name. */
    public IChatComponent getDisplayName() { return displayName; }

    public void setDisplayName(IChatComponent name) { this.displayName = name; }

    /** The player's team on the world's scoreboard, or null. */
    public ScorePlayerTeam getPlayerTeam() {
        Minecraft mc = Minecraft.getMinecraft();
        return mc.theWorld == null ? null : mc.theWorld.getScoreboard().getPlayersTeam(name);
    }

    /** The player's skin, or the default one until it is loaded. */
    public ResourceLocation getLocationSkin() {
        if (locationSkin == null) loadPlayerTextures();
        return locationSkin == null ? DefaultPlayerSkin.getDefaultSkin(id) : locationSkin;
    }

    /** "default" or "slim", the arms of the player's skin. */
    public String getSkinType() {
        return skinType == null ? DefaultPlayerSkin.getSkinType(id) : skinType;
    }

    /** Loads the skin the profile names: the skin server's texture for it. */
    protected void loadPlayerTextures() {
        ResourceLocation location = new ResourceLocation("skins/" + name.toLowerCase(java.util.Locale.ROOT));
        Minecraft.getMinecraft().getTextureManager().loadTexture(location,
                new ThreadDownloadImageData(standin.Placeholders.skin(0x404040 + (name.hashCode() & 0xBFBFBF))));
        locationSkin = location;
        skinType = "default";
    }
}
