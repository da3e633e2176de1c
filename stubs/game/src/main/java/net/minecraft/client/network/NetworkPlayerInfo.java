/*
 * Stand-in for the game: one row of the player list, with the latency the server reports.
 */
package net.minecraft.client.network;

import java.util.UUID;

public class NetworkPlayerInfo {
    private final UUID id;
    private final String name;
    private int responseTime;

    public NetworkPlayerInfo(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }

    public String getName() { return name; }

    public int getResponseTime() { return responseTime; }

    public void setResponseTime(int millis) { this.responseTime = millis; }
}
