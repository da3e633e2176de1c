/*
 * Stand-in for the game: what the client does with the play-state packets the stand-in's server
 * sends.
 */
package net.minecraft.network.play;

import net.minecraft.network.INetHandler;
import net.minecraft.network.play.server.S02PacketChat;

public interface INetHandlerPlayClient extends INetHandler {
    void handleChat(S02PacketChat packet);
}
