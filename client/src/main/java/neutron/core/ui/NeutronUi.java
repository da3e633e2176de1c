/*
 * Connects the host game to the Neutron module system. The constructor builds the module manager,
 * loads config into the click GUI's settings and registers control keys. After that, the game
 * drives the object through onTick, onKeyPressed, renderHud, renderClickGui and the mouse and
 * keyboard callbacks. Input and drawing go to the first open surface in this order: the Senden
 * panel, then the emote wheel, then the click GUI. Mouse positions arrive in scaled GUI units and
 * are multiplied by mouseScaleX/Y to reach framebuffer pixels; the renderer is created lazily, and
 * dispose turns every later callback into a no-op.
 */
package neutron.core.ui;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import neutron.core.game.ControlKey;
import neutron.core.game.GameAccess;
import neutron.core.module.Module;
import neutron.core.module.ModuleManager;
import neutron.core.module.ModuleRegistry;
import neutron.core.module.config.Config;
import neutron.core.module.config.ConfigPaths;
import neutron.core.module.config.DocumentFiles;
import neutron.core.module.config.SaveResult;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.module.hud.PackageHud;
import neutron.core.module.mods.emotes.EmoteWheel;
import neutron.core.module.mods.emotes.EmotesModule;
import neutron.core.module.mods.font.FontModule;
import neutron.core.module.mods.replayview.ReplayViewerModule;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.Setting;
import neutron.core.packages.HudPackage;
import neutron.core.packages.OfficialPackages;
import neutron.core.packages.PackageFolder;
import neutron.core.replay.export.FrameCapture;
import neutron.core.ui.anim.AnimState;
import neutron.core.ui.clickgui.ClickGui;
import neutron.core.ui.render.FontRenderer;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

public class NeutronUi implements InGameUi {

    protected final GameAccess game;
    private final ModuleManager modules;
    private final Config config;
    private final FontModule font;
    private final ClickGui clickGui;
    private final EmotesModule emotes;

    private final neutron.core.module.mods.senden.SendenModule senden;

    private final ControlKey menuKey;

    private ControlKey replayCenterKey;
    private final ReplayViewerModule replayViewer;

    /**
     * Handle returned by game.registerControls. It is null until registerControls runs and while
     * refreshOfficialPackages swaps registrations, so every use is null-checked. While it is null,
     * onKeyPressed opens the menu directly instead of onTick doing it.
     */
    private GameAccess.Controls controls;

    private final Theme theme = new Theme();

    /**
     * Framebuffer pixels per scaled GUI unit, recomputed on every click-GUI frame. It stays 1
     * until the first frame, so earlier mouse events pass through unscaled. For example, a
     * framebuffer 1920 wide with a scaled width of 960 gives 2.0.
     */
    private float mouseScaleX = 1f;

    private float mouseScaleY = 1f;

    private final AnimState anims = new AnimState();

    /**
     * Lifetime cap on initialiseRenderer calls. Once both attempts have failed, ensureRenderer
     * keeps returning false and all HUD and menu drawing is skipped.
     */
    private static final int MAX_RENDERER_ATTEMPTS = 2;

    private int rendererAttempts;

    /**
     * Holds the last exception from initialiseRenderer and is cleared on success. menuRenderer
     * rethrows it so callers see the real cause instead of the generic disposed message.
     */
    private Throwable rendererFailure;

    private Renderer renderer;

    /**
     * Set on the first click-GUI frame and cleared in onClickGuiClosed. It makes clickGui.onOpen
     * run once per opening and lets onTick notice that the game stopped showing the menu.
     */
    private boolean clickGuiWasOpen;

    /**
     * Raised by the ClickGui close callback but acted on only at the end of renderClickGui, so the
     * screen closes after the frame that requested it has finished drawing.
     */
    private boolean closeClickGui;

    private final OfficialPackages officialPackages = new OfficialPackages();

    private final PackageFolder packageFolder = new PackageFolder();

    private boolean disposed;

    /**
     * Counts ticks since the last periodic save request; onTick resets it whenever it requests a
     * save.
     */
    private int checkpointTicks;
    /** Menu Blur's switch as onTick last saw it. */
    private boolean blurWasOn;

    /**
     * Makes the first-frame diagnostic line appear once per instance.
     */
    private boolean loggedClickGuiDiag;

