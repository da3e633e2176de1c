/*
 * Stand-in for the game: packets are handled on the game thread; one arriving on another thread
 * is queued there and the handler left.
 */
package net.minecraft.network;

import net.minecraft.util.IThreadListener;

public final class PacketThreadUtil {
    private PacketThreadUtil() {
    }

    public static <T extends INetHandler> void checkThreadAndEnqueue(Packet<T> packet, T handler, IThreadListener thread) {
        if (!thread.isCallingFromMinecraftThread()) {
            thread.addScheduledTask(() -> packet.processPacket(handler));
            throw ThreadQuickExitException.INSTANCE;
        }
    }
}
