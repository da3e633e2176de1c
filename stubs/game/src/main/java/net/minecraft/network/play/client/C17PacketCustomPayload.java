/*
 * Stand-in for the game: the client's message on a named plugin channel, with its bytes.
 */
package net.minecraft.network.play.client;

import java.io.IOException;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;

public class C17PacketCustomPayload implements Packet<INetHandler> {
    private String channel;
    private PacketBuffer data;

    public C17PacketCustomPayload() {
    }

    public C17PacketCustomPayload(String channel, PacketBuffer data) {
        this.channel = channel;
        this.data = data;
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        channel = buffer.readStringFromBuffer(20);
        data = new PacketBuffer(buffer.readBytes(buffer.readableBytes()));
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeString(channel);
        buffer.writeBytes(data);
    }

    /** The client only sends it. */
    @Override
    public void processPacket(INetHandler handler) {
    }
}
