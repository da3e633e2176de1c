/*
 * Stand-in for the outside injector (the JNI program that loads the client into a running game),
 * not part of the game. Like it, it puts <dir>/neutron-bridge.jar on the bootstrap class path
 * (through an Instrumentation from byte-buddy-agent) unless the Bridge is already there, loads
 * neutron.boot.Boot from the agent jar (system property neutron.agent, default
 * <dir>/neutron-agent.jar) and calls Boot.run or Boot.runOwned with the options string. <dir> is the
 * dir= option, else stage=. One class loader per agent jar is kept, so later calls (detach) reach
 * the same Boot.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import net.bytebuddy.agent.ByteBuddyAgent;

final class Injector {
    private static final Map<Path, ClassLoader> loaders = new HashMap<>();

    private Injector() {
    }

    /** Boot.run(options) (returns null) or Boot.runOwned(options) (returns the status). */
    static synchronized Object inject(String options, boolean owned) throws Exception {
        Map<String, String> parsed = parse(options);
        String dir = parsed.containsKey("dir") ? parsed.get("dir") : parsed.get("stage");
        if (dir == null || dir.isEmpty()) throw new IllegalArgumentException("the options name no dir= or stage=");
        addBridge(Paths.get(dir, "neutron-bridge.jar"));
        Path agent = Paths.get(System.getProperty("neutron.agent", Paths.get(dir, "neutron-agent.jar").toString()))
                .toAbsolutePath();
        if (!Files.isRegularFile(agent)) throw new IllegalArgumentException("no agent jar " + agent);
        ClassLoader loader = loaders.get(agent);
        if (loader == null) {
            loader = new URLClassLoader(new URL[]{agent.toUri().toURL()}, ClassLoader.getSystemClassLoader());
            loaders.put(agent, loader);
        }
        Class<?> boot = Class.forName("neutron.boot.Boot", true, loader);
        try {
            if (owned) return boot.getMethod("runOwned", String.class).invoke(null, options);
            boot.getMethod("run", String.class).invoke(null, options);
            return null;
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw error;
        }
    }

    private static void addBridge(Path jar) throws Exception {
        try {
            Class.forName("neutron.bridge.Bridge", false, null);
            return;
        } catch (ClassNotFoundException absent) {
            // not on the bootstrap path yet
        }
        if (!Files.isRegularFile(jar)) throw new IllegalArgumentException("no bridge jar " + jar);
        ByteBuddyAgent.install().appendToBootstrapClassLoaderSearch(new JarFile(jar.toFile()));
        System.out.println("Bridge added to the bootstrap class path from " + jar);
    }

    /** Boot's option format: ';'-separated key=value pairs, trimmed; a key without '=' maps to "". */
    private static Map<String, String> parse(String options) {
        Map<String, String> out = new HashMap<>();
        for (String part : options.split(";")) {
            part = part.trim();
            if (part.isEmpty()) continue;
            int equals = part.indexOf('=');
            if (equals < 0) out.put(part, "");
            else out.put(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
        }
        return out;
    }
}
