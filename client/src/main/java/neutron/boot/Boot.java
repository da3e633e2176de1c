/*
 * Loads a core jar into the running game JVM through its own class loader, starts it by reflection
 * and later tears it down. The public entry points (run, runOwned and attachAgent) all lead to
 * attachCore. attachCore finds the client class with ClientCandidates, publishes a Session, and
 * then calls neutron.core.Core.start, rolling back through detach if that fails. The static
 * session is the only shared state, and it changes only under the Boot class lock. Detach calls
 * Core.stop and can defer the rest of the teardown until a retirement future completes, while
 * cleanupPending keeps new attaches out.
 */
package neutron.boot;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public final class Boot {
    /**
     * The one live core, or null when none is loaded. It is written only under the Boot class
     * lock, by attachCore, by detach and by the deferred retirement callback.
     */
    private static Session session;

    /**
     * A retryable condition meaning the game is not ready yet. run rethrows it unchanged rather
     * than wrapping it as a boot failure.
     */
    public static final class GameNotReadyException extends IllegalStateException {
        public GameNotReadyException(String message) {
            super(message);
        }

        GameNotReadyException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Raised when an earlier session's stop has not finished; the caller has to detach again
     * before a new attach can succeed.
     */
    private static final class CleanupRequiredException extends IllegalStateException {
        CleanupRequiredException(Throwable cause) {
            super("Core cleanup pending; retry detach before attaching", cause);
        }
    }

    private Boot() {}

    /**
     * Options are semicolon-separated key=value pairs. An owner key sends everything through
     * runOwned and turns a nonzero status into an exception. Otherwise cmd defaults to attach,
     * which reads the folder from dir, not stage. Example: "dir=/x;config=c" attaches /x/core.jar
     * with config c.
     */
    public static void run(String args) {
        try {
            Map<String, String> options = parse(args);
            String command = options.getOrDefault("cmd", "attach");
            if (options.containsKey("owner")) {
                int status = runOwned(args);
                if (status != 0) throw new IllegalStateException("Session ownership status " + status);
            } else if ("detach".equals(command)) {
                detach();
            } else {
                attach(options.get("dir"), options.get("config"), null);
            }
        } catch (GameNotReadyException | CleanupRequiredException retryable) {
            throw retryable;
        } catch (Throwable t) {
            // Reflective calls report failures as InvocationTargetException; unwrapping it makes
            // the log and the cause show the exception thrown inside core.
            Throwable cause = unwrap(t);
            log("boot failed: " + cause);
            cause.printStackTrace(System.err);
            throw new IllegalStateException("Neutron boot failed", cause);
        }
    }

    /**
     * Checks the owner and the command without changing any state; returns 0, the ownership
     * status, or a separate status when the current session still awaits cleanup.
     */
    private static int checkOwnedAttach(String args) {
        Map<String,String> options = parse(args);
        int status = checkOwner(options.get("owner"));
        if (status == 0 && !"attach-owned".equals(options.get("cmd"))) {
            throw new IllegalArgumentException("unknown owned command");
        }
        if (status == 0 && session != null && session.cleanupPending) return 4187;
        return status;
    }

    /**
     * A missing owner is an argument error. Any existing session with a different owner yields
     * 4182, and that includes a session started by run or attachAgent, whose owner is null.
     */
    private static int checkOwner(String owner) {
        if (owner == null || owner.isEmpty()) throw new IllegalArgumentException("missing owner");
        return session != null && !owner.equals(session.owner) ? 4182 : 0;
    }

    /**
     * Reports ownership and detach outcomes as status codes rather than exceptions: the checkOwner
     * status, 4183 when nothing is loaded, 4186 when detach was deferred. Both detach-owned and
     * detach are accepted, and attach-owned reads the folder from stage.
     */
    public static synchronized int runOwned(String args) throws Exception {
        Map<String, String> options = parse(args);
        String owner = options.get("owner");
        int status = checkOwner(owner);
        if (status != 0) return status;
        String command = options.get("cmd");
        if ("detach-owned".equals(command) || "detach".equals(command)) {
            if (session == null) return 4183;
            if (!detach()) return 4186;
            return 0;
        }
        if (!"attach-owned".equals(command)) {
            throw new IllegalArgumentException("unknown owned command");
        }
        attach(options.get("stage"), options.get("config"), owner);
        return 0;
    }

    /**
     * Attach path without an agent: the jar is stage/core.jar and is never recorded for deletion,
     * because deleteOnDetach is false.
     */
    private static synchronized void attach(String stage, String config,
            String owner) throws Exception {
        if (stage == null)
            throw new IllegalArgumentException("missing dir= in options");
        try {
            attachCore(new JvmtiInstrumentation(),
                    new File(stage, "core.jar").toPath(), config, false, false,
                    owner);
        } catch (InvocationTargetException start) {
            Throwable failure = unwrap(start);
            if (session != null && session.cleanupPending) {
                throw new CleanupRequiredException(failure);
            }
            if (session == null && failure instanceof GameNotReadyException) {
                  throw (GameNotReadyException)failure;
            }
            if (session == null && failure instanceof IllegalStateException
                    && "Minecraft has not initialized its HUD. Retry attach once the game is ready."
                            .equals(failure.getMessage())) {
                  throw new GameNotReadyException(failure);
            }
            throw start;
        }
    }

    /**
     * The jar passed by the agent path is temporary. After both success and failure it is deleted,
     * unless the live session now owns it. A failed deletion is attached as suppressed to the
     * underlying failure, so the original exception still propagates.
     */
    public static synchronized void attachAgent(Instrumentation inst, Path jar,
            String config, boolean premainClient) throws Exception {
        try {
            attachCore(inst, jar, config, premainClient, true, null);
        } catch (Throwable agentFailure) {
            try {
                deleteUnusedJar(jar);
            } catch (IOException | SecurityException cleanup) {
                unwrap(agentFailure).addSuppressed(cleanup);
            }
            throw agentFailure;
        }
        deleteUnusedJar(jar);
    }

    // Keeps the jar only while the running session owns it.
    private static void deleteUnusedJar(Path jar) throws IOException {
        if (session == null || !jar.equals(session.temporaryJar)) {
            Files.deleteIfExists(jar);
        }
    }

    /**
     * A session pending cleanup is refused, and a live one makes the attach a logged no-op. With
     * premainClient set, a missing client class returns quietly instead of throwing.
     */
    private static void attachCore(Instrumentation inst, Path jar,
            String config, boolean premainClient, boolean deleteOnDetach,
            String owner) throws Exception {
        if (session != null) {
            if (session.cleanupPending) throw new CleanupRequiredException(null);
            log("inject ignored: core is already loaded");
            return;
        }

        Class<?>[] loaded = inst.getAllLoadedClasses();
        Class<?> target;
        try {
            target = ClientCandidates.find(jar.toFile(), loaded);
        } catch (ClientCandidates.SignatureMismatch mismatch) {
            if (!premainClient && ClientCandidates.launchingClient(
                    System.getProperty("sun.java.command", ""), loaded)) {
                throw new GameNotReadyException(mismatch);
            }
            throw mismatch;
        }
        // null means no class named by any candidate is loaded at all.
        if (target == null) {
            if (premainClient) { log("minecraft class not found during premain"); return; }
            if (ClientCandidates.launchingClient(
                    System.getProperty("sun.java.command", ""), loaded)) {
                throw new GameNotReadyException(
                        "Minecraft client class has not loaded");
            }
            throw new IllegalStateException(
                    "Unsupported attach: no loaded Minecraft client matches " + jar);
        }

        ClassLoader parent = target.getClassLoader();
        // The bridge types must be shared with the bootstrap loader.
        for (String name : new String[] {"neutron.bridge.Bridge", "neutron.bridge.Bridge$Handler"}) {
            // Passing a null loader to forName asks the bootstrap loader. If the Class objects
            // differ, core and game would see different Bridge types, so the attach stops before
            // any core code loads.
            if (Class.forName(name, false, parent) != Class.forName(name, false, null))
                throw new IllegalStateException("Incompatible " + name + " visible from " + parent);
        }
        log("found " + target.getName() + " in class loader " + parent);
        // CoreLoader gets the jar, the modules/official folder under preferences, and the client's
        // loader as its parent.
        CoreLoader loader = new CoreLoader(jar,
                preferences().resolve("modules").resolve("official"), parent);
        Session pending = new Session(loader, deleteOnDetach ? jar : null, owner);
        // The session is published before start, so a failed start can be unwound by detach. stop
        // stays null until the stop method is resolved, so a failure before that point skips the
        // stop hook.
        session = pending;
        RawInput.beginSession();
        try {
            Class<?> core = Class.forName("neutron.core.Core", false, loader);
            // If the parent loader already has neutron.core.Core, the class would come from there
            // instead of core.jar.
            if (core.getClassLoader() != loader)
                throw new IllegalStateException("Parent loader shadows core.jar");
            Method stopMethod = core.getMethod("stop");
            Function<byte[], Class<?>> definer = loader::defineGeneratedClass;
            try {
                // A null or empty config selects the three-argument start; otherwise the
                // four-argument overload receives the config string.
                if (config == null || config.isEmpty()) {
                    core.getMethod("start", Instrumentation.class, Class.class,
                            Function.class).invoke(null, inst, target, definer);
                } else {
                    core.getMethod("start", Instrumentation.class, Class.class,
                            Function.class, String.class).invoke(null, inst,
                            target, definer, config);
                }
            } catch (InvocationTargetException enteredCore) {
                // Core code ran, so its stop hook is needed for rollback.
                pending.stop = stopMethod;
                throw enteredCore;
            }
            pending.stop = stopMethod;
        } catch (Throwable failedStart) {
            try {
                detach();
            } catch (Throwable cleanup) {
                Throwable original = unwrap(failedStart);
                if (original != unwrap(cleanup)) {
                    original.addSuppressed(unwrap(cleanup));
                }
            }
            throw failedStart;
        }
        log("core started");
    }

    /**
     * Strips only one layer, and only from InvocationTargetException.
     */
    private static Throwable unwrap(Throwable throwable) {
        return throwable instanceof InvocationTargetException
                ? throwable.getCause() : throwable;
    }

    private static synchronized boolean detach() throws Exception {
        return detach(true);
    }

    /**
     * Returns true when core was unloaded or nothing was loaded, and false when teardown is
     * deferred. cleanupPending is set first and never cleared, so attaches stay refused until
     * session becomes null.
     */
    private static boolean detach(boolean allowDeferredDetach) throws Exception {
        Session current = session;
        if (current == null) { log("uninject ignored: core is not loaded"); return true;
        }
        current.cleanupPending = true;

        if (current.stop != null) {
            try {
                current.stop.invoke(null);
            } catch (InvocationTargetException failure) {
                // Only RetirementPending defers the detach. Any other stop failure propagates with
                // stop still set, so a later detach calls stop again.
                if (!(failure.getCause() instanceof RetirementPending)) throw failure;
                RetirementPending pending = (RetirementPending)failure.getCause();
                // Resume the detach once the pending retirement completes.
                if (current.retirement != pending.retirement) {
                    // When a repeat detach reports the same future, no second callback is
                    // registered; the method just returns false again.
                    current.retirement = pending.retirement;
                    log(pending.getMessage());
                    // Runs on the default async executor and takes the Boot lock. It gives up if
                    // the session was replaced or a newer retirement was recorded. Trace:
                    // detach(true) defers, the future fails, and detach(false) runs. If that
                    // attempt defers again and fails, the callback only logs and waits for a
                    // manual detach.
                    pending.retirement.whenCompleteAsync((__, error) -> {
                        synchronized (Boot.class) {
                            if (session != current || current.retirement != pending.retirement) return;
                            if (error != null) {
                                log("Client resource retirement failed: " + error);
                                if (!allowDeferredDetach) {
                                    log("Retry detach to resume core cleanup");
                                    return;
                                }
                            }
                            try {
                                detach(allowDeferredDetach && error == null);
                            } catch (Throwable cleanup) {
                                log("Deferred detach failed: " + unwrap(cleanup));
                            }
                        }
                    });
                }
                return false;
            }
            // Clearing stop means a later retry, after a failure further down, does not call
            // Core.stop a second time.
            current.stop = null;
        }
        // Teardown runs in a fixed order and clears session last. If any step throws, the session
        // stays in place with cleanupPending set, ready for another detach.
        RawInput.endSession();
        current.loader.close();
        if (current.temporaryJar != null) Files.deleteIfExists(current.temporaryJar);
        session = null; log("core unloaded");
        return true;
    }

    private static final class Session {
        final CoreLoader loader;
        final Path temporaryJar;
        final String owner;
        /**
         * The future last reported by RetirementPending; callbacks compare it by identity to
         * detect stale or duplicate completions.
         */
        CompletableFuture<?> retirement;
        Method stop;
        boolean cleanupPending;
        Session(CoreLoader loader, Path temporaryJar, String owner) {
            this.owner = owner;
            this.loader = loader;
            this.temporaryJar = temporaryJar;
        }
    }

    /**
     * Lookup using only the built-in candidate list, without reading a jar.
     */
    static Class<?> findMinecraftClass(Class<?>[] loaded) {
        return ClientCandidates.findLegacy(loaded);
    }

    /**
     * Uses a backslash separator to detect Windows, where the folder is APPDATA/NeutronMC, with
     * home/AppData/Roaming as the fallback. Other systems use ~/.config/neutron. The folder holds
     * the log and the module directory.
     */
    private static Path preferences() {
        if (File.separatorChar == '\\') {
            String appData = System.getenv("APPDATA");
            return appData != null && !appData.isEmpty() ?
                    Paths.get(appData, "NeutronMC") :
                    Paths.get(System.getProperty("user.home"), "AppData", "Roaming", "NeutronMC");
        }
        return Paths.get(System.getProperty("user.home"), ".config", "neutron");
    }

    /**
     * Splits each part at its first '=' and trims. Example: " cmd = detach ;flag;; dir=a=b " gives
     * cmd→detach, flag→"", dir→a=b. A repeated key keeps its first position but takes the last
     * value.
     */
    static Map<String, String> parse(String args) {
        Map<String, String> out = new LinkedHashMap<>();
        if (args == null || args.isEmpty()) return out;
        for (String part : args.split(";")) {
            part = part.trim();
            if (!part.isEmpty()) {
                int idx = part.indexOf('=');
                if (idx < 0) out.put(part, "");
                else out.put(part.substring(0, idx).trim(), part.substring(idx + 1).trim());
            }
        }
        return out;
    }

    /**
     * The console line is printed first. Every file error is swallowed, so logging can never break
     * an attach or a detach.
     */
    private static void log(String msg) {
        String formatted = "[Neutron] [boot] " + msg;
        System.out.println(formatted);
        try {
            Path logDir = preferences();
            if (!Files.isDirectory(logDir)) Files.createDirectories(logDir);
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + formatted;
            Files.write(logDir.resolve("neutron.log"), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable ignored) {
        }
    }

}
