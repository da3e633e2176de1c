/*
 * Connects game-loop callbacks to a lazily created SendenInbox: open() creates or reuses it,
 * tick() drives it and tears everything down after sign-out, and close() releases it. Settings
 * given before open() are kept in fields and copied in when the inbox appears. Game sharing runs
 * per frame: capture() throttles to the quality's fps, then either hands a native frame read to an
 * async scaler or draws the GUI into a GameReadback, with captureScreen() finishing that frame
 * when a screen is open. Capture resources belong to the calls' current capture session and are
 * released whenever it changes or fails. Input, focus and look changes stamp lastInput, which
 * decides active and away status.
 */
package neutron.core.features.senden;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.theme.MenuStyle;
import neutron.spi.Canvas;
import neutron.spi.port.GameFrameCapture;
import neutron.spi.port.ReplayFrameCapture;
import neutron.spi.port.TextClipboard;

/** Game-side entry point for Senden chat, alerts, calls and game sharing. */
public final class SendenClient {
   private GameReadback readback;
   /**
    * The capture session the readback and native frames belong to, compared by identity each
    * frame.
    */
   private Object captureOwner;
   private GameFrameCapture nativeCapture;
   /**
    * At most one native read and its conversion are in flight at a time.
    */
   private CompletableFuture<ReplayFrameCapture.Pixels> pendingRead;
   private CompletableFuture<Void> converting;
   private ShareQuality quality = ShareQuality.DEFAULT;
   private Consumer<ShareQuality> saveQuality = value -> {};
   /**
    * Earliest clock time for the next frame, compared by subtraction so clock wrap-around still
    * orders correctly.
    */
   private long nextFrame;
   private SendenInbox inbox;
   /**
    * waitingForScreen spans from capture() to captureScreen(); publicPass is true only while
    * drawing into the readback.
    */
   private boolean waitingForScreen, publicPass;
   private int captureWidth, captureHeight;
   private Runnable settings;
   private SendenPanel panel;
   private Runnable hidePanel;
   private final LongSupplier clock;

   /** Installs a native game frame source that is used instead of GUI readback. */
   public void nativeCapture(GameFrameCapture source) {
      nativeCapture = source;
   }

   public void onQualitySelected(Consumer<ShareQuality> save) {
      saveQuality = save;
   }

   public void videoSettings(ShareQuality selected) {
      quality = selected;
      if (inbox != null) inbox.applyQuality(selected);
   }

   public boolean sharing() {
      return inbox != null && inbox.calls != null && inbox.calls.capturing();
   }

   public boolean publicPass() {
      return publicPass;
   }

   /** Starts a shared frame; when a screen is open, {@link #captureScreen} completes it. */
   public void capture(
      int width, int height, Supplier<ClassLoader> gameLoader, boolean hasScreen,
      Runnable sharedHud
   ) {
      SendenCalls calls = inbox == null ? null : inbox.calls;
      Object session = calls == null ? null : calls.captureSession();
      // A changed or ended session frees the old readback and native frames before anything else.
      if (captureOwner != session) releaseReadback();
      waitingForScreen = false;
      if (session == null) return;
      long now = clock.getAsLong();
      if (now - nextFrame < 0) return;
      // Example: at 30 fps the next frame is allowed 33_333_333 ns later.
      nextFrame = now + 1_000_000_000L / quality.fps;
      try {
         // The owner is set first so a failure below also releases native frames.
         captureOwner = session;
         if (nativeCapture != null) {
            captureNative(calls, session);
            return;
         }
         // Created lazily with the game's class loader and reused until released.
         if (readback == null) readback = new GameReadback(gameLoader.get());
         captureWidth = width;
         captureHeight = height;
         readback.beginGui(width, height);
         drawPublic(sharedHud);
         // With a screen open the frame stays unfinished until captureScreen() draws it; otherwise
         // it is sent now.
         waitingForScreen = hasScreen;
         if (!hasScreen) finishPublic(calls, session);
      } catch (Exception | LinkageError failure) {
         // Any failure is logged, releases all capture resources and notifies the calls object.
         captureFailed(calls, failure);
      }
   }

   /** Adds a newly visible screen to the already-started frame exactly once. */
   public void captureScreen(Runnable screen) {
      // Runs at most once per started frame and never from inside a public draw pass.
      if (!waitingForScreen || publicPass) return;
      waitingForScreen = false;
      SendenCalls calls = inbox == null ? null : inbox.calls;
      // The session changed since capture(), so the frame is abandoned.
      if (calls == null || calls.captureSession() != captureOwner) return;
      try {
         drawPublic(screen);
         finishPublic(calls, captureOwner);
      } catch (Exception | LinkageError failure) {
         captureFailed(calls, failure);
      }
   }

   private void drawPublic(Runnable draw) throws ReflectiveOperationException {
      // The finally block clears the flag even when drawing throws.
      publicPass = true;
      try {
         readback.drawGui(draw);
      } finally {
         publicPass = false;
      }
   }