    /**
     * Uses a fresh Config and registers no extra modules.
     */
    public NeutronUi(GameAccess game) {
        this(game, new Config(), modules -> {});
    }

    public NeutronUi(GameAccess game, Consumer<ModuleManager> registerExtraModules) {
        this(game, new Config(), registerExtraModules);
    }

    public NeutronUi(GameAccess game, Config config) {
        this(game, config, modules -> {});
    }

    /**
     * The order of steps matters. Official packages are reconciled before extra modules are added,
     * the ClickGui must exist before config.load fills its gui settings, and the theme accent,
     * presets and profiles are read only after loading. If any step throws, the catch releases
     * what was acquired so far (package watcher, controls, enabled modules) and rethrows the same
     * failure.
     */
    public NeutronUi(GameAccess game, Config config,
                     Consumer<ModuleManager> registerExtraModules) {
        this.game = game;
        this.modules = ModuleRegistry.create(game, theme);
        this.font = (FontModule) modules.definition("Font");
        // Passes a method reference rather than a value, so later font selections reach the game
        // without registering again.
        game.textFamily(font::selectedFamily);
        try {
            modules.reconcileOfficialPackages(officialPackages.installed());
            registerExtraModules.accept(modules);

            this.senden =
                (neutron.core.module.mods.senden.SendenModule) modules.definition("Senden");
            this.emotes = (EmotesModule) modules.definition("Emotes");

            this.config = config;
            this.clickGui = new ClickGui(modules, () -> closeClickGui = true, config);
            // Senden is optional. When present, its menu settings are bound to the gui, and its
            // client can open the Senden page of the click GUI.
            if (senden != null) {
                senden.menuSettings(clickGui.gui);
                senden.client.onOpenSettings(() -> clickGui.openSendenSettings(senden));
            }
            // Automatic changes go through requestSave. The manual save action goes through
            // requestManualSave so it can report a SaveResult.
            clickGui.setSaveListener(() -> config.requestSave(modules, clickGui.gui));
            clickGui.setManualSaveListener(this::requestManualSave);

            config.load(modules, clickGui.gui);
            if (clickGui.gui.presets != null) theme.usePresetAccent();
            // Copies the loaded style accent into the theme once, and the listener below keeps the
            // two in step afterwards.
            theme.accentSetting().set(clickGui.gui.style.accent.get());
            clickGui.gui.style.accent.onChange(
                () -> theme.accentSetting().set(clickGui.gui.style.accent.get()));
            if (clickGui.gui.presets != null) {
                clickGui.gui.presets.effects(this::applyThemeEffects);
                // A family chosen on the Font module's page and the blur values set on the Menu Blur
                // card are the style's, which the config keeps.
                font.getSetting("Font Family").onChange(() -> clickGui.gui.style.family.fromJson(
                        font.getSetting("Font Family").toJson()));
                Module blur = modules.definition("Menu Blur");
                if (blur != null) for (Setting<?> setting : clickGui.gui.style.blurSettings) {
                    Setting<?> own = blur.getSetting(setting.getName());
                    if (own != null) own.onChange(() -> setting.fromJson(own.toJson()));
                }
            }
            // Consumes change flags raised while loading, so the first onTick does not count them
            // as edits.
            modules.consumePreferenceChanges();
            clickGui.setProfiles(config.profiles(modules, clickGui.gui));
            clickGui.applyState();
            // The binding lives in clickGui.gui.menuKey and defaults to right shift. Every write
            // re-runs the unbound check, so setting it to 0 is logged at once.
            menuKey = new ControlKey("Open Neutron Menu", Keyboard.KEY_RSHIFT,
                () -> clickGui.gui.menuKey, value -> {
                    clickGui.gui.menuKey = value;
                    logIfMenuUnbound();
                });
            Module viewer = modules.definition("Replay Viewer");
            // Stays null unless the module is a ReplayViewerModule. registerControls checks it
            // before creating the replay-center key.
            this.replayViewer = viewer instanceof ReplayViewerModule
                ? (ReplayViewerModule) viewer : null;
            if (replayViewer != null)
                replayViewer.setMenuPreferences(clickGui.gui.style,
                    () -> config.requestSave(modules, clickGui.gui));
            logIfMenuUnbound();
            registerControls();
            // Started last; its changes are applied from onTick through applyChanges.
            packageFolder.start();
        } catch (RuntimeException | Error failure) {
            officialPackages.close();
            if (controls != null) controls.remove();
            modules.disableAll();
            throw failure;
        }
    }

