/*
 * The entry of core.jar. Boot loads it in the session's own CoreLoader and calls start once, and
 * stop when it detaches or when start failed. start builds the 1.8.9 runtime in order: the naming
 * scheme, the game access (which refuses a game whose HUD is not built yet), the hooks
 * (GameTransformer, installed into the game), then on the client thread the render modules, the
 * config, the UI with its module manager and the runtime manifest, and last the Bridge handler,
 * which makes the hooks reach core. stop undoes it: the handler goes first, so hooks still running
 * fall back to vanilla, then the hooks, then the client-thread retirement. The state is static
 * because Boot's stop call carries none.
 */
package neutron.core;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import neutron.boot.Boot;
import neutron.boot.RetirementPending;
import neutron.bridge.Bridge;
import neutron.core.game.GameAccessImpl;
import neutron.core.game.GameAccountsImpl;
import neutron.core.hook.GameTransformer;
import neutron.core.mapping.ClientFlavor;
import neutron.core.mapping.Mappings;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.RuntimeManifest;
import neutron.core.module.config.Config;
import neutron.core.module.config.Json;
import neutron.core.module.render.RenderModules;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.ui.NeutronUi;

public final class Core {
    /** One console line per message, each prefixed "[Neutron] ". */
    private static final Consumer<String> LOG = line -> System.out.println("[Neutron] " + line);
    /**
     * How long start waits for the client thread to build the UI. A game that runs no tick in
     * that time is treated as not ready, so Boot retries the attach.
     */
    private static final long CLIENT_START_SECONDS = 60;

    private static Instrumentation inst;
    private static GameTransformer hooks;
    private static GameAccessImpl game;
    /**
     * Built on the client thread during start and released there during stop; volatile because
     * start and stop run on Boot's thread and read what the client thread wrote.
     */
    private static volatile RenderModules render;
    private static volatile NeutronUi ui;
    private static volatile RuntimeManifest manifest;
    /**
     * The client-side release of the stop in progress, null when none is running. A repeated stop
     * reports the same future while it runs.
     */
    private static CompletableFuture<?> retirement;

    private Core() {}

    public static void start(Instrumentation instrumentation, Class<?> minecraft,
            Function<byte[], Class<?>> defineClass) throws Exception {
        start(instrumentation, minecraft, defineClass, null);
    }

