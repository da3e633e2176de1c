/*
 * The Replay Viewer: the Replay Center screen lists the replays in the game folder's replays
 * folder (from Replay Mod and Rewind) and opens one, which replaces the world with the replay's
 * world, fed through the game bridge's playback connection. In a replay the same screen shows the
 * playback controls: play and pause, speed, a timeline to seek on, export and exit. With the
 * screen closed the camera flies freely (WASD, space, shift; the wheel sets its speed). Export
 * plays on from the current time and writes one picture per game tick (20 per replay second)
 * through FrameCapture.
 */
package neutron.core.module.mods.replayview;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.replay.ReplayFile;
import neutron.core.replay.export.FrameCapture;
import neutron.core.replay.spi.GameBridge;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;

/** The Replay Center and replay playback. */
public class ReplayViewerModule extends Module {
    /** Milliseconds of replay per exported picture: one game tick. */
    static final int EXPORT_STEP = 50;
    /** Seconds the arrow keys seek. */
    static final int SEEK_STEP = 5000;
    /** Ticks between two looks at the replays folder for the menu button's notice. */
    static final int NOTICE_INTERVAL = 100;

    /** Opens the Replay Center; NeutronUi puts it in the game's controls. */
    public final KeybindSetting openCenterKey = register(new KeybindSetting("Open Replay Center", Keyboard.KEY_NONE));
    public final BoolSetting hideHud = register(new BoolSetting("Hide HUD In Replays", true));

    private final GameBridge bridge;
    private final Consumer<String> log;

    private MenuStyle style;
    private Runnable savePreferences;
    private Renderer renderer;

    private List<ReplayFile.Entry> entries = Collections.emptyList();
    private int selected = -1;
    private int scrollRow;
    /** Hit areas of the last drawn screen, in framebuffer pixels. */
    private final List<Hit> hits = new ArrayList<>();
    private float timelineX, timelineW;
    private boolean draggingTimeline;
    private float dragFraction;

    private Session session;
    private long lastAdvance;
    private long cameraTime = System.nanoTime();
    private FrameCapture capture;
    /** Export waits one tick after closing the screen, so the first picture has no screen on it. */
    private boolean exportWarmup;

    private long centerOpenedAt = System.currentTimeMillis();
    private int noticeTicks;
    private String notice = "Replays";

    /** One open replay. */
    private final class Session implements ReplayTimeline.Sink {
        final String name;
        final ReplayFile.Recording recording;
        GameBridge.Playback playback;
        final ReplayTimeline timeline;
        final ReplayCamera camera;

        Session(String name, ReplayFile.Recording recording) throws ReflectiveOperationException {
            this.name = name;
            this.recording = recording;
            this.playback = bridge.startPlayback();
            this.timeline = new ReplayTimeline(recording.frames, recording.meta.duration, this);
            this.camera = new ReplayCamera(recording.meta.cameraStart);
        }

        @Override
        public void restart() throws ReflectiveOperationException {
            playback.close();
            playback = bridge.startPlayback();
        }

        @Override
        public void deliver(byte[] frame) throws ReflectiveOperationException {
            playback.deliver(frame);
        }
    }

    private static final class Hit {
        final float x, y, w, h;
        final Runnable action;

        Hit(float x, float y, float w, float h, Runnable action) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }

