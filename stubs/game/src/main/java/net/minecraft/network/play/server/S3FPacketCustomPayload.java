/*
 * Stand-in for the game: a message on a named plugin channel, with its bytes.
 */
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S3FPacketCustomPayload implements Packet<INetHandlerPlayClient> {
    private String channel;
    private PacketBuffer data;

    public S3FPacketCustomPayload() {
    }

    public S3FPacketCustomPayload(String channel, PacketBuffer data) {
        this.channel = channel;
        this.data = data;
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        channel = buffer.readStringFromBuffer(20);
        // Takes all remaining bytes with no limit, where the game throws IOException for a payload
        // over 1048576 bytes.
        data = new PacketBuffer(buffer.readBytes(buffer.readableBytes()));
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeString(channel);
        buffer.writeBytes(data);
    }

    @Override
    public void processPacket(INetHandlerPlayClient handler) { handler.handleCustomPayload(this); }

    public String getChannelName() { return channel; }

    public PacketBuffer getBufferData() { return data; }
}