   private void finishPublic(SendenCalls calls, Object session) throws ReflectiveOperationException {
      // Scales to the quality's height and delivers the pixels tagged with the owning session.
      readback.captureGui(captureWidth, captureHeight, quality.height, (w, h, rgb) -> calls.frame(session, w, h, rgb));
   }

   /** Draws HUD markers while the camera is active or the game is being shared. */
   public void sharingIndicator(Canvas canvas) {
      SendenCalls calls = inbox == null ? null : inbox.calls;
      if (calls != null && calls.cameraActive()) {
         // The camera marker moves below the sharing marker when both are shown.
         int top = sharing() ? 40 : 10;
         canvas.rounded(10, top, 132, 26, 5, 0xFF902F3C);
         canvas.centeredTextY("medium", 13, calls.cameraIndicator(), 21, top + 13, 0xFFFFFFFF);
      }
      if (!sharing()) return;
      canvas.rounded(10, 10, 118, 26, 5, 0xFF902F3C);
      canvas.centeredTextY("medium", 13, "Sharing game", 21, 23, 0xFFFFFFFF);
   }

   private void captureNative(SendenCalls calls, Object session) throws Exception {
      // A running conversion skips this frame; join() on a finished one rethrows its failure into
      // capture()'s handler.
      if (converting != null) {
         if (!converting.isDone()) return;
         converting.join();
      }
      // Read now so a later quality change does not affect this frame.
      int height = quality.height;
      pendingRead = nativeCapture.captureGameFrame();
      converting = pendingRead.thenAcceptAsync(frame -> {
         // Frames finishing after the session changed are dropped.
         if (session == calls.captureSession()) {
            VideoFrame.scale(frame, height, (w, h, rgb) -> calls.frame(session, w, h, rgb));
         }
      });
   }

   private void captureFailed(SendenCalls calls, Throwable failure) {
      Logger.getLogger(SendenClient.class.getName()).log(Level.WARNING, "Cannot capture Senden game frame", failure);
      releaseReadback();
      calls.captureFailed();
   }

   /**
    * Can be called repeatedly; futures are cancelled without interrupting, and native frames are
    * released only when a session owned them.
    */
   private void releaseReadback() {
      waitingForScreen = false;
      if (readback != null) readback.close();
      readback = null;
      if (converting != null) converting.cancel(false);
      if (pendingRead != null) pendingRead.cancel(false);
      pendingRead = null;
      converting = null;
      if (captureOwner != null && nativeCapture != null) nativeCapture.releaseGameFrames();
      captureOwner = null;
   }

   public VideoFrame remoteFrame() {
      return inbox == null || inbox.calls == null ? null : inbox.calls.remoteFrame();
   }

   public HudPreview participants(
      Canvas canvas, int accent, DoubleUnaryOperator physicalWidth
   ) {
      return inbox == null || inbox.calls == null
         ? null
         : CallParticipantsHud.layout(canvas, inbox, inbox.calls.peers(), accent, physicalWidth);
   }

   public static HudPreview participantExample(Canvas canvas, int accent) {
      return CallParticipantsHud.example(canvas, accent);
   }

   /** Draws a screen-share placeholder for HUD previews. */
   public static HudPreview preview(Canvas canvas) {
      return new HudPreview(256f, 144f, () -> {
         canvas.rounded(0, 0, 256, 144, 5, 0xCC202020);
         canvas.centeredTextY("medium", 13, "Senden screen share", 15, 72, 0xFFFFFFFF);
      });
   }

   public void onOpenSettings(Runnable action) {
      settings = action;
   }

   public SendenClient() {
      this(System::nanoTime);
   }

   SendenClient(LongSupplier clock) {
      this.clock = clock;
      // Starts the idle timer at construction.
      input();
   }

   boolean active() {
      return focused && !idle();
   }

   /** Idle users count as away unless they are in a call. */
   boolean away(boolean inCall) {
      return idle() && !inCall;
   }

   private boolean idle() {
      // Idle after 300 seconds without input.
      return clock.getAsLong() - lastInput >= 300_000_000_000L;
   }

   private boolean focused = true;
   private long lastInput, nextLook;
   private float yaw = Float.NaN, pitch = Float.NaN;

   private int audioKbps = 48;
   private boolean suppressNoise = true;
   private boolean pushMode, talkHeld;

   public static final List<String> AUDIO_RATES =
      Collections.unmodifiableList(Arrays.asList("48", "64", "96", "128", "192", "256", "320"));

   /** Parses GUI values; unknown rates fall back to 48 kbps. */
   public void audioProfile(Object kbps, boolean suppress) {
      // Only listed strings match, so the cast and parse see valid text; an Integer 64 or "100"
      // falls back to 48.
      audioKbps = AUDIO_RATES.contains(kbps) ? Integer.parseInt((String)kbps) : 48;
      suppressNoise = suppress;
   }