        boolean contains(float px, float py) { return px >= x && py >= y && px < x + w && py < y + h; }
    }

    public ReplayViewerModule(GameAccess game, GameBridge bridge, Consumer<String> log) {
        super(game, "Replay Viewer", "Watch your replays in the Replay Center", Category.MISC, true);
        this.bridge = bridge;
        this.log = log == null ? message -> {} : log;
    }

    /** The menu's look for the Replay Center, and how to save a preference changed there. */
    public void setMenuPreferences(MenuStyle style, Runnable save) {
        this.style = style;
        this.savePreferences = save;
    }

    /**
     * The Replay Center button's label on the main menu: "Replays", with the number of replays
     * saved since the center was last opened.
     */
    public String replayNotice() {
        if (noticeTicks-- <= 0) {
            noticeTicks = NOTICE_INTERVAL;
            int fresh = 0;
            for (ReplayFile.Entry entry : ReplayFile.list(folder())) if (entry.meta.date > centerOpenedAt) fresh++;
            notice = fresh == 0 ? "Replays" : "Replays (" + fresh + " new)";
        }
        return notice;
    }

    /** Shows the Replay Center, or the playback controls while in a replay. */
    public void openReplayCenter() {
        if (bridge == null) {
            log.accept("Replay Viewer: this game offers no replay support");
            return;
        }
        if (!isEnabled()) setEnabled(true);
        if (session == null) {
            entries = ReplayFile.list(folder());
            selected = entries.isEmpty() ? -1 : 0;
            scrollRow = 0;
            centerOpenedAt = System.currentTimeMillis();
            notice = "Replays";
        }
        bridge.showScreen(null);
    }

    public boolean inReplay() { return session != null; }

    /** The replay camera, or null outside a replay. */
    public ReplayCamera camera() { return session == null ? null : session.camera; }

    /** True while the vanilla HUD should not be drawn. */
    public boolean hideVanillaHud() { return session != null && hideHud.isOn(); }

    /** True while the world should stand still: a paused replay. */
    public boolean skipWorldTick(Object world) {
        return isEnabled() && session != null && session.timeline.paused() && capture == null;
    }

    /** Moves the replay on to the time of this frame. */
    public void renderWorld(float partialTicks) {
        advance();
    }

    /** Flies the camera with the movement keys and keeps the replay player on it. */
    public void updateRenderCamera() {
        if (session == null) return;
        double[] pose = session.playback.cameraPose();
        if (pose == null) return;
        ReplayCamera camera = session.camera;
        if (!camera.placed()) camera.place(pose[0], pose[1], pose[2]);
        long now = System.nanoTime();
        double seconds = Math.min(0.1, (now - cameraTime) / 1e9);
        cameraTime = now;
        if (game != null && !game.isScreenOpen()) {
            camera.move(keys(Keyboard.KEY_W, Keyboard.KEY_S), keys(Keyboard.KEY_A, Keyboard.KEY_D),
                    keys(Keyboard.KEY_SPACE, Keyboard.KEY_LSHIFT), (float) pose[3], seconds);
        }
        session.playback.placeCamera(camera.x(), camera.y(), camera.z(), (float) pose[3], (float) pose[4]);
        try {
            session.playback.discardOutbound();
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Nothing reads the outbound queue; a failure to empty it only costs memory.
        }
    }

    private static int keys(int positive, int negative) {
        return (Keyboard.isKeyDown(positive) ? 1 : 0) - (Keyboard.isKeyDown(negative) ? 1 : 0);
    }

    @Override
    public void onTick() {
        if (session == null) return;
        if (capture != null || exportWarmup) {
            exportTick();
            return;
        }
        advance();
    }

    @Override
    protected void onDisable() {
        closeReplay();
    }

    @Override
    protected void onPackageRemoved() {
        closeReplay();
    }

    // Playback.

    /** Opens a replay file and starts playing it from the beginning. */
    void open(ReplayFile.Entry entry) {
        // The replay replaces the world, so a live game has to be left first.
        if (session == null && game != null && game.isInWorld()) {
            log.accept("Replay Viewer: leave the world before opening a replay");
            return;
        }
        closeReplay();
        try {
            ReplayFile.Recording recording = ReplayFile.read(entry.file);
            session = new Session(entry.name(), recording);
            session.timeline.begin();
            lastAdvance = System.nanoTime();
        } catch (Exception error) {
            log.accept("Replay Viewer could not open " + entry.name() + ": " + error);
            closeReplay();
        }
    }

    private void advance() {
        long now = System.nanoTime();
        double elapsed = (now - lastAdvance) / 1e6;
        lastAdvance = now;
        if (session == null || capture != null) return;
        try {
            session.timeline.advance(elapsed);
        } catch (Exception error) {
            fail(error);
        }
    }

    /** Seeks from the controls screen, which a seek back closes by rebuilding the world. */
    private void seek(double time) {
        if (session == null) return;
        boolean back = time < session.timeline.time();
        try {
            session.timeline.seek(time);
        } catch (Exception error) {
            fail(error);
            return;
        }
        if (back) bridge.showScreen(null);
    }

    private void fail(Exception error) {
        log.accept("Replay Viewer stopped the replay: " + error);
        closeReplay();
    }

    /** Leaves the replay: the playback closes and the game returns to its menu. */
    void closeReplay() {
        stopExport();
        Session open = session;
        session = null;
        if (open != null && open.playback != null) {
            try {
                open.playback.close();
            } catch (RuntimeException error) {
                log.accept("Replay Viewer could not close the replay world: " + error);
            }
            // With no world left, closing the screen brings up the game's main menu.
            if (game != null) game.closeScreen();
        }
    }

    // Export.

    private void startExport() {
        if (session == null || capture != null) return;
        session.timeline.paused(false);
        session.camera.locked(true);
        exportWarmup = true;
        if (game != null) game.closeScreen();
    }

    private void exportTick() {
        try {
            if (exportWarmup) {
                exportWarmup = false;
                String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                capture = FrameCapture.start(folder().resolve(session.name + "-frames-" + stamp));
                log.accept("Replay Viewer exporting to " + capture.folder());
                return;
            }
            capture.write(bridge.readFrame());
            session.timeline.advance(EXPORT_STEP / session.timeline.speed());
            if (session.timeline.ended() || Keyboard.isKeyDown(Keyboard.KEY_ESCAPE)) {
                log.accept("Replay Viewer exported " + capture.frames() + " frames");
                stopExport();
            }
        } catch (Exception error) {
            log.accept("Replay Viewer export failed: " + error);
            stopExport();
        }
    }

    private void stopExport() {
        exportWarmup = false;
        if (capture != null) FrameCapture.stop(capture);
        capture = null;
        if (session != null) session.camera.locked(false);
    }

    // The screen.

    public void replayScreenDraw(int mouseX, int mouseY, int width, int height, float partialTicks) {
        if (game == null || width <= 0 || height <= 0) return;
        int[] frame = game.framebufferSize();
        Renderer r = renderer();
        if (r == null) return;
        float scale = (float) frame[0] / width;
        float mx = mouseX * scale, my = mouseY * scale;
        hits.clear();
        r.begin(frame[0], frame[1]);
        try {
            if (session == null) drawCenter(r, frame[0], frame[1], mx, my);
            else drawControls(r, frame[0], frame[1], mx, my);
        } finally {
            r.end();
        }
    }

    public void replayScreenMouseClicked(int mouseX, int mouseY, int button) {
        if (button != 0 || game == null) return;
        float[] at = scaled(mouseX, mouseY);
        if (session != null && timelineW > 0 && at[0] >= timelineX && at[0] <= timelineX + timelineW
                && timelineHit(at[1])) {
            draggingTimeline = true;
            dragFraction = (at[0] - timelineX) / timelineW;
            return;
        }
        for (Hit hit : new ArrayList<>(hits)) {
            if (hit.contains(at[0], at[1])) {
                hit.action.run();
                return;
            }
        }
    }

    public void replayScreenMouseReleased(int mouseX, int mouseY, int button) {
        if (!draggingTimeline) return;
        draggingTimeline = false;
        // Seeking back rebuilds the world, so it happens once, where the drag ends.
        if (session != null) seek(dragFraction * session.timeline.duration());
    }

    public void replayScreenMouseInput(int width, int height) {
        if (draggingTimeline && timelineW > 0 && game != null) {
            // Mouse events count display pixels, which are the framebuffer's.
            float x = Mouse.getEventX();
            dragFraction = Math.max(0, Math.min(1, (x - timelineX) / timelineW));
        }
        int wheel = Mouse.getEventDWheel();
        if (session == null && wheel != 0) {
            scrollRow = Math.max(0, Math.min(Math.max(0, entries.size() - 1), scrollRow - Integer.signum(wheel)));
        }
    }

    /** Space pauses, the arrows seek or choose, Enter opens, H toggles the HUD; Escape is left to the game. */
    public boolean replayScreenKeyTyped(char character, int keyCode) {
        if (session != null) {
            switch (keyCode) {
                case Keyboard.KEY_SPACE: togglePause(); return true;
                case Keyboard.KEY_LEFT: seek(session.timeline.time() - SEEK_STEP); return true;
                case Keyboard.KEY_RIGHT: seek(session.timeline.time() + SEEK_STEP); return true;
                case Keyboard.KEY_H:
                    hideHud.set(!hideHud.isOn());
                    if (savePreferences != null) savePreferences.run();
                    return true;
                default: return false;
            }
        }
        switch (keyCode) {
            case Keyboard.KEY_UP: select(selected - 1); return true;
            case Keyboard.KEY_DOWN: select(selected + 1); return true;
            case Keyboard.KEY_RETURN:
                if (selected >= 0 && selected < entries.size()) open(entries.get(selected));
                return true;
            default: return false;
        }
    }

    public void replayScreenClosed() {
        draggingTimeline = false;
        hits.clear();
    }

    private void togglePause() {
        if (session == null) return;
        session.timeline.paused(!session.timeline.paused());
        lastAdvance = System.nanoTime();
    }

    private void select(int index) {
        if (entries.isEmpty()) return;
        selected = Math.max(0, Math.min(entries.size() - 1, index));
        if (selected < scrollRow) scrollRow = selected;
    }

    private void drawCenter(Renderer r, int width, int height, float mx, float my) {
        float w = Math.min(720, width - 40), h = Math.min(520, height - 40);
        float x = (width - w) / 2, y = (height - h) / 2;
        r.rect(0, 0, width, height, scrim());
        r.rounded(x, y, w, h, 10, window());
        r.text(r.title, "Replay Center", x + 20, y + 18, text());
        float rowH = 44, listY = y + 64, listH = h - 64 - 60;
        if (entries.isEmpty()) {
            r.text(r.body, "No replays yet. Turn on Replay Mod and join a world to record one.", x + 20, listY + 8, dim());
        }
        int rows = (int) (listH / rowH);
        for (int i = scrollRow; i < entries.size() && i < scrollRow + rows; i++) {
            ReplayFile.Entry entry = entries.get(i);
            float ry = listY + (i - scrollRow) * rowH;
            boolean hover = mx >= x + 12 && mx < x + w - 12 && my >= ry && my < ry + rowH - 4;
            if (i == selected) r.rounded(x + 12, ry, w - 24, rowH - 4, 6, accent() & 0x00ffffff | 0x55000000);
            else if (hover) r.rounded(x + 12, ry, w - 24, rowH - 4, 6, 0x22ffffff);
            r.text(r.body, entry.name(), x + 22, ry + 4, text());
            r.text(r.caption, describe(entry.meta), x + 22, ry + 22, dim());
            final int index = i;
            hits.add(new Hit(x + 12, ry, w - 24, rowH - 4, () -> {
                if (selected == index) open(entries.get(index));
                else selected = index;
            }));
        }
        float by = y + h - 48;
        button(r, "Open", x + w - 240, by, 104, mx, my, () -> {
            if (selected >= 0 && selected < entries.size()) open(entries.get(selected));
        });
        button(r, "Close", x + w - 124, by, 104, mx, my, () -> game.closeScreen());
    }

    private void drawControls(Renderer r, int width, int height, float mx, float my) {
        ReplayTimeline timeline = session.timeline;
        float barH = 64, y = height - barH;
        r.rect(0, y, width, barH, window());
        float bx = 12, by = y + 14;
        button(r, timeline.paused() ? "Play" : "Pause", bx, by, 84, mx, my, this::togglePause);
        button(r, speedLabel(timeline.speed()), bx + 92, by, 64, mx, my, timeline::nextSpeed);
        button(r, "Export", width - 200, by, 90, mx, my, this::startExport);
        button(r, "Exit", width - 102, by, 90, mx, my, () -> {
            closeReplay();
            openReplayCenter();
        });
        float duration = Math.max(1, timeline.duration());
        float shown = draggingTimeline ? dragFraction * duration : (float) timeline.time();
        String clock = clock(shown) + " / " + clock(duration);
        float clockW = r.value.width(clock);
        timelineX = bx + 172;
        timelineW = Math.max(40, width - 212 - clockW - 16 - timelineX);
        float ty = y + barH / 2 - 4;
        r.rounded(timelineX, ty, timelineW, 8, 4, 0x44ffffff);
        r.rounded(timelineX, ty, timelineW * Math.min(1, shown / duration), 8, 4, accent());
        r.text(r.value, clock, timelineX + timelineW + 12, y + barH / 2 - 9, text());
        r.text(r.caption, session.name + "  ·  camera speed " + String.format("%.2f", session.camera.speed())
                + "  ·  space pause, arrows seek, H HUD", 12, y - 22, text());
    }

    private boolean timelineHit(float y) {
        int[] frame = game.framebufferSize();
        float barTop = frame[1] - 64;
        return y >= barTop + 16 && y <= frame[1] - 16;
    }

    private void button(Renderer r, String label, float x, float y, float w, float mx, float my, Runnable action) {
        float h = 36;
        boolean hover = mx >= x && my >= y && mx < x + w && my < y + h;
        r.rounded(x, y, w, h, 6, hover ? accent() : tile());
        r.textCentered(r.label, label, x, y, w, h, text());
        hits.add(new Hit(x, y, w, h, action));
    }

    private Renderer renderer() {
        if (renderer == null) {
            Renderer created = new Renderer(new Theme(), game.gameText());
            try {
                created.init();
            } catch (RuntimeException | LinkageError error) {
                log.accept("Replay Viewer cannot draw its screen: " + error);
                return null;
            }
            renderer = created;
        }
        return renderer;
    }

    private float[] scaled(int mouseX, int mouseY) {
        int[] frame = game.framebufferSize();
        int[] size = game.scaledSize();
        float scale = size[0] <= 0 ? 1 : (float) frame[0] / size[0];
        return new float[]{mouseX * scale, mouseY * scale};
    }

    private int window() { return style != null ? style.window.argb() : 0xf00f1116; }

    private int tile() { return style != null ? style.tile.argb() : 0xe01b1e25; }

    private int scrim() { return style != null ? style.scrim.argb() : 0x73000000; }

    private int text() { return style != null ? style.text.get() | 0xff000000 : 0xfff1f3f7; }

    private int dim() { return text() & 0x00ffffff | 0x99000000; }

    private int accent() { return (style != null ? style.accent.get() : 0x3d7eff) | 0xff000000; }

    // Text.

    /** "12 Mar 2026 14:05 · 3:20 · play.example.net", or "Singleplayer" in place of the server. */
    static String describe(ReplayFile.Meta meta) {
        String where = meta.singleplayer ? "Singleplayer" : meta.serverName.isEmpty() ? "Server" : meta.serverName;
        return new SimpleDateFormat("d MMM yyyy HH:mm").format(new Date(meta.date)) + "  ·  "
                + clock(meta.duration) + "  ·  " + where;
    }

    /** Minutes and seconds, "3:05"; hours once reached, "1:00:00". */
    static String clock(double millis) {
        long seconds = (long) Math.max(0, millis) / 1000;
        return seconds >= 3600
                ? String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private static String speedLabel(double speed) {
        return (speed == Math.floor(speed) ? String.valueOf((int) speed) : String.valueOf(speed)) + "x";
    }

    private Path folder() {
        Path root = game == null ? null : game.gameDirectory();
        return (root == null ? Path.of(".") : root).resolve("replays");
    }
}
