/*
 * Runs the same SendenClient as a portable module behind a VersionAdapter. Settings arrive as a
 * plain map in configure. The panel is driven by ClickGUI screen events (key, text, pointer,
 * scroll, draw) through the adapter. The HUD draws the sharing indicator, toasts, the call roster
 * and remote video in two HudPlacements, which read and write through a live view of whichever map
 * configure last installed. The client's picks and panel moves update that map or the window and
 * are reported through save. Anything that must stay out of shared frames goes through localOnly.
 */
package neutron.core.portable.senden;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import neutron.core.features.senden.SendenClient;
import neutron.core.features.senden.SendenWindow;
import neutron.core.features.senden.ShareQuality;
import neutron.core.features.senden.VideoFrame;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.session.SessionScreen;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.theme.MenuStyle;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.ScreenKind;
import neutron.spi.VersionAdapter;
import neutron.spi.port.GameFrameCapture;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.TextClipboard;
import neutron.spi.port.TextEditor;
import neutron.spi.state.PlayerState;

/**
 * Senden as a portable module: the chat panel over the ClickGUI, its text entry, screen capture
 * and the HUD placements for the shared screen and the call participants.
 */
public final class PortableSenden implements PortableModule, SessionScreen, TextEditor {
    /**
     * One descriptor is shared by every instance.
     */
    private static final PortableModuleDescriptor DESCRIPTOR = PortableModuleDescriptor.forModule("Senden");

    private final VersionAdapter adapter;
    private final SendenClient client = new SendenClient();
    /**
     * Matches the fallback in configure. talk stays 0, meaning unbound, until configure reads a
     * key.
     */
    private int open = 65;
    private int talk;
    /** Native frame capture if the game provides it; null otherwise. */
    private final GameFrameCapture nativeFrames;
    /** The game's class loader, lent to captures. */
    private final Supplier<ClassLoader> gameLoader;

    private final HudPlacement placement, participants;
    /**
     * A factor, where 1 means 100%. configure keeps it between 0.5 and 2.
     */
    private float panelScale = 1f;
    /** The module's live settings. */
    private Map<String, Object> settings = Collections.emptyMap();
    /** Releases the texture of the last drawn video frame. */
    private Runnable releaseVideo;

    private final SendenWindow window = new SendenWindow();
    /**
     * Set when a panel release reports a move. Cleared on load and whenever a screen closes.
     */
    private boolean windowChanged;
    private final Runnable save;

    private final MenuStyle style;
    private final IntSupplier accent;
    private final DoubleSupplier interfaceScale;

    public PortableSenden(VersionAdapter adapter, MenuStyle style,
                          IntSupplier accent, DoubleSupplier interfaceScale,
                          Supplier<ClassLoader> gameLoader, Runnable save) {
        this.save = save;
        this.gameLoader = gameLoader;
        // A feature the adapter lacks becomes null. localOnly checks for that.
        this.nativeFrames = adapter.feature(GameFrameCapture.class).orElse(null);
        client.nativeCapture(nativeFrames);
        // The view looks up the settings field on every call rather than holding one map, so the
        // placements follow each new map that configure installs.
        Map<String, Object> live = new AbstractMap<String, Object>() {
            @Override public Set<Map.Entry<String, Object>> entrySet() { return settings.entrySet(); }
            @Override public Object get(Object key) { return settings.get(key); }
            @Override public Object put(String key, Object value) { return settings.put(key, value); }
            @Override public Object remove(Object key) { return settings.remove(key); }
        };
        this.placement = new HudPlacement("Senden", "Screen share", live,
                HudLayout.Anchor.TOP_RIGHT, -10, 40);
        // Previews go through localPreview so they stay out of shared frames.
        placement.preview(canvas -> localPreview(canvas, SendenClient.preview(canvas)));
        this.participants = new HudPlacement("Senden", "Call participants", live,
                HudLayout.Anchor.TOP_LEFT, 10, 48);
        participants.preview(canvas -> localPreview(canvas,
                SendenClient.participantExample(canvas, accent.getAsInt())));
        // The volume is stored as a Double, like the other numeric settings, and saved at once.
        client.onVolumeSelected(selected -> { settings.put("Notification Volume", (double) selected); save.run(); });
        client.onQualitySelected(quality -> {
            settings.put("Share height", (double) quality.height);
            settings.put("Share FPS", String.valueOf(quality.fps));
            save.run();
        });

        this.style = style;
        this.accent = accent;
        this.interfaceScale = interfaceScale;
        this.adapter = adapter;
        adapter.feature(PlaytimeAccess.class).ifPresent(port -> client.gameDirectory(port.gameDirectory()));
    }

    /** Loads the panel window state from the GUI settings. */
    public void loadGui(Map<String, Object> gui) {
        window.load(gui);
        // A freshly loaded window counts as unchanged.
        windowChanged = false;
    }

