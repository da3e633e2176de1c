/*
 * Stand-in for the game: the client asks to log in under its profile's name.
 */
package net.minecraft.network.login.client;

import java.io.IOException;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;

public class C00PacketLoginStart implements Packet<INetHandler> {
    private GameProfile profile;

    public C00PacketLoginStart() {
    }

    public C00PacketLoginStart(GameProfile profile) {
        this.profile = profile;
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        profile = new GameProfile(null, buffer.readStringFromBuffer(16));
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeString(profile.getName());
    }

    /** The client only sends it. */
    @Override
    public void processPacket(INetHandler handler) {
    }
}
