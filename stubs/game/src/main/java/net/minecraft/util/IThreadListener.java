/*
 * Stand-in for the game: a thread that runs tasks queued for it (the game thread).
 */
package net.minecraft.util;

import java.util.concurrent.Future;

public interface IThreadListener {
    Future<Object> addScheduledTask(Runnable task);

    boolean isCallingFromMinecraftThread();
}
