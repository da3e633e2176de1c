/*
 * Framing of the Minecraft 1.8.9 wire format shared by the game server stand-in: VarInt lengths
 * and ids, VarInt-prefixed UTF-8 strings, and length-prefixed uncompressed packets.
 */
package neutron.stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class Wire {
    private Wire() {
    }

    /** Reads a VarInt; -1 at a clean end of stream before the first byte. */
    static int readVarInt(InputStream in, boolean eofAllowed) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) {
                if (shift == 0 && eofAllowed) return -1;
                throw new EOFException();
            }
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    static void writeVarInt(OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    static String readString(DataInputStream in, int maxChars) throws IOException {
        int length = readVarInt(in, false);
        if (length < 0 || length > maxChars * 4) throw new IOException("String too long: " + length);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }

    /** Reads one length-prefixed packet; null at a clean end of stream. */
    static DataInputStream readPacket(InputStream in) throws IOException {
        int length = readVarInt(in, true);
        if (length < 0) return null;
        if (length == 0 || length > 2097151) throw new IOException("Bad packet length " + length);
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        return new DataInputStream(new java.io.ByteArrayInputStream(body));
    }

    /** Collects one packet's id and fields, then writes it with its length prefix. */
    static final class Packet {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(bytes);

        Packet(int id) throws IOException {
            writeVarInt(data, id);
        }

        void sendTo(OutputStream out) throws IOException {
            synchronized (out) {
                writeVarInt(out, bytes.size());
                bytes.writeTo(out);
                out.flush();
            }
        }
    }
}