    /**
     * Calls after dispose and unknown names are ignored. A successful toggle is persisted.
     */
    @Override public void toggleModule(String name) {
        Module module = modules.get(name);
        if (disposed || module == null) return;
        module.toggle();
        config.requestSave(modules, clickGui.gui);
    }

    public ModuleManager getModuleManager() { return modules; }

    public ClickGui getClickGui() { return clickGui; }

    /**
     * Registered as the presets' effects callback. Each blur setting is copied by name into the
     * Menu Blur module through a JSON round trip, and names the module lacks are skipped; the blur
     * on/off state is then mirrored. The font module is enabled only when the style family is not
     * "Neutron".
     */
    private void applyThemeEffects() {
        MenuStyle style = clickGui.gui.style;
        Module blur = modules.definition("Menu Blur");
        if (blur != null) {
            for (Setting<?> setting : style.blurSettings) {
                Setting<?> target = blur.getSetting(setting.getName());
                if (target != null) ((Setting<Object>) target).fromJson(setting.toJson());
            }
            blur.setEnabled(style.blurEnabled.isOn());
        }
        font.getSetting("Font Family").fromJson(style.family.get());
        font.setEnabled(!"Neutron".equals(style.family.get()));
    }

    /**
     * Unlike the draw paths, this fails loudly. It rethrows the stored init failure or reports
     * disposal; after dispose, rendererFailure is normally null, so the IllegalStateException
     * branch applies.
     */
    public Renderer menuRenderer() {
        if (!ensureRenderer()) {
            if (rendererFailure instanceof Error) throw (Error) rendererFailure;
            if (rendererFailure instanceof RuntimeException) {
                throw (RuntimeException) rendererFailure;
            }
            throw new IllegalStateException("UI is disposed");
        }
        return renderer;
    }

    /**
     * Never triggers initialisation. It returns null before the first successful init and after
     * dispose.
     */
    public FontRenderer tabPingFont() {
        return renderer == null ? null : renderer.value;
    }

    /**
     * Package-private so it can be replaced. ensureRenderer catches and counts whatever it throws.
     */
    Renderer initialiseRenderer() {
        Renderer candidate = new Renderer(theme, game.gameText());
        candidate.init();
        return candidate;
    }

    /**
     * If the first attempt fails, renderer stays null with rendererAttempts at 1, so the next call
     * retries. If the second attempt fails, a diagnostic is logged and no more attempts follow.
     * ThreadDeath and VirtualMachineErrors other than OutOfMemoryError are rethrown after being
     * recorded, and the attempt still counts. On every successful call, the font family is
     * refreshed from the font module.
     */
    private boolean ensureRenderer() {
        if (renderer == null && !disposed && rendererAttempts < MAX_RENDERER_ATTEMPTS) {
            rendererAttempts++;
            try {
                renderer = initialiseRenderer();
                rendererFailure = null;
            } catch (RuntimeException | Error failure) {
                rendererFailure = failure;
                if (failure instanceof ThreadDeath
                    || failure instanceof VirtualMachineError
                    && !(failure instanceof OutOfMemoryError)) throw failure;
                if (rendererAttempts == MAX_RENDERER_ATTEMPTS) {
                    diag("Renderer initialisation failed after "
                        + rendererAttempts + " attempts: " + failure);
                }
            }
        }
        if (renderer == null) return false;
        renderer.textFamily(font.selectedFamily());
        return true;
    }

