/*
 * Stand-in for the game: the server accepted the login: the player's id and name.
 */
package net.minecraft.network.login.server;

import java.io.IOException;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.login.INetHandlerLoginClient;

/**
 * Reads and writes the id as a 36-character string and the name as up to 16 characters, in that
 * order.
 */
public class S02PacketLoginSuccess implements Packet<INetHandlerLoginClient> {
    private GameProfile profile;

    public S02PacketLoginSuccess() {
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        UUID id = UUID.fromString(buffer.readStringFromBuffer(36));
        profile = new GameProfile(id, buffer.readStringFromBuffer(16));
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeString(profile.getId().toString());
        buffer.writeString(profile.getName());
    }

    @Override
    public void processPacket(INetHandlerLoginClient handler) { handler.handleLoginSuccess(this); }

    public GameProfile getProfile() { return profile; }
}
