/*
 * Stand-in for the game: the decoder of a server connection: reads a frame's packet id, makes the
 * packet of that id in the connection's current state and lets it read its fields.
 */
package net.minecraft.util;

import java.io.IOException;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import net.minecraft.network.EnumPacketDirection;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;

public class MessageDeserializer extends ByteToMessageDecoder {
    private final EnumPacketDirection direction;

    public MessageDeserializer(EnumPacketDirection direction) {
        this.direction = direction;
    }

    @Override
    protected void decode(ChannelHandlerContext context, ByteBuf in, List<Object> out) throws Exception {
        if (in.readableBytes() == 0) return;
        PacketBuffer buffer = new PacketBuffer(in);
        int id = buffer.readVarIntFromBuffer();
        Packet packet = context.channel().attr(NetworkManager.attrKeyConnectionState).get().getPacket(direction, id);
        if (packet == null) throw new IOException("Bad packet id " + id);
        packet.readPacketData(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IOException("Packet " + id + " (" + packet.getClass().getSimpleName() + ") was larger than expected, found "
                    + buffer.readableBytes() + " bytes extra");
        }
        out.add(packet);
    }
}
