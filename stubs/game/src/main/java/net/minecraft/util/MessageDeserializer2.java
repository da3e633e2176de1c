/*
 * Stand-in for the game: the splitter of a server connection: cuts the byte stream into frames at
 * their var-int length prefixes.
 */
package net.minecraft.util;

import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;
import net.minecraft.network.PacketBuffer;

public class MessageDeserializer2 extends ByteToMessageDecoder {
    @Override
    protected void decode(ChannelHandlerContext context, ByteBuf in, List<Object> out) throws Exception {
        in.markReaderIndex();
        byte[] prefix = new byte[3];
        for (int i = 0; i < prefix.length; i++) {
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }
            prefix[i] = in.readByte();
            if (prefix[i] >= 0) {
                int length = new PacketBuffer(Unpooled.wrappedBuffer(prefix)).readVarIntFromBuffer();
                if (in.readableBytes() < length) {
                    in.resetReaderIndex();
                } else {
                    out.add(in.readBytes(length));
                }
                return;
            }
        }
        throw new CorruptedFrameException("length wider than 21-bit");
    }
}
