/*
 * Stand-in for the game: the first packet of a connection: protocol version, the address the
 * client used, and the state it asks for next (status or login).
 */
package net.minecraft.network.handshake.client;

import java.io.IOException;

import net.minecraft.network.EnumConnectionState;
import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;

public class C00Handshake implements Packet<INetHandler> {
    private int protocolVersion;
    private String ip;
    private int port;
    private EnumConnectionState requestedState;

    public C00Handshake() {
    }

    public C00Handshake(int version, String ip, int port, EnumConnectionState requestedState) {
        this.protocolVersion = version;
        this.ip = ip;
        this.port = port;
        this.requestedState = requestedState;
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        protocolVersion = buffer.readVarIntFromBuffer();
        ip = buffer.readStringFromBuffer(255);
        port = buffer.readUnsignedShort();
        requestedState = EnumConnectionState.getById(buffer.readVarIntFromBuffer());
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeVarIntToBuffer(protocolVersion);
        buffer.writeString(ip);
        buffer.writeShort(port);
        buffer.writeVarIntToBuffer(requestedState.getId());
    }

    /** The client only sends it. */
    @Override
    public void processPacket(INetHandler handler) {
    }
}