   /** Push to talk applies when chosen, or when a key is bound and voice activity is not chosen. */
   public void pushToTalk(Object mode, int binding, boolean held) {
      // Example: a null mode with binding 0 means voice activity; a null mode with any bound key
      // means push to talk.
      pushMode = "Push to talk".equals(mode) || !"Voice activity".equals(mode) && binding != 0;
      talkHeld = held;
      // Push to talk mutes while the key is released or the window is unfocused.
      if (inbox != null && inbox.calls != null) inbox.calls.pushMuted(pushMode && (!held || !focused));
   }

   public void input() {
      lastInput = clock.getAsLong();
   }

   /** Regaining focus counts as input; losing it cancels any panel drag. */
   public void focus(boolean value) {
      // Only the unfocused-to-focused transition counts as input.
      if (value && !focused) input();
      if (!value && panel != null) panel.cancelDrag();
      focused = value;
      if (inbox != null) inbox.focus(value);
   }

   /** Allows at most one look sample per second while signed in and focused. */
   public boolean sampleLook() {
      long now = clock.getAsLong();
      // Subtraction keeps the one-second throttle correct across clock wrap-around.
      if (inbox == null || !inbox.signedIn() || !focused || now - nextLook < 0) return false;
      nextLook = now + 1_000_000_000L;
      return true;
   }

   /** Any change of view direction counts as input. */
   public void look(float y, float p) {
      // The initial NaN compares unequal to everything, so the first sample always counts as
      // input.
      if (y != yaw || p != pitch) {
         yaw = y;
         pitch = p;
         input();
      }
   }

   private boolean toasts = true, sounds = true;
   private int volume = 100;
   private Path options;
   private IntConsumer saveVolume = value -> {};

   public void onVolumeSelected(IntConsumer save) {
      saveVolume = save;
   }

   /** Points alert sounds at the game's options.txt. */
   public void gameDirectory(Path root) {
      options = root == null ? null : root.resolve("options.txt");
      if (inbox != null) inbox.sounds.options = options;
   }

   /** Updates toast, sound and volume preferences. */
   public void notifications(boolean toasts, boolean sounds, int percent) {
      // Clamped to 0..100, e.g. 150 becomes 100.
      volume = Math.max(0, Math.min(100, percent));
      if (inbox != null) {
         inbox.sounds.volume = volume;
         inbox.sounds.enabled = sounds;
      }
      this.toasts = toasts;
      this.sounds = sounds;
      if (inbox != null) inbox.alerts.configure(toasts, sounds);
   }

   /** Draws alert toasts. */
   public void hud(Canvas canvas, int width, int height, MenuStyle style, int accent, float scale) {
      if (inbox != null) inbox.alerts.draw(canvas, width, height, style, accent, scale);
   }

   /**
    * Repeated calls reuse the inbox and panel but reapply stored settings and callbacks.
    */
   public void open(Runnable show, Runnable hide, TextClipboard clipboard, SendenWindow window) {
      hidePanel = hide;
      if (inbox == null) inbox = new SendenInbox();
      inbox.alerts.configure(toasts, sounds);
      inbox.sounds.options = options;
      inbox.sounds.enabled = sounds;
      inbox.sounds.volume = volume;
      input();
      inbox.applyQuality(quality);
      inbox.saveVolume = selected -> {
         // Updates the inbox, the stored field and the persisted value together.
         inbox.sounds.volume = volume = selected;
         saveVolume.accept(selected);
      };
      inbox.saveQuality = selected -> {
         quality = selected;
         saveQuality.accept(selected);
      };
      inbox.panelVisible = true;
      inbox.focus(focused);
      // The panel is built once and keeps the first hide, clipboard, settings and window values it
      // received.
      if (panel == null) panel = new SendenPanel(inbox, hide, inbox::signOut, clipboard, settings, window);
      show.run();
   }

   public SendenPanel panel() {
      // Null while the panel is dismissed, even though the inbox keeps running.
      return inbox != null && inbox.panelVisible ? panel : null;
   }

   public void tick() {
      if (inbox == null) return;
      inbox.tick();
      if (inbox.calls != null) {
         // Reapplied every tick, so a calls object that appears later picks up current audio and
         // push-to-talk state.
         inbox.calls.audioProfile(audioKbps, suppressNoise);
         inbox.calls.pushMuted(pushMode && (!talkHeld || !focused));
         inbox.calls.expireCameraView();
      }
      if (!inbox.signedOut) {
         inbox.activity(active(), away(inbox.calls != null && inbox.calls.busy()));
         return;
      }
      // Read before close() clears them, so hide runs only if the panel was showing.
      boolean visible = inbox.panelVisible;
      Runnable hide = hidePanel;
      close();
      if (visible && hide != null) hide.run();
   }

   /** Hides the panel while keeping the inbox running. */
   public void dismiss() {
      if (inbox != null) inbox.panelVisible = false;
      if (panel != null) panel.dismiss();
   }

   public void close() {
      // Capture resources are released before the inbox, and with it the calls, is closed.
      releaseReadback();
      dismiss();
      if (inbox != null) inbox.close();
      inbox = null;
      if (panel != null) panel.dispose();
      panel = null;
      hidePanel = null;
   }
}
