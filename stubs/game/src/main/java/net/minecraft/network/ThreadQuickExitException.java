/*
 * Stand-in for the game: thrown to leave a packet handler that runs on the network thread once
 * the packet was queued for the game thread.
 */
package net.minecraft.network;

public final class ThreadQuickExitException extends RuntimeException {
    public static final ThreadQuickExitException INSTANCE = new ThreadQuickExitException();

    private ThreadQuickExitException() {
        setStackTrace(new StackTraceElement[0]);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