    /**
     * Runs in this order: profiles, official package reconciliation (which can re-register
     * controls), close detection, ping, binding sync and key presses, folder packages, module
     * ticks, then the save checkpoint.
     */
    @Override public void onTick() {
        if (disposed) return;
        clickGui.tickProfiles();
        refreshOfficialPackages(officialPackages.installed());
        // If the game no longer shows the click GUI but the flag is still set, close handling and
        // its save run from here.
        if (clickGuiWasOpen && !game.isClickGuiOpen()) onClickGuiClosed();
        game.updateServerPing();
        if (controls != null) {
            // A true result from sync is treated as a binding change and persisted.
            if (controls.sync()) config.requestSave(modules, clickGui.gui);
            // Drains every queued press. An unbound key (0) or an open screen consumes the press
            // without opening anything.
            while (controls.consumePress(menuKey)) {
                if (clickGui.gui.menuKey != 0 && !game.isScreenOpen()) game.openClickGui();
            }
            if (replayCenterKey != null) while (controls.consumePress(replayCenterKey)) {
                if (replayCenterKey.configuredCode() != 0 && !game.isScreenOpen())
                    replayViewer.openReplayCenter();
            }
        }
        packageFolder.applyChanges(this::installPackage, this::removePackage);
        modules.onTick();
        // Menu Blur switched on or off from its card is the style's blur, which the config keeps.
        Module blur = modules.definition("Menu Blur");
        if (clickGui.gui.presets != null && blur != null && blur.isConfiguredEnabled() != blurWasOn) {
            blurWasOn = blur.isConfiguredEnabled();
            clickGui.gui.style.blurEnabled.set(blurWasOn);
        }
        // If preferences changed, the counter is reset without being incremented. Otherwise a save
        // is requested on the 600th consecutive tick without one.
        if (modules.consumePreferenceChanges() || ++checkpointTicks >= 600) {
            checkpointTicks = 0;
            config.requestSave(modules, clickGui.gui);
        }
    }

    /**
     * Menu key presses always stop here. The menu opens directly only when no controls are
     * registered, because otherwise onTick opens it through consumePress. The HUD editor key,
     * excluding KEY_NONE, opens the menu and switches to the editor only if the menu actually
     * opened.
     */
    @Override public void onKeyPressed(int keyCode) {
        if (disposed) return;
        if (clickGui.gui.isMenuKey(keyCode)) {
            if (controls == null && !game.isScreenOpen()) game.openClickGui();
            return;
        }

        if (keyCode != Keyboard.KEY_NONE && keyCode == clickGui.gui.hudEditorKey
            && !game.isScreenOpen()) {
            game.openClickGui();
            if (game.isClickGuiOpen()) clickGui.openHudEditor(false);
            return;
        }

        // Modules report through the return value whether a key changed state worth saving.
        if (modules.dispatchKeyPressed(keyCode))
            config.requestSave(modules, clickGui.gui);
    }

    @Override public void renderHud(int width, int height, float partialTicks) {
        // While the HUD editor is open, modules are never drawn here. If Senden is sharing, only
        // capture runs; its callback also skips the modules.
        if (disposed || !game.isInWorld()) return;
        if (clickGui.isEditingHud() && !(senden != null && senden.client.sharing())) return;
        if (!ensureRenderer()) return;

        int[] framebuffer = game.framebufferSize();
        // A zero or negative framebuffer size skips the frame instead of beginning a renderer pass
        // with no area.
        if (framebuffer[0] <= 0 || framebuffer[1] <= 0) return;

        renderer.begin(framebuffer[0], framebuffer[1]);
        try {

            // The callback given to capture draws the modules. modules.onRenderHud is then called
            // directly as well, so it can run twice in one frame if capture invokes the callback.
            if (senden != null) senden.capture(framebuffer[0], framebuffer[1],
                game.isScreenOpen(),
                () -> { if (!clickGui.isEditingHud())
                    modules.onRenderHud(renderer, framebuffer[0], framebuffer[1], partialTicks); });

            if (!clickGui.isEditingHud())
                modules.onRenderHud(renderer, framebuffer[0], framebuffer[1], partialTicks);
        } finally { renderer.end(); }
        // Checked after drawing, so layout migrations raised during this frame are saved.
        saveLayoutMigrations();
    }

    public void captureScreen(Runnable draw) {
        if (senden != null) senden.client.captureScreen(draw);
    }

