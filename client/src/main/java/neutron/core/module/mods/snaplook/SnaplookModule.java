/*
 * Snaplook: while its key is held (or after a toggle press) the camera shows the third-person
 * view without touching the user's saved perspective. Each frame starts at FREELOOK_FRAME, where
 * frame() writes the snap view into the game settings so every vanilla read of the perspective
 * sees it, and ends at SNAPLOOK_FRAME_END, where restorePerspective() writes the user's own value
 * back. The perspective reads that the freelook hooks route here get the snap view as well.
 */
package neutron.core.module.mods.snaplook;

import java.util.function.IntPredicate;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class SnaplookModule extends Module {

    /** The camera the module switches; RenderAccess.Snaplook implements it over the game. */
    public interface CameraAccess {
        /** The local player while the game has focus and it is the view entity, else null. */
        Object focusedPlayer();

        /** The game settings object that perspective and setPerspective read and write. */
        Object settings();

        /** 0 first person, 1 third person back, 2 third person front. */
        int perspective(Object settings);

        void setPerspective(Object settings, int value);

        /** Marks the world's render lists dirty after the view changed. */
        void refreshTerrain();
    }

    private final CameraAccess camera;
    /** Whether a key code (mouse buttons as negative codes) is held. */
    private final IntPredicate pressed;
    private final KeybindSetting key;
    private final ModeSetting mode;
    private final ModeSetting view;

    private boolean active;
    private boolean toggled;
    private boolean wasDown;
    /** Settings object and user perspective saved by frame(), restored at frame end; null when none. */
    private Object savedSettings;
    private int savedPerspective;

    public SnaplookModule(GameAccess game, CameraAccess camera) {
        this(game, camera, SnaplookModule::held);
    }

    SnaplookModule(GameAccess game, CameraAccess camera, IntPredicate pressed) {
        super(game, "Snaplook", "Hold a key to look at yourself from behind or the front",
                Category.PLAYER);
        this.camera = camera;
        this.pressed = pressed;
        this.key = register(new KeybindSetting("Key", Keyboard.KEY_X, true));
        this.mode = register(new ModeSetting("Mode", new String[] { "Hold", "Toggle" }, "Hold"));
        this.view = register(new ModeSetting("View", new String[] { "Back", "Front" }, "Back"));
    }

    /**
     * Decides for this frame whether the snap view shows. It needs a focused player, an active
     * display, no open screen and freelook not running; then the key decides (held, or toggled
     * on by a press).
     */
    public void frame(boolean displayActive, boolean freelookActive) {
        Object player = camera.focusedPlayer();
        boolean down = displayActive && pressed.test(key.get());
        if ("Toggle".equals(mode.get())) {
            if (down && !wasDown) toggled = !toggled;
        } else {
            toggled = down;
        }
        wasDown = down;
        boolean next = toggled && player != null && displayActive && !freelookActive
                && (game == null || !game.isScreenOpen());
        if (next != active) {
            active = next;
            if (!active) toggled = false;
            camera.refreshTerrain();
        }
        if (active) {
            Object settings = camera.settings();
            if (settings != null) {
                savedSettings = settings;
                savedPerspective = camera.perspective(settings);
                camera.setPerspective(settings, snapView());
            }
        }
    }

    public boolean active() {
        return active;
    }

    /** The snap view while active, else the vanilla value unchanged. */
    public int perspective(int vanilla) {
        return active ? snapView() : vanilla;
    }

    /** Writes back the perspective frame() replaced; runs whether or not the module is enabled. */
    public void restorePerspective() {
        if (savedSettings != null) {
            camera.setPerspective(savedSettings, savedPerspective);
            savedSettings = null;
        }
    }

    /** Opening or closing a screen ends a toggled snap view. */
    public void screenChanged() {
        toggled = false;
    }

    @Override
    protected void onDisable() {
        restorePerspective();
        if (active) {
            active = false;
            camera.refreshTerrain();
        }
        toggled = false;
        wasDown = false;
    }

    private int snapView() {
        return "Front".equals(view.get()) ? 2 : 1;
    }

    /** Codes -100..-1 are mouse buttons 0..99, positive codes keyboard keys, 0 unbound. */
    private static boolean held(int code) {
        if (code >= KeybindSetting.MOUSE_OFFSET && code < 0) return Mouse.isButtonDown(code - KeybindSetting.MOUSE_OFFSET);
        return code > 0 && code < 256 && Keyboard.isKeyDown(code);
    }
}
