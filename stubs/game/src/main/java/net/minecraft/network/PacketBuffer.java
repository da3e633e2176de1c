/*
 * Stand-in for the game: a packet's bytes, with the protocol's var-ints and strings. Like the
 * game's, it is a ByteBuf over the buffer it wraps (the same bytes and indices): Netty's
 * SwappedByteBuf hands every call on, and wrapping the buffer's little-endian view swaps back to
 * its own big-endian order.
 */
package net.minecraft.network;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.SwappedByteBuf;

public class PacketBuffer extends SwappedByteBuf {
    public PacketBuffer(ByteBuf wrapped) {
        super(wrapped.order(ByteOrder.LITTLE_ENDIAN));
    }

    public int readVarIntFromBuffer() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public void writeVarIntToBuffer(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    public String readStringFromBuffer(int maxLength) {
        int length = readVarIntFromBuffer();
        if (length < 0 || length > maxLength * 4) throw new IllegalStateException("String of " + length + " bytes");
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public PacketBuffer writeString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarIntToBuffer(bytes.length);
        writeBytes(bytes);
        return this;
    }
}