    /**
     * Draws at most one surface per frame, taking the first that applies: the Senden panel, the
     * emote wheel, then the click GUI. All of them share the scale factors computed below.
     */
    @Override public void renderClickGui(int mouseX, int mouseY, int width, int height,
                                  float partialTicks) {
        if (disposed) return;
        if (!ensureRenderer()) return;

        int[] framebuffer = game.framebufferSize();
        int[] scaled = game.scaledSize();
        if (framebuffer[0] <= 0 || framebuffer[1] <= 0
            || scaled[0] <= 0 || scaled[1] <= 0) return;

        // Example: a framebuffer of 1920x1080 with a scaled size of 960x540 gives 2.0 on both
        // axes, so a mouse at (100,50) maps to (200,100).
        mouseScaleX = (float) framebuffer[0] / (float) scaled[0];
        mouseScaleY = (float) framebuffer[1] / (float) scaled[1];

        // During a public pass or a frame capture, nothing is drawn while the Senden panel or its
        // settings page is showing.
        if (senden != null && (senden.client.publicPass() || FrameCapture.isCapturing())
            && (senden.client.panel() != null || clickGui.showingSendenSettings())) return;

        if (senden != null && senden.client.panel() != null && !clickGui.inSendenSettings()) {
            renderer.begin(framebuffer[0], framebuffer[1]);
            try {
                senden.draw(renderer, framebuffer[0], framebuffer[1],
                    mouseX * mouseScaleX, mouseY * mouseScaleY);
            } finally { renderer.end(); }
            return;
        }

        if (emotes != null && emotes.wheelOpen()) {
            renderer.begin(framebuffer[0], framebuffer[1]);
            try {
                EmoteWheel.draw(renderer, mouseX * mouseScaleX, mouseY * mouseScaleY,
                    framebuffer[0], framebuffer[1]);
            } finally { renderer.end(); }
            return;
        }

        if (!loggedClickGuiDiag) {
            loggedClickGuiDiag = true;
            diag("clickgui first frame: framebuffer=" + framebuffer[0] + "x" + framebuffer[1]
                + " scaled=" + scaled[0] + "x" + scaled[1]
                + " guiScale=" + game.guiScale()
                + " GL=" + safeGlString()
                + " glErr=" + GL11.glGetError());
        }

        // onOpen runs on the first drawn frame rather than when the menu is requested, and only
        // once per opening.
        if (!clickGuiWasOpen) {
            clickGui.onOpen();
            clickGuiWasOpen = true;
        }

        renderer.begin(framebuffer[0], framebuffer[1]);
        try {
            clickGui.render(renderer, anims, mouseX * mouseScaleX, mouseY * mouseScaleY,
                framebuffer[0], framebuffer[1], game.guiScale(), partialTicks);
        } finally { renderer.end(); }
        // While the HUD editor is shown, layout migrations are saved from here, because renderHud
        // returns early in that state.
        if (clickGui.isEditingHud()) saveLayoutMigrations();

        // Deferred to this point so the close requested during render happens after renderer.end.
        if (closeClickGui) {
            closeClickGui = false;
            game.closeScreen();
        }
    }

    /**
     * The Senden panel receives left and right clicks; other buttons are swallowed. For the emote
     * wheel, scale factors are recomputed from current sizes: a left click picks the segment under
     * the cursor, and any other button cancels with choose(null). The click GUI gets clicks only
     * after its first frame.
     */
    @Override public void mouseClicked(int mouseX, int mouseY, int button) {
        if (!disposed && senden != null && senden.client.panel() != null && !clickGui.inSendenSettings()) {
            if (button == 0) senden.client.panel().click(mouseX * mouseScaleX,
                mouseY * mouseScaleY);
            else if (button == 1) senden.client.panel().rightClick(mouseX * mouseScaleX,
                mouseY * mouseScaleY);
            return;
        }
        if (!disposed && emotes != null && emotes.wheelOpen()) {
            int[] size = game.framebufferSize();
            int[] scaled = game.scaledSize();
            if (scaled[0] > 0 && scaled[1] > 0) emotes.choose(button == 0 ? EmoteWheel.hit(
                mouseX * (float) size[0] / scaled[0],
                mouseY * (float) size[1] / scaled[1], size[0], size[1]) : null);
            return;
        }
        if (!disposed && clickGuiWasOpen) clickGui.mouseClicked(mouseX * mouseScaleX, mouseY * mouseScaleY, button);
    }

    /**
     * A left release that the panel reports as changing something is persisted. Releases while the
     * emote wheel is open are dropped.
     */
    @Override public void mouseReleased(int mouseX, int mouseY, int button) {
        if (!disposed && senden != null && senden.client.panel() != null && !clickGui.inSendenSettings()) {
            if (button == 0 && senden.client.panel().release(
                mouseX * mouseScaleX, mouseY * mouseScaleY))
                config.requestSave(modules, clickGui.gui);
            return;
        }
        if (emotes != null && emotes.wheelOpen()) return;
        if (disposed) return;
        clickGui.mouseReleased(mouseX * mouseScaleX, mouseY * mouseScaleY, button);
    }

