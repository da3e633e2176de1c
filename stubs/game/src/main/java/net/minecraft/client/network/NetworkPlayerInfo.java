/*
 * Stand-in for the game: one row of the player list, with the latency the server reports.
 */
package net.minecraft.client.network;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.util.IChatComponent;

public class NetworkPlayerInfo {
    private final UUID id;
    private final String name;
    private int responseTime;
    private IChatComponent displayName;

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
}
