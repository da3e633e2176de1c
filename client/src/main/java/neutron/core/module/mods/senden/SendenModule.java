/*
 * Connects a SendenClient to the game's module system. The settings registered here are pushed
 * into the client on every tick, and the client's own volume and quality picks are written back
 * into those settings. The HUD draw, key presses and the ClickGUI draw all forward to the client
 * and its panel. onKeyPressed and draw read fields of gui, so menuSettings must have run before
 * either of them. Remote screen-share video is drawn through one VideoTexture, which is closed
 * whenever no frame is shown or the module is disabled.
 */
package neutron.core.module.mods.senden;

import neutron.core.features.senden.SendenClient;
import neutron.core.features.senden.SendenPanel;
import neutron.core.features.senden.ShareQuality;
import neutron.core.features.senden.VideoFrame;
import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.module.Category;
import neutron.core.module.config.Config;
import neutron.core.module.hud.HudOverlayModule;
import neutron.core.module.hud.HudPlacement;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.replay.export.FrameCapture;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.render.MenuCanvas;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.render.VideoTexture;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

/**
 * Senden in the game: a client-drawn panel in the ClickGUI, message toasts in the HUD and the
 * sharing indicator.
 */
public final class SendenModule extends HudOverlayModule {
    private final BoolSetting show = register(new BoolSetting("Screen share", true));
    /**
     * The shared-screen box is offset (-10, 40) from the top-right anchor and is shown only while
     * show is on.
     */
    private final HudPlacement screen = addPlacement("Screen share",
                    HudLayout.Anchor.TOP_RIGHT, -10, 40, show);

    private final BoolSetting showParticipants = register(new BoolSetting("Call participants", false));
    /**
     * The roster box is offset (10, 48) from the top-left anchor and is off by default, since
     * showParticipants starts false.
     */
    private final HudPlacement participants = addPlacement("Call participants",
            HudLayout.Anchor.TOP_LEFT, 10, 48, showParticipants);

    /** Panel-only scale, applied on top of the interface scale. */
    private final NumberSetting panelScale = register(new NumberSetting("Panel scale (%)", 50, 200, 5, 100));
    /**
     * Height and fps are combined into one ShareQuality on every tick. Both are overwritten when
     * the client reports a quality pick.
     */
    private final NumberSetting height = register(new NumberSetting("Share height", 720, 1440, 360, 720));

    private final ModeSetting fps = register(new ModeSetting("Share FPS",
            new String[]{"15", "30", "60"}, "15"));
    /**
     * Holds the uploaded remote frame between HUD draws. drawHud closes it as soon as no frame is
     * visible.
     */
    private final VideoTexture texture = new VideoTexture();

    @Override
    public HudPreview example(Renderer renderer, HudPlacement placement) {
        MenuCanvas canvas = new MenuCanvas(renderer);
        // On the public pass the preview is an empty 256 by 144 box (256 * 9 / 16), so no example
        // content is drawn there.
        if (client.publicPass()) return new HudPreview(256, 256 * 9f / 16, () -> {});
        return placement == participants
                ? SendenClient.participantExample(canvas, renderer.theme.accent())
                : SendenClient.preview(canvas);
    }

    /** Captures the shared frame, loading capture classes through this module's class loader. */
    public void capture(int width, int height, boolean screenOpen, Runnable sharedHud) {
        // The loader is handed over as a method reference, so the client asks for it only when it
        // needs one.
        client.capture(width, height, getClass()::getClassLoader, screenOpen, sharedHud);
    }

    public final SendenClient client = new SendenClient();
    private final KeybindSetting open = register(new KeybindSetting("Open Chat Key", 65));
    /**
     * The last sampled mouse position. onTick compares against it to detect movement.
     */
    private int mouseX, mouseY;
    private final KeybindSetting talk = register(new KeybindSetting("Push to Talk Key", 0));
    private final ModeSetting inputMode = register(new ModeSetting("Voice input", new String[]{"Use key binding", "Voice activity", "Push to talk"}, "Use key binding"));
    private final ModeSetting audioRate = register(new ModeSetting("Call bitrate (kbps)", SendenClient.AUDIO_RATES.toArray(new String[0]), "48"));
    private final BoolSetting suppressNoise = register(new BoolSetting("Call noise suppression", true));
    private final BoolSetting toasts = register(new BoolSetting("Message Toasts", true));
    private final BoolSetting sounds = register(new BoolSetting("Notification Sounds", true));
    private final NumberSetting volume = register(new NumberSetting("Notification Volume", 0, 100, 1, 100));

    /** The menu's GUI state; null until the menu hands it over. */
    private Config.GuiState gui;

    public void menuSettings(Config.GuiState gui) {
        this.gui = gui;
    }

