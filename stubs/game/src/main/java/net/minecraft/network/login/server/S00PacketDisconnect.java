/*
 * Stand-in for the game: the server refuses the login, with its reason (JSON text).
 */
package net.minecraft.network.login.server;

import java.io.IOException;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.login.INetHandlerLoginClient;

/**
 * Stores the login refusal reason as its raw JSON string, while the game parses it into a chat
 * component.
 */
public class S00PacketDisconnect implements Packet<INetHandlerLoginClient> {
    private String reason;

    public S00PacketDisconnect() {
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        reason = buffer.readStringFromBuffer(32767);
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeString(reason);
    }

    @Override
    public void processPacket(INetHandlerLoginClient handler) { handler.handleDisconnect(this); }

    public String getReason() { return reason; }
}