    /**
     * config names the config file, null or empty for the default one. A failure rolls back what
     * was built before it is rethrown, so the game is left as it was.
     */
    public static synchronized void start(Instrumentation instrumentation, Class<?> minecraft,
            Function<byte[], Class<?>> defineClass, String config) throws Exception {
        inst = instrumentation;
        try {
            Mappings mappings = Mappings.detect(minecraft);
            LOG.accept("mappings " + mappings);
            // Throws Boot.GameNotReadyException while the game singleton, its HUD or its font is
            // missing, before anything is patched.
            game = new GameAccessImpl(minecraft, mappings, defineClass);
            boolean optiFine = optiFine(minecraft, mappings);
            hooks = new GameTransformer(minecraft, game.hudRenderer(), mappings, LOG, !optiFine);
            hooks.install(inst);
            LOG.accept("hooks installed: " + installedHooks());
            ClientFlavor flavor = ClientFlavor.of(mappings, optiFine);
            // RenderModules reads hooks.has, so it comes after install. The UI registers the
            // game's key bindings and the modules read game state, which belongs to the client
            // thread.
            onClientThread(() -> buildRuntime(config, flavor));
            Bridge.setHandler(new CoreHandler(game, mappings, render, ui));
        } catch (Throwable failure) {
            try {
                stop();
            } catch (Throwable cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    /**
     * Runs on the client thread. Each part is published as soon as it exists, so a failure
     * further on leaves stop the parts to release.
     */
    private static void buildRuntime(String config, ClientFlavor flavor) {
        render = new RenderModules(game, hooks, LOG);
        Config settings = config == null || config.isEmpty() ? new Config()
                : new Config(Paths.get(config));
        ui = new NeutronUi(game, settings, render::register);
        render.neutronTabFont(ui::tabPingFont);
        // The wardrobe and the cosmetics runtime share one store of local cosmetic files.
        Path gameDirectory = game.gameDirectory();
        if (gameDirectory != null) {
            LocalCosmeticStore store =
                    new LocalCosmeticStore(gameDirectory.resolve("neutron").resolve("wardrobe"));
            ui.getClickGui().localCosmetics(store);
            render.localCosmetics(store);
        }
        ui.getClickGui().accounts(new GameAccountsImpl(game.visualMinecraft(), game.visualMappings(), gameDirectory, game::schedule));
        ModuleManager modules = ui.getModuleManager();
        // Publishing also catalogues the bundled module list in the manager, which gives the
        // menu its cards for modules that did not register.
        RuntimeManifest published = RuntimeManifest.forConfig(settings.file(), flavor);
        try {
            published.publish(modules);
            manifest = published;
            modules.setAvailabilityListener(() -> {
                try {
                    published.refreshAvailability(modules);
                } catch (IOException failure) {
                    LOG.accept("runtime manifest not refreshed: " + failure);
                }
            });
        } catch (IOException | RuntimeException | Json.ParseException failure) {
            // The manifest only describes the session; the client runs on without it.
            LOG.accept("runtime manifest not written: " + failure);
        }
        logMenu(modules, settings);
    }

    /**
     * The registered modules and the cards the menu shows: a live module's card, or a placeholder
     * carrying the reason the module is unavailable.
     */
    private static void logMenu(ModuleManager modules, Config settings) {
        LOG.accept("modules registered: " + modules.definitions().stream().map(Module::getName)
                .collect(Collectors.joining(", ")));
        Map<String, Module> menu = modules.menuModules(settings.savedModuleNames());
        LOG.accept("menu cards: " + menu.values().stream()
                .filter(module -> !(module instanceof ModuleManager.UnavailableModule))
                .map(Module::getName).collect(Collectors.joining(", ")));
        LOG.accept("menu unavailable: " + menu.values().stream()
                .filter(module -> module instanceof ModuleManager.UnavailableModule)
                .map(module -> module.getName() + " (" + module.getDescription() + ")")
                .collect(Collectors.joining("; ")));
    }

    /** A step that may throw, for onClientThread. */
    private interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step through the game's task queue and waits for it, rethrowing what it threw. A
     * queue the game does not drain in time means the game loop has not started: the step is
     * withdrawn and Boot is told to retry.
     */
    private static void onClientThread(Step step) throws Exception {
        Throwable[] failure = new Throwable[1];
        Future<?> task = game.schedule(() -> {
            try {
                step.run();
            } catch (Throwable thrown) {
                failure[0] = thrown;
            }
        });
        try {
            task.get(CLIENT_START_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException late) {
            if (task.cancel(false)) {
                throw new Boot.GameNotReadyException("The client thread did not run the core start. "
                        + "Retry attach once the game is ready.");
            }
            // Already running: its outcome decides.
            task.get();
        }
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw (Error) failure[0];
    }

    /**
     * Tolerates a partly built state (Boot calls it after a failed start) and can be repeated:
     * each step clears what it undid, so a stop that failed halfway resumes where it stopped.
     * Throws RetirementPending while the client thread is still releasing resources.
     */
    public static synchronized void stop() throws Exception {
        Bridge.setHandler(null);
        if (hooks != null) {
            hooks.restore(inst);
            hooks = null;
        }
        if (retirement == null) retirement = retireClientResources();
        if (!retirement.isDone()) {
            throw new RetirementPending("Waiting for the client thread to release core resources", retirement);
        }
        CompletableFuture<?> released = retirement;
        retirement = null;
        // A failed release fails this stop; the next stop schedules the release again.
        released.join();
        if (manifest != null) {
            manifest.finish();
            manifest = null;
        }
        game = null;
        inst = null;
    }

    /**
     * The release that must run on the client thread: a core screen that is current is closed,
     * then the UI is disposed (its config flush may fail, which fails this stop until a retry
     * succeeds), then the render modules' cosmetics, controls button and menu style go. Each part
     * is forgotten once released, so a retry resumes with the rest. Complete at once when nothing
     * client-side was built.
     */
    private static CompletableFuture<?> retireClientResources() {
        GameAccessImpl client = game;
        if (client == null || render == null && ui == null) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        client.schedule(() -> {
            try {
                closeCoreScreen(client);
                if (ui != null) {
                    ui.dispose();
                    ui = null;
                }
                if (render != null) {
                    render.releaseCosmetics();
                    render.removeRawControlsButton();
                    render.disposeMenuStyle();
                    render = null;
                }
                done.complete(null);
            } catch (Throwable failure) {
                done.completeExceptionally(failure);
            }
        });
        return done;
    }

    /**
     * The click GUI and the replay screen are classes of the core's loader; one left on display
     * would outlive the core. closeScreen returns to the screen the settings were opened from.
     */
    private static void closeCoreScreen(GameAccessImpl client) throws ReflectiveOperationException {
        Object minecraft = client.visualMinecraft();
        Object screen = minecraft.getClass()
                .getField(Mappings.Member.CURRENT_SCREEN.in(client.visualMappings()))
                .get(minecraft);
        if (client.isCurrentClickGui(screen) || client.isCurrentReplayScreen(screen)) {
            client.closeScreen();
        }
    }

    /**
     * OptiFine adds saveOfOptions to the game settings. With it the visual features take
     * OptiFine's path (GameTransformer's visualFeaturesAllowed is false).
     */
    private static boolean optiFine(Class<?> minecraft, Mappings mappings) throws ClassNotFoundException {
        String save = Mappings.Member.SAVE_OPTIFINE_OPTIONS.in(mappings);
        return Arrays.stream(Mappings.GameClass.SETTINGS.resolve(mappings, minecraft.getClassLoader())
                .getDeclaredMethods()).anyMatch(method -> method.getName().equals(save));
    }

    private static String installedHooks() {
        return Arrays.stream(GameTransformer.Hook.values()).filter(hooks::has).map(Enum::name)
                .collect(Collectors.joining(", "));
    }
}
