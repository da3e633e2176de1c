/*
 * The Java agent of neutron-agent.jar. premain runs when the game was started with
 * -javaagent:neutron-agent.jar=<options>: it puts the embedded Bridge jar on the bootstrap path and
 * waits in a daemon thread until the client class is loaded, then attaches, retrying while the
 * game is not ready yet. agentmain attaches once to a game that is already running. Attaching
 * extracts the embedded core.jar to a temporary file and hands it to Boot.attachAgent, which
 * deletes it when the session no longer needs it. The options use Boot's format; only config is
 * read.
 */
package neutron.boot;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;

public final class Agent {
    /** Pause between two looks for the client class, and between two attach attempts. */
    private static final long POLL_MILLIS = 200;

    private Agent() {}

    public static void premain(String args, Instrumentation inst) throws IOException {
        installBridge(inst);
        String config = Boot.parse(args).get("config");
        Thread waiter = new Thread(() -> awaitClient(inst, config), "Neutron agent");
        waiter.setDaemon(true);
        waiter.start();
    }

    public static void agentmain(String args, Instrumentation inst) throws Exception {
        installBridge(inst);
        attach(inst, Boot.parse(args).get("config"), false);
    }

    /**
     * Polls the built-in candidate list until the client class shows up, then attaches. A
     * GameNotReadyException (the client class is loaded but its singleton or HUD is not built
     * yet) leads to another attempt; any other failure ends the wait.
     */
    private static void awaitClient(Instrumentation inst, String config) {
        try {
            while (Boot.findMinecraftClass(inst.getAllLoadedClasses()) == null) Thread.sleep(POLL_MILLIS);
            while (true) {
                try {
                    attach(inst, config, true);
                    return;
                } catch (Throwable failure) {
                    Throwable cause = failure instanceof InvocationTargetException ? failure.getCause() : failure;
                    if (!(cause instanceof Boot.GameNotReadyException)) throw cause;
                }
                Thread.sleep(POLL_MILLIS);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } catch (Throwable failure) {
            System.err.println("[Neutron] [agent] attach failed: " + failure);
            failure.printStackTrace(System.err);
        }
    }

    private static void attach(Instrumentation inst, String config, boolean premain) throws Exception {
        Path jar = Files.createTempFile("neutron-core", ".jar");
        try (InputStream in = resource("core.jar")) {
            Files.copy(in, jar, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException extract) {
            Files.deleteIfExists(jar);
            throw extract;
        }
        Boot.attachAgent(inst, jar, config, premain);
    }

    /**
     * Skipped when the bootstrap loader already has the Bridge (an earlier agentmain, or the game
     * was started with it on the boot class path): the bootstrap path only grows, so the first
     * Bridge stays for the life of the JVM.
     */
    private static void installBridge(Instrumentation inst) throws IOException {
        try {
            Class.forName("neutron.bridge.Bridge", false, null);
            return;
        } catch (ClassNotFoundException absent) {
            // Not there yet: extract and append it below.
        }
        Path jar = Files.createTempFile("neutron-bridge", ".jar");
        jar.toFile().deleteOnExit();
        try (InputStream in = resource("neutron-bridge.jar")) {
            Files.copy(in, jar, StandardCopyOption.REPLACE_EXISTING);
        }
        inst.appendToBootstrapClassLoaderSearch(new JarFile(jar.toFile()));
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = Agent.class.getResourceAsStream("/" + name);
        if (in == null) throw new IOException("The agent jar has no embedded " + name);
        return in;
    }
}