    /** Whether the panel window changed since it was loaded. */
    public boolean windowChanged() {
        return windowChanged;
    }

    public void saveGui(Map<String, Object> gui) {
        window.save(gui);
    }

    public void onOpenSettings(Runnable action) {
        client.onOpenSettings(action);
    }

    /** Passes window focus on to the client. */
    public void focus(boolean focused) {
        client.focus(focused);
    }

    /** Reports user input to the client. */
    public void input() {
        client.input();
    }

    // ---- text entry ----------------------------------------------------------------

    public boolean visible() {
        return client.panel() != null;
    }

    public TextEditor.Mode editorMode() {
        // Text entry is reported only while the panel is open and editing.
        return visible() && client.panel().editing() ? TextEditor.Mode.TEXT : TextEditor.Mode.NONE;
    }

    public TextEditor.Caret caret() {
        return visible() ? client.panel().caret() : null;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    // ---- settings ------------------------------------------------------------------

    @Override
    public void configure(Map<String, Object> settings) {
        this.settings = settings;
        // The roster placement defaults to off when the key is missing.
        settings.putIfAbsent("Call participants", false);
        // Migration runs before the height and FPS are read, so the values read are the migrated
        // ones.
        ShareQuality.migrate(settings);
        ShareQuality q = ShareQuality.from(settings.get("Share height"), settings.get("Share FPS"));
        client.videoSettings(q);
        client.audioProfile(settings.get("Call bitrate (kbps)"),
                !Boolean.FALSE.equals(settings.get("Call noise suppression")));
        Object scale = settings.get("Panel scale (%)");
        float percent = scale instanceof Number ? ((Number) scale).floatValue() : 100f;
        // The value is clamped to 50 to 200 and divided by 100: 300 gives 2, 30 gives 0.5. NaN or
        // an infinity gives 1, and a missing value gives 1 as well.
        this.panelScale = Float.isFinite(percent) ? Math.max(50f, Math.min(200f, percent)) / 100f : 1f;
        Object volume = settings.get("Notification Volume");
        client.notifications(!Boolean.FALSE.equals(settings.get("Message Toasts")),
                !Boolean.FALSE.equals(settings.get("Notification Sounds")),
                volume instanceof Number ? ((Number) volume).intValue() : 100);
        Object ptt = settings.get("Push to Talk Key");
        // Non-number values fall back to 0 (unbound) for talk and 65 for open.
        this.talk = ptt instanceof Number ? ((Number) ptt).intValue() : 0;
        Object key = settings.get("Open Chat Key");
        this.open = key instanceof Number ? ((Number) key).intValue() : 65;
    }

    @Override
    public boolean claimsGameplayKey(int key) {
        return key != 0 && key == open;
    }

    @Override
    public void key(int key, boolean pressed, boolean repeat) {
        // Reacts only to a fresh, non-repeated press of the open key while no screen is open.
        if (!pressed || repeat || !claimsGameplayKey(key) || adapter.game().isScreenOpen()) return;
        // Files dropped on the menu while the panel is open go to the panel.
        client.open(() -> adapter.screens().open(ScreenKind.CLICK_GUI),
                () -> adapter.screens().closeIfCurrent(ScreenKind.CLICK_GUI),
                adapter.screens() instanceof TextClipboard ? (TextClipboard) adapter.screens() : null,
                window);
        // The file-drop handler checks visible() when files arrive, so a drop after the panel
        // closes is ignored.
        if (adapter.screens().isCurrent(ScreenKind.CLICK_GUI)) {
            adapter.screens().onFilesDropped(paths -> { if (visible()) client.panel().drop(paths); });
        } else {
            client.dismiss();
        }
    }

    /** Wraps a preview so that it is drawn local-only, see {@link #localOnly}. */
    private HudPreview localPreview(Canvas canvas, HudPreview preview) {
        // Same size as the wrapped preview. Only the draw is deferred through localOnly.
        return new HudPreview(preview.width, preview.height,
                () -> localOnly(() -> preview.draw(canvas, 0, 0, preview.width, preview.height)));
    }

    /**
     * Draws content that must stay out of shared frames: nothing on the public pass, and while
     * sharing through native capture the draw is kept off the captured frame.
     */
    public void localOnly(Runnable draw) {
        if (client.publicPass()) return;
        // With native capture and an active share, the capture port keeps the draw off the
        // captured frame. Otherwise it is drawn directly.
        if (nativeFrames != null && sharing()) nativeFrames.localOnly(draw);
        else draw.run();
    }

    public boolean sharing() {
        return client.sharing();
    }

    /** Hands the client the screen draw to capture while the menu is open. */
    public void captureScreen(Runnable screen) {
        client.captureScreen(screen);
    }

    // ---- capture participant -------------------------------------------------------

    /** Captures the current frame for sharing. */
    public void capture(Frame frame, Runnable sharedHud) {
        // Passes pixel size, the game's class loader and whether a screen is open.
        client.capture(frame.pixelWidth(), frame.pixelHeight(), gameLoader,
                adapter.game().isScreenOpen(), sharedHud);
    }

    // ---- overlay -------------------------------------------------------------------

    public void hud(Canvas canvas, Frame frame) {
        client.sharingIndicator(canvas);
        client.hud(canvas, frame.pixelWidth(), frame.pixelHeight(),
                style, accent.getAsInt(), (float) interfaceScale.getAsDouble());
        // Each placement's measurement is cleared every frame before its optional draw.
        participants.clearMeasurement();
        if (participants.visible()) {
            HudPreview roster = client.participants(canvas, accent.getAsInt(),
                    width -> participants.boxWidth(width) * participants.scale());
            if (roster != null) participants.drawBox(canvas, frame, roster.width, roster.height,
                    () -> roster.draw(canvas, 0, 0, roster.width, roster.height));
        }
        placement.clearMeasurement();
        VideoFrame remote = client.remoteFrame();
        if (remote != null && placement.visible()) {
            float h = 256f * remote.image.getHeight() / remote.image.getWidth();
            placement.drawBox(canvas, frame, 256f, h, () ->
                    releaseVideo = canvas.videoFrame(remote.image, 0, 0, 256f, h));
        } else {
            // No frame, or a hidden box, releases the last texture.
            clearVideo();
        }
    }

    public List<HudPlacement> hudPlacements() {
        return Arrays.asList(placement, participants);
    }

    // ---- ticking -------------------------------------------------------------------

    public void tick() {
        // A key counts as held only when bound and the adapter reports it down.
        client.pushToTalk(settings.get("Voice input"), talk,
                talk != 0 && adapter.input().down(talk));
        if (client.sampleLook()) {
            PlayerState state = adapter.game().playerState();
            if (state != null) {
                client.look(state.yaw, state.pitch);
            }
        }
        // The client tick runs last, after push-to-talk and look samples are in.
        client.tick();
    }

    private void clearVideo() {
        if (releaseVideo != null) {
            releaseVideo.run();
        }
        // Reset so a release runs at most once.
        releaseVideo = null;
    }

    @Override
    public void disable() {
        clearVideo();
        // The drop handler is cleared and the ClickGUI closed only while the panel is open. The
        // client is closed in every case.
        if (visible()) {
            adapter.screens().onFilesDropped(null);
            adapter.screens().closeIfCurrent(ScreenKind.CLICK_GUI);
        }
        client.close();
    }

    public void detach() { disable(); }

    @Override
    public void closed(ScreenKind kind) {
        // Any screen closing clears the drop handler, dismisses the panel and resets
        // windowChanged.
        adapter.screens().onFilesDropped(null);
        client.dismiss();
        windowChanged = false;
    }

    @Override
    public void draw(ScreenKind kind, Canvas canvas, Frame frame, float mx, float my) {
        if (!visible()) return;
        client.panel().draw(canvas, frame.pixelWidth(), frame.pixelHeight(), mx, my,
                style, accent.getAsInt(), (float) interfaceScale.getAsDouble(), panelScale);
    }

    @Override
    public void key(ScreenKind kind, int key, boolean pressed, boolean repeat, int mods) {
        if (!visible() || !pressed) return;
        if (claimsGameplayKey(key)) {
            // The open key toggles the menu shut on a fresh press. Repeats are swallowed, and the
            // key never reaches the panel.
            if (!repeat) adapter.screens().closeIfCurrent(ScreenKind.CLICK_GUI);
            return;
        }
        // Modifier bits: 0xa for Control or Super, 1 for Shift.
        client.panel().key(key, (mods & 0xa) != 0, (mods & 1) != 0, repeat);
    }

    @Override
    public void text(ScreenKind kind, int cp) {
        if (visible()) client.panel().text(cp);
    }

    @Override
    public void pointer(ScreenKind kind, float x, float y, int button, boolean pressed) {
        if (!visible()) return;
        // Left press clicks. Left release saves only when the panel reports that its window
        // changed.
        if (button == 0) {
            if (pressed) {
                client.panel().click(x, y);
            } else if (client.panel().release(x, y)) {
                windowChanged = true;
                save.run();
            }
            return;
        }
        // Only a right-button press is forwarded. Other buttons and releases are ignored.
        if (pressed && button == 1) client.panel().rightClick(x, y);
    }

    @Override
    public void scroll(ScreenKind kind, float x, float y, double lines) {
        // Scroll is reduced to its sign, so 3.0 gives 1, -0.5 gives -1 and 0 gives 0.
        if (visible()) client.panel().scroll(x, y, (int) Math.signum(lines));
    }
}
