/*
 * Stand-in for the game: the encoder of a server connection: writes a packet's id in the
 * connection's current state, then its fields.
 */
package net.minecraft.util;

import java.io.IOException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import net.minecraft.network.EnumPacketDirection;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;

public class MessageSerializer extends MessageToByteEncoder<Packet> {
    private final EnumPacketDirection direction;

    public MessageSerializer(EnumPacketDirection direction) {
        this.direction = direction;
    }

    @Override
    protected void encode(ChannelHandlerContext context, Packet packet, ByteBuf out) throws Exception {
        Integer id = context.channel().attr(NetworkManager.attrKeyConnectionState).get().getPacketId(direction, packet);
        if (id == null) throw new IOException("Can't serialize unregistered packet " + packet.getClass().getSimpleName());
        PacketBuffer buffer = new PacketBuffer(out);
        buffer.writeVarIntToBuffer(id);
        // An exception while writing the fields propagates from this stub; the game's encoder
        // catches and logs it instead.
        packet.writePacketData(buffer);
    }
}
