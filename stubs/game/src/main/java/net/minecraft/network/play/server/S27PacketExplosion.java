/*
 * Stand-in for the game: an explosion went off: where, how strong, and the push it gives the
 * player who gets the packet (the stand-in's blasts break no blocks, so none are listed).
 */
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class S27PacketExplosion implements Packet<INetHandlerPlayClient> {
    private double posX, posY, posZ;
    private float strength;
    private float playerMotionX, playerMotionY, playerMotionZ;

    public S27PacketExplosion() {
    }

    public S27PacketExplosion(double x, double y, double z, float strength, double motionX, double motionY, double motionZ) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.strength = strength;
        this.playerMotionX = (float) motionX;
        this.playerMotionY = (float) motionY;
        this.playerMotionZ = (float) motionZ;
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        posX = buffer.readFloat();
        posY = buffer.readFloat();
        posZ = buffer.readFloat();
        strength = buffer.readFloat();
        // Drops the affected-block count and reads none of the block offsets the game sends after
        // it, so motion reads right only for a count of 0.
        buffer.readInt();
        playerMotionX = buffer.readFloat();
        playerMotionY = buffer.readFloat();
        playerMotionZ = buffer.readFloat();
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeFloat((float) posX);
        buffer.writeFloat((float) posY);
        buffer.writeFloat((float) posZ);
        buffer.writeFloat(strength);
        // Always 0 and no blocks, unlike the game.
        buffer.writeInt(0);
        buffer.writeFloat(playerMotionX);
        buffer.writeFloat(playerMotionY);
        buffer.writeFloat(playerMotionZ);
    }

    @Override
    public void processPacket(INetHandlerPlayClient handler) { handler.handleExplosion(this); }

    public double getX() { return posX; }

    public double getY() { return posY; }

    public double getZ() { return posZ; }

    public float getStrength() { return strength; }

    public float getMotionX() { return playerMotionX; }

    public float getMotionY() { return playerMotionY; }

    public float getMotionZ() { return playerMotionZ; }
}
