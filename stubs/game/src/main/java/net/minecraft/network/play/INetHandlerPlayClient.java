/*
 * Stand-in for the game: what the client does with the play-state packets the stand-in's server
 * sends.
 */
package net.minecraft.network.play;

import net.minecraft.network.INetHandler;
import net.minecraft.network.play.server.S00PacketKeepAlive;
import net.minecraft.network.play.server.S01PacketJoinGame;
import net.minecraft.network.play.server.S02PacketChat;
import net.minecraft.network.play.server.S05PacketSpawnPosition;
import net.minecraft.network.play.server.S08PacketPlayerPosLook;
import net.minecraft.network.play.server.S0FPacketSpawnMob;
import net.minecraft.network.play.server.S12PacketEntityVelocity;
import net.minecraft.network.play.server.S19PacketEntityStatus;
import net.minecraft.network.play.server.S3FPacketCustomPayload;

public interface INetHandlerPlayClient extends INetHandler {
    void handleKeepAlive(S00PacketKeepAlive packet);

    void handleJoinGame(S01PacketJoinGame packet);

    void handleChat(S02PacketChat packet);

    void handleSpawnPosition(S05PacketSpawnPosition packet);

    void handlePlayerPosLook(S08PacketPlayerPosLook packet);

    void handleSpawnMob(S0FPacketSpawnMob packet);

    void handleEntityVelocity(S12PacketEntityVelocity packet);

    void handleEntityStatus(S19PacketEntityStatus packet);

    void handleExplosion(net.minecraft.network.play.server.S27PacketExplosion packet);

    void handleCustomPayload(S3FPacketCustomPayload packet);
}
