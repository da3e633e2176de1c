/*
 * Stand-in for the game: what the client does with the login-state packets.
 */
package net.minecraft.network.login;

import net.minecraft.network.INetHandler;
import net.minecraft.network.login.server.S00PacketDisconnect;
import net.minecraft.network.login.server.S02PacketLoginSuccess;

public interface INetHandlerLoginClient extends INetHandler {
    void handleLoginSuccess(S02PacketLoginSuccess packet);

    void handleDisconnect(S00PacketDisconnect packet);
}
