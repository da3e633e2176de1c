/*
 * The entry of core.jar. Boot loads it in the session's own CoreLoader and calls start once, and
 * stop when it detaches or when start failed. start builds the 1.8.9 runtime in order: the naming
 * scheme, the HUD class, the hooks (GameTransformer, installed into the game) and last the Bridge
 * handler, which makes the hooks reach core. stop undoes it: the handler goes first, so hooks
 * still running fall back to vanilla, then the hooks, then the client-thread retirement. The state
 * is static because Boot's stop call carries none.
 */
package neutron.core;

import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import neutron.boot.Boot;
import neutron.boot.RetirementPending;
import neutron.bridge.Bridge;
import neutron.core.hook.GameTransformer;
import neutron.core.mapping.Mappings;

public final class Core {
    /** One console line per message, each prefixed "[Neutron] ". */
    private static final Consumer<String> LOG = line -> System.out.println("[Neutron] " + line);

    private static Instrumentation inst;
    private static GameTransformer hooks;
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
            // GameAccessImpl joins here: game = new GameAccessImpl(minecraft, mappings, defineClass)
            // makes the readiness checks of hudRenderer, whose result is then game.hudRenderer().
            Class<?> hud = hudRenderer(minecraft, mappings);
            hooks = new GameTransformer(minecraft, hud, mappings, LOG, !optiFine(minecraft, mappings));
            hooks.install(inst);
            LOG.accept("hooks installed: " + installedHooks());
            // RenderModules joins here, after install (its bind reads hooks.has):
            // render = new RenderModules(game, hooks, LOG).
            // Config joins here: config == null || config.isEmpty() ? new Config()
            // : new Config(Paths.get(config)).
            // NeutronUi joins here: ui = new NeutronUi(game, config, render::register), then
            // render.neutronTabFont(ui::tabPingFont).
            // RuntimeManifest joins here: RuntimeManifest.forConfig(config.file(), flavor), publish
            // it for ui.getModuleManager() and refresh it from the manager's availability listener.
            Bridge.setHandler(new CoreHandler());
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
        // RuntimeManifest joins here: manifest.finish().
        inst = null;
    }

    /**
     * The release that must run on the client thread. GameAccessImpl, NeutronUi and RenderModules
     * join here: through game.schedule, close a core screen that is current, ui.dispose(),
     * render.releaseCosmetics(), render.removeRawControlsButton() and render.disposeMenuStyle(),
     * completing the future when done. Until then nothing client-side is held, so it is complete
     * at once.
     */
    private static CompletableFuture<?> retireClientResources() {
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The class declaring renderGameOverlay(float), looked up on the game's live HUD object.
     * Until the game has built its singleton and HUD, Boot is told to retry.
     */
    private static Class<?> hudRenderer(Class<?> minecraft, Mappings mappings) throws ReflectiveOperationException {
        Object client = minecraft.getMethod(Mappings.Member.GET_MINECRAFT.in(mappings)).invoke(null);
        Object hud = client == null ? null : minecraft.getField(Mappings.Member.INGAME_GUI.in(mappings)).get(client);
        if (hud == null) {
            throw new Boot.GameNotReadyException(
                    "Minecraft has not initialized its HUD. Retry attach once the game is ready.");
        }
        return hud.getClass().getMethod(Mappings.Member.RENDER_HUD.in(mappings), float.class).getDeclaringClass();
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
