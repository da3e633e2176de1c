/*
 * Stand-in for the game: the login-state handler of a connection to a server. A login success
 * switches the connection to play, where the server's join builds the world; a refusal ends it.
 */
package net.minecraft.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.network.EnumConnectionState;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.login.INetHandlerLoginClient;
import net.minecraft.network.login.server.S00PacketDisconnect;
import net.minecraft.network.login.server.S02PacketLoginSuccess;

public class NetHandlerLoginClient implements INetHandlerLoginClient {
    private final Minecraft mc;
    private final GuiScreen previousGuiScreen;
    private final NetworkManager networkManager;

    public NetHandlerLoginClient(NetworkManager networkManager, Minecraft mc, GuiScreen previousScreen) {
        this.networkManager = networkManager;
        this.mc = mc;
        this.previousGuiScreen = previousScreen;
    }

    @Override
    public void handleLoginSuccess(S02PacketLoginSuccess packet) {
        networkManager.setConnectionState(EnumConnectionState.PLAY);
        networkManager.setNetHandler(new NetHandlerPlayClient(mc, previousGuiScreen, networkManager, packet.getProfile()));
    }

    @Override
    public void handleDisconnect(S00PacketDisconnect packet) {
        System.out.println("Disconnected: " + packet.getReason());
        networkManager.closeChannel();
    }
}
