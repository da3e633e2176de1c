/*
 * Stand-in for the game: a chat message from the server: type 0 chat, 1 system message, 2 the
 * action bar. The game sends the component as JSON; the stand-in's components are plain text, so
 * their formatted text goes on the wire.
 */
package net.minecraft.network.play.server;

import java.io.IOException;

import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;

public class S02PacketChat implements Packet<INetHandlerPlayClient> {
    private IChatComponent chatComponent;
    private byte type;

    public S02PacketChat() {
    }

    public S02PacketChat(IChatComponent component, byte type) {
        this.chatComponent = component;
        this.type = type;
    }

    @Override
    public void readPacketData(PacketBuffer buffer) throws IOException {
        chatComponent = new ChatComponentText(buffer.readStringFromBuffer(32767));
        type = buffer.readByte();
    }

    @Override
    public void writePacketData(PacketBuffer buffer) throws IOException {
        buffer.writeString(chatComponent.getFormattedText());
        buffer.writeByte(type);
    }

    @Override
    public void processPacket(INetHandlerPlayClient handler) { handler.handleChat(this); }

    public IChatComponent getChatComponent() { return chatComponent; }

    public boolean isChat() { return type == 1 || type == 2; }

    public byte getType() { return type; }
}
