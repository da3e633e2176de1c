/*
 * Freelook: while its key is held (or toggled on) the mouse turns a free camera instead of the
 * player, so one can look around without changing where one walks or aims. frame() runs at the
 * start of every rendered frame and starts or ends the free camera; turn() takes the mouse turn
 * that would rotate the player; yaw(), pitch() and perspective() answer every camera read the
 * freelook hooks route here (camera, billboards, terrain culling, particles, hand and entities).
 */
package neutron.core.module.mods.freelook;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class FreelookModule extends Module {
    /** Degrees per unit of mouse turn, the factor the game applies in its own setAngles. */
    static final float TURN_SCALE = 0.15F;

    private final RenderAccess.Freelook access;
    private final KeybindSetting key;
    private final ModeSetting mode;
    private final ModeSetting view;
    private final BoolSetting invert;

    private boolean active;
    private boolean toggled;
    private boolean wasDown;
    private Object player;
    private float yaw;
    private float pitch;

    public FreelookModule(GameAccess game, RenderAccess.Freelook access) {
        super(game, "Freelook", "Hold a key to look around without turning", Category.PLAYER);
        this.access = access;
        this.key = register(new KeybindSetting("Key", Keyboard.KEY_LMENU, true));
        this.mode = register(new ModeSetting("Mode", new String[] { "Hold", "Toggle" }, "Hold"));
        this.view = register(new ModeSetting("View", new String[] { "Third Person", "First Person" },
                "Third Person"));
        this.invert = register(new BoolSetting("Invert Pitch", false));
    }

    /**
     * The camera angles after one mouse turn: yaw grows by dx, pitch falls by dy (rises when
     * inverted), both scaled like the game's own turn, and pitch stays within -90..90.
     */
    static float[] turned(float yaw, float pitch, float dx, float dy, boolean invert) {
        float nextPitch = pitch + (invert ? dy : -dy) * TURN_SCALE;
        return new float[] { yaw + dx * TURN_SCALE, Math.max(-90F, Math.min(90F, nextPitch)) };
    }

    /** Starts or ends the free camera for this frame. */
    public void frame(boolean displayActive) {
        Object focused = access.focusedPlayer();
        boolean down = displayActive && held(key.get());
        if ("Toggle".equals(mode.get())) {
            if (down && !wasDown) toggled = !toggled;
        } else {
            toggled = down;
        }
        wasDown = down;
        boolean next = toggled && focused != null && displayActive
                && (game == null || !game.isScreenOpen());
        if (next && !active) {
            player = focused;
            yaw = access.yaw(focused);
            pitch = access.pitch(focused);
        }
        if (next != active) {
            active = next;
            if (!active) {
                toggled = false;
                player = null;
            }
            access.refreshTerrain();
        }
    }

    public boolean active() {
        return active;
    }

    /** True when the turn went to the free camera and the player must not rotate. */
    public boolean turn(Object entity, float dx, float dy) {
        if (!active || entity != player) return false;
        float[] angles = turned(yaw, pitch, dx, dy, invert.isOn());
        yaw = angles[0];
        pitch = angles[1];
        return true;
    }

    public float yaw(float vanilla) {
        return active ? yaw : vanilla;
    }

    public float pitch(float vanilla) {
        return active ? pitch : vanilla;
    }

    /** The chosen view (1 behind, 0 first person) while active, else vanilla's. */
    public int perspective(int vanilla) {
        if (!active) return vanilla;
        return "First Person".equals(view.get()) ? 0 : 1;
    }

    @Override
    protected void onDisable() {
        if (active) {
            active = false;
            player = null;
            access.refreshTerrain();
        }
        toggled = false;
        wasDown = false;
    }

    /** Codes -100..-1 are mouse buttons 0..99, positive codes keyboard keys, 0 unbound. */
    private static boolean held(int code) {
        if (code >= KeybindSetting.MOUSE_OFFSET && code < 0) return Mouse.isButtonDown(code - KeybindSetting.MOUSE_OFFSET);
        return code > 0 && code < 256 && Keyboard.isKeyDown(code);
    }
}
