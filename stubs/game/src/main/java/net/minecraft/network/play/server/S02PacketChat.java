/*
 * Stand-in for the game: a chat message from the server: type 0 chat, 1 system message, 2 the
 * action bar.
 */
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.util.IChatComponent;

public class S02PacketChat implements Packet<INetHandlerPlayClient> {
    private final IChatComponent chatComponent;
    private final byte type;

    public S02PacketChat(IChatComponent component, byte type) {
        this.chatComponent = component;
        this.type = type;
    }

    @Override
    public void processPacket(INetHandlerPlayClient handler) { handler.handleChat(this); }

    public IChatComponent getChatComponent() { return chatComponent; }

    public boolean isChat() { return type == 1 || type == 2; }

    public byte getType() { return type; }
}
