/*
 * Stand-in for the game: the play-state connection handler with the player list.
 */
package net.minecraft.client.network;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.NetworkManager;

public class NetHandlerPlayClient {
    private final NetworkManager netManager;
    private final Map<UUID, NetworkPlayerInfo> playerInfoMap = new LinkedHashMap<>();

    public NetHandlerPlayClient(NetworkManager netManager) {
        this.netManager = netManager;
    }

    public NetworkManager getNetworkManager() { return netManager; }

    public NetworkPlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }

    public Collection<NetworkPlayerInfo> getPlayerInfoMap() { return playerInfoMap.values(); }

    public void addPlayerInfo(NetworkPlayerInfo info) { playerInfoMap.put(info.getId(), info); }

    /** The row of the named player, or null. */
    public NetworkPlayerInfo getPlayerInfo(String name) {
        for (NetworkPlayerInfo info : playerInfoMap.values()) {
            if (info.getName().equalsIgnoreCase(name)) return info;
        }
        return null;
    }

    public void removePlayerInfo(UUID id) { playerInfoMap.remove(id); }
}