    @Override
    protected void drawHud(Renderer renderer, int width, int height, float partialTicks) {
        // Returning on the public pass keeps the indicator, the toasts, the roster and the video
        // out of that pass.
        if (client.publicPass()) return;
        // Nothing is drawn into frames captured for a recording.
        if (FrameCapture.isCapturing()) return;
        MenuCanvas canvas = new MenuCanvas(renderer);
        client.sharingIndicator(canvas);
        if (gui != null) {
            // Toasts and the other panel HUD are drawn only after the menu has supplied its GUI
            // state.
            client.hud(canvas, width, height, gui.style, renderer.theme.accent(),
                    gui.interfaceScale.factor());
        }
        if (participants.visible()) {
            HudPreview roster = client.participants(canvas, renderer.theme.accent(),
                    localWidth -> participants.boxWidth(localWidth) * participants.scale().getFloat());
            if (roster != null) {
                participants.begin(width, height, roster.width, roster.height);
                // end runs in finally, so a failing draw still closes the placement's begin.
                try { roster.draw(canvas, 0, 0, roster.width, roster.height); } finally { participants.end(); }
            }
        }
        VideoFrame frame = client.remoteFrame();
        // With no frame, or the box hidden, the texture is released. The next visible frame is
        // uploaded again.
        if (frame == null || !screen.visible()) {
            texture.close();
            return;
        }
        // The width is fixed at 256 and the aspect ratio is kept. A 1920x1080 frame gives 256 *
        // 1080 / 1920 = 144.
        float h = 256f * frame.image.getHeight() / frame.image.getWidth();
        screen.begin(width, height, 256, h);
        try {
            texture.draw(frame.image, 256, h);
        } finally {
            screen.end();
        }
    }

    public SendenModule(GameAccess game) {
        super(game, "Senden", "Direct messages, groups and server channels on Senden.", Category.MISC);
        // game may be null here. The directory is passed only when a game is given.
        if (game != null) client.gameDirectory(game.gameDirectory());
        // Picks made in the client are written into the settings, so the next onTick pushes them
        // back unchanged.
        client.onVolumeSelected(selected -> volume.set((double) selected));
        client.onQualitySelected(quality -> {
            height.set((double) quality.height);
            fps.set(String.valueOf(quality.fps));
        });
    }

    @Override
    public void onTick() {
        // Every setting is pushed again on every tick, so a change in the menu reaches the client
        // within one tick.
        client.videoSettings(ShareQuality.from(height.get(), fps.get()));
        client.notifications(toasts.isOn(), sounds.isOn(), volume.get().intValue());
        if (Display.isCreated()) client.focus(Display.isActive());
        int binding = talk.get();
        // A binding of 1 to 255 is a keyboard key, and -100 to -1 is mouse button binding + 100
        // (for example -99 means button 1). 0 is unbound and is never held. Each device must
        // exist, and the button must be below the button count.
        boolean held = (binding > 0 && binding < 256 && Keyboard.isCreated() && Keyboard.isKeyDown(binding))
                || (binding < 0 && binding >= -100 && Mouse.isCreated() && (binding + 100) < Mouse.getButtonCount()
                && Mouse.isButtonDown(binding + 100));
        client.audioProfile(audioRate.get(), suppressNoise.isOn());
        client.pushToTalk(inputMode.get(), binding, held);
        // Mouse movement counts as input.
        if (Mouse.isCreated()) {
            int x = Mouse.getX();
            int y = Mouse.getY();
            // Any change in position counts as input, even one pixel.
            if (x != mouseX || y != mouseY) client.input();
            mouseX = x;
            mouseY = y;
        }
        // Feed the view direction only while the client asks for it.
        if (client.sampleLook() && game != null) {
            PlayerState state = game.playerState();
            if (state != null) {
                // Only yaw is passed; pitch is always 0 here.
                client.look(state.yaw, 0);
            }
        }
        client.tick();
    }

    /** Opens the Senden panel over the ClickGUI when the open key is pressed and no screen is open. */
    public void onKeyPressed(int key) {
        // Every key press counts as input, before the open-key filter.
        client.input();
        // Returns for an unbound key, for any other key, or while a screen is already open.
        if (key == 0 || key != open.get() || game.isScreenOpen()) return;
        // No clipboard is given. The panel window state comes from the menu's GUI state.
        client.open(game::openClickGui, game::closeScreen, null, gui.sendenWindow);
        // If the ClickGUI did not end up open, the panel is dismissed again.
        if (!game.isClickGuiOpen()) client.dismiss();
    }

    @Override
    protected void onDisable() {
        // Switching the module off closes the menu too while the panel is open in it.
        boolean open = client.panel() != null;
        // open is true only while a panel exists. The menu is closed only if it is the ClickGUI.
        if (open && game != null && game.isClickGuiOpen()) game.closeScreen();
        client.close();
        texture.close();
    }

    public boolean isOpenKey(int key) {
        // 0 means unbound, so an unbound key never matches.
        return key != 0 && key == open.get();
    }

    public void draw(Renderer renderer, int w, int h, float mx, float my) {
        SendenPanel panel = client.panel();
        if (panel == null) return;
        // The panel scale percentage becomes a factor on top of the interface scale. For example,
        // 150 gives 1.5.
        panel.draw(new MenuCanvas(renderer), w, h, mx, my, gui.style, renderer.theme.accent(),
                gui.interfaceScale.factor(), panelScale.getFloat() / 100f);
    }

}