    /**
     * The panel receives only the sign of the delta, so -120 becomes -1, while the click GUI
     * receives the raw delta.
     */
    @Override public void mouseScrolled(int mouseX, int mouseY, int delta) {
        if (!disposed && senden != null && senden.client.panel() != null && !clickGui.inSendenSettings()) {
            senden.client.panel().scroll(mouseX * mouseScaleX, mouseY * mouseScaleY,
                Integer.signum(delta));
            return;
        }
        if (!disposed && clickGuiWasOpen) clickGui.mouseScrolled(mouseX * mouseScaleX,
            mouseY * mouseScaleY, delta);
    }

    /**
     * Returns true only when the click GUI asks to close, after the screen has been closed. While
     * the Senden panel is up, its open key closes the screen except on auto-repeat, either meta
     * key counts as control, and printable characters are forwarded as text only without control.
     */
    @Override public boolean keyTyped(char character, int keyCode) {
        if (!disposed && senden != null && senden.client.panel() != null && !clickGui.inSendenSettings()) {
            if (senden.isOpenKey(keyCode)) {
                if (!Keyboard.isRepeatEvent()) game.closeScreen();
                return false;
            }
            boolean control = LegacyTextInput.control() || Keyboard.isKeyDown(Keyboard.KEY_LMETA)
                    || Keyboard.isKeyDown(Keyboard.KEY_RMETA);
            senden.client.panel().key(keyCode, control, LegacyTextInput.shift(),
                    Keyboard.isRepeatEvent());
            // The panel is checked again after key() before the character is forwarded.
            if (senden.client.panel() != null && !control && !Character.isISOControl(character))
                senden.client.panel().legacyText(character);
            return false;
        }
        if (disposed) return false;
        if (emotes != null && emotes.wheelOpen()) {
            if (keyCode == Keyboard.KEY_ESCAPE) emotes.choose(null);
            return false;
        }
        if (clickGui.keyTyped(character, keyCode)) {
            game.closeScreen();
            return true;
        }
        return false;
    }

    /**
     * The flag is cleared first so the check in onTick cannot run this again. Closing the Senden
     * panel or the emote wheel returns early without clickGui.onClose or a save. A normal close,
     * including one from the Senden settings page, ends with a synchronous config.save.
     */
    @Override public void onClickGuiClosed() {
        clickGuiWasOpen = false;
        if (clickGui.inSendenSettings() && senden != null) senden.client.dismiss();
        if (!disposed && senden != null && senden.client.panel() != null && !clickGui.inSendenSettings()) {
            senden.client.dismiss();
            return;
        }
        if (emotes != null && emotes.wheelOpen()) {
            emotes.wheelClosed();
            return;
        }
        if (disposed) return;
        clickGui.onClose();
        config.save(modules, clickGui.gui);
    }

    /**
     * After dispose, this completes immediately with UNAVAILABLE instead of touching config.
     */
    private CompletableFuture<SaveResult> requestManualSave() {
        return disposed ? CompletableFuture.completedFuture(SaveResult.UNAVAILABLE)
            : config.requestManualSaveResult(modules, clickGui.gui);
    }

    /**
     * Returns false after dispose; otherwise it returns whatever saveManually reports.
     */
    public boolean saveSettings() {
        return !disposed && config.saveManually(modules, clickGui.gui);
    }

    @Override public void onResourceReload() { clickGui.releaseWardrobePreview(); }

    /**
     * Binding and profile state are flushed before config.finish, so the final write includes
     * them. The disposed flag is set before modules are disabled. The renderer is released last
     * and nulled, so tabPingFont returns null and ensureRenderer will not rebuild it.
     */
    @Override public void dispose() {
        if (disposed) return;
        if (controls != null) controls.sync();
        clickGui.finishProfiles();
        config.finish(modules, clickGui.gui);
        officialPackages.close();
        packageFolder.close();
        game.stopServerPing();
        if (controls != null) controls.remove();
        disposed = true;
        modules.disableAll();
        clickGui.releaseWardrobePreview();
        if (renderer != null) {
            renderer.dispose();
            renderer = null;
        }
    }

