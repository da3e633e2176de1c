/*
 * Stand-in for the game: the prepender of a server connection: puts each frame's var-int length
 * in front of it.
 */
package net.minecraft.util;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import net.minecraft.network.PacketBuffer;

public class MessageSerializer2 extends MessageToByteEncoder<ByteBuf> {
    @Override
    protected void encode(ChannelHandlerContext context, ByteBuf frame, ByteBuf out) {
        PacketBuffer buffer = new PacketBuffer(out);
        buffer.writeVarIntToBuffer(frame.readableBytes());
        buffer.writeBytes(frame, frame.readerIndex(), frame.readableBytes());
    }
}
