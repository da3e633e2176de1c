/*
 * Stand-in for the game: the server checks that the client is still there.
 */
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

/**
 * Sends the id as a var-int, as the game does, but this stub offers no way to set or read it.
 */
public class S00PacketKeepAlive implements Packet<INetHandlerPlayClient> {
    private int id;

    public S00PacketKeepAlive() {
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        id = buffer.readVarIntFromBuffer();
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeVarIntToBuffer(id);
    }

    @Override
    public void processPacket(INetHandlerPlayClient handler) { handler.handleKeepAlive(this); }
}