    /**
     * Rebuilds the key list each time. The menu key is always included, Zoom's hold key only while
     * a Zoom module exists, and the replay-center key only while its package is installed.
     * Resetting replayCenterKey first makes onTick stop polling it once the package is gone.
     */
    private void registerControls() {
        List<ControlKey> keys = new ArrayList<>();
        keys.add(menuKey);
        Module zoom = modules.get("Zoom");
        if (zoom != null) {
            KeybindSetting hold =
                (KeybindSetting) zoom.getSetting("Hold Key");
            // Binds through the setting's getter and setter, so the controls screen and the module
            // setting share one value. This assumes "Hold Key" is a KeybindSetting.
            keys.add(new ControlKey("Zoom", hold.defaultKey(), hold::get, hold::set));
        }
        replayCenterKey = null;
        if (replayViewer != null && replayViewer.isPackageInstalled()) {
            KeybindSetting center = replayViewer.openCenterKey;
            replayCenterKey = new ControlKey("Open Replay Center",
                center.defaultKey(), center::get, center::set);
            keys.add(replayCenterKey);
        }
        controls = game.registerControls(
            keys.toArray(new ControlKey[0]));
    }

    /**
     * Does nothing unless the installed set differs. Controls are re-registered only when the
     * key-bearing modules changed: either the Zoom instance differs, or the replay package's
     * install state no longer matches whether a replay key exists. Pending binding edits are
     * synced and saved before the old handle is removed.
     */
    void refreshOfficialPackages(java.util.Set<String> next) {
        if (!modules.officialPackagesChanged(next)) return;
        Module priorZoom = modules.get("Zoom");
        boolean hadReplayKey = replayCenterKey != null;
        modules.reconcileOfficialPackages(next);
        clickGui.packagesChanged();
        if (priorZoom != modules.get("Zoom")
            || hadReplayKey != (replayViewer != null && replayViewer.isPackageInstalled())) {
            if (controls != null) {
                if (controls.sync()) config.requestSave(modules, clickGui.gui);
                controls.remove();
                controls = null;
            }
            registerControls();
        }
    }

    /**
     * Only folder package HUDs are removed; a non-package module with the same id is left alone.
     * The save is requested while the module is still registered, and config forgets it only after
     * unregistering.
     */
    private void removePackage(String id) {
        Module old = modules.get(id);
        if (!(old instanceof PackageHud)) return;
        config.requestSave(modules, clickGui.gui);
        clickGui.packageRemoved(old);
        modules.unregister(old);
        clickGui.refreshMenuLinks();
        config.forgetModule(old);
    }

    /**
     * Existing package HUDs are updated in place. A new one has its saved settings restored before
     * it is registered. An id already taken by a non-package module is ignored.
     */
    private void installPackage(HudPackage spec) {
        Module module = modules.get(spec.id);
        if (module instanceof PackageHud) ((PackageHud) module).update(spec);
        else if (module == null) {
            PackageHud added = new PackageHud(game, spec);
            config.restoreModule(added);
            modules.register(added);
            clickGui.refreshMenuLinks();
        }
    }

    private void logIfMenuUnbound() {
        if (clickGui.gui.menuKey == 0) {
            diag("Open Neutron Menu is unbound. Assign a key in "
                + "Options > Controls > Neutron.");
        }
    }

    /**
     * Uses |= instead of || so every overlay's consumeLayoutMigration runs and clears its flag,
     * even after one has reported a change. A single save then covers all of them.
     */
    private void saveLayoutMigrations() {
        boolean changed = false;
        for (Module module : modules.getModules()) {
            if (module instanceof HudOverlayModule) {
                changed |= ((HudOverlayModule) module).consumeLayoutMigration();
            }
        }
        if (changed) config.requestSave(modules, clickGui.gui);
    }

    /**
     * Catches Throwable so a missing context or driver error becomes text in the diagnostic line
     * instead of breaking the first click-GUI frame.
     */
    private static String safeGlString() {
        try { return GL11.glGetString(GL11.GL_VERSION) + " / " + GL11.glGetString(GL11.GL_RENDERER); }
        catch (Throwable t) { return "unavailable (" + t + ")"; }
    }

    /**
     * Always prints to standard output, then appends a timestamped UTF-8 line to neutron.log under
     * the config root, creating the directory if needed. Any failure while writing the file is
     * swallowed, so logging never interrupts the caller.
     */
    private static void diag(String message) {
        String line = "[Neutron] [ui] " + message;
        System.out.println(line);
        try {
            Path dir = ConfigPaths.defaultRoot();
            DocumentFiles.ensureDirectory(dir);
            Files.write(dir.resolve("neutron.log"),
                (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                    + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable ignored) {}
    }
}
