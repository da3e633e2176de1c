/*
 * Stand-in for the game: the server places the player: position, view angles, and which of them
 * are relative (flags; the stand-in's server sends absolute ones).
 */
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

/**
 * Keeps the relative flags as one raw byte, where the game turns them into a set of flags.
 */
public class S08PacketPlayerPosLook implements Packet<INetHandlerPlayClient> {
    private double x, y, z;
    private float yaw, pitch;
    private byte flags;

    public S08PacketPlayerPosLook() {
    }

    /**
     * Leaves flags at 0, so every field is absolute.
     */
    public S08PacketPlayerPosLook(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        x = buffer.readDouble();
        y = buffer.readDouble();
        z = buffer.readDouble();
        yaw = buffer.readFloat();
        pitch = buffer.readFloat();
        flags = buffer.readByte();
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(yaw);
        buffer.writeFloat(pitch);
        buffer.writeByte(flags);
    }

    @Override
    public void processPacket(INetHandlerPlayClient handler) { handler.handlePlayerPosLook(this); }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }
}
