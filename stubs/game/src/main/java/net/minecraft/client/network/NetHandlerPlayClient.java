/*
 * Stand-in for the game: the play-state connection handler with the player list.
 */
package net.minecraft.client.network;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.PacketThreadUtil;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.network.play.server.S02PacketChat;

public class NetHandlerPlayClient implements INetHandlerPlayClient {
    private final Minecraft gameController = Minecraft.getMinecraft();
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

    /** A chat packet: type 2 goes to the action bar, the others into the chat. */
    @Override
    public void handleChat(S02PacketChat packet) {
        PacketThreadUtil.checkThreadAndEnqueue(packet, this, this.gameController);
        if (packet.getType() == 2) {
            this.gameController.ingameGUI.setRecordPlaying(packet.getChatComponent(), false);
        } else {
            this.gameController.ingameGUI.getChatGUI().printChatMessage(packet.getChatComponent());
        }
    }
}
