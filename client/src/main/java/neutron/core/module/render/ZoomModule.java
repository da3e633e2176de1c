/*
 * Hold-to-zoom for the world camera, where fieldOfView, mouseSensitivity and mouseWheel each
 * refresh held state through updateInput before answering, so every answer reflects the key at
 * call time and not only the last tick. While held, fieldOfView divides the base angle by a
 * divisor smoothed toward the zoom amount plus a wheel offset, and the wheel shifts that offset
 * instead of reaching vanilla. Losing input, an unbound key or pressing the native zoom key resets
 * all state.
 */
package neutron.core.module.render;

import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;

import neutron.core.features.zoom.ZoomMath;
import neutron.core.game.GameAccess;
import neutron.core.game.GameAccessImpl;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

final class ZoomModule extends Module {
    private final BooleanSupplier inputActive;
    private final IntSupplier nativeKey;
    private final IntPredicate pressed;

    private final KeybindSetting holdKey;
    private final NumberSetting amount;
    private final BoolSetting smooth;
    private final BoolSetting scroll;
    private final BoolSetting reduceSensitivity;

    private boolean held;
    private float wheelOffset;
    private float divisor = 1F;
    private long lastSample;

    /**
     * Input counts only in a world with no screen open and access reporting focus; nativeKey stays
     * null unless a native zoom exists, and that choice also sets the description and default
     * bind.
     */
    ZoomModule(GameAccessImpl game, RenderAccess.Zoom access) {
        this(
                game,
                () -> game != null
                        && game.isInWorld()
                        && !game.hasOpenScreen()
                        && access != null
                        && access.focused(),
                access == null || !access.hasNativeZoom() ? null : access::nativeZoomKey,
                key -> isHeld(key, Keyboard::isKeyDown, Mouse::isButtonDown));
    }

    /**
     * When a native zoom key exists the hold key defaults to 0 (unbound), so zoom stays inert
     * until the user binds one; the module starts enabled.
     */
    ZoomModule(GameAccess game, BooleanSupplier inputActive, IntSupplier nativeKey,
               IntPredicate pressed) {
        super(game, "Zoom", nativeKey == null
                ? "Hold a key to zoom the world camera"
                : "OptiFine Zoom takes priority. Bind a different key in Controls → Neutron → Zoom.",
                Category.RENDER);
        this.holdKey = register(new KeybindSetting("Hold Key", nativeKey == null ? Keyboard.KEY_C : 0, true));
        this.amount = register(new NumberSetting("Zoom", 1.5D, 12D, 0.25D, 4D));
        this.smooth = register(new BoolSetting("Smooth", true));
        this.scroll = register(new BoolSetting("Scroll to Adjust", true));
        this.reduceSensitivity = register(new BoolSetting("Reduce Sensitivity", true));
        this.inputActive = inputActive;
        this.nativeKey = nativeKey;
        this.pressed = pressed;
        setEnabled(true);
    }

    @Override
    public void onTick() {
        updateInput();
    }

    @Override
    protected void onDisable() {
        resetZoom();
    }

    private void resetZoom() {
        held = false;
        wheelOffset = 0F;
        divisor = 1F;
        lastSample = 0L;
    }

    /**
     * Any blocking condition resets the divisor to 1 too, so zoom cuts off at once instead of
     * easing out.
     */
    private void updateInput() {
        int key = holdKey.get();
        if (key == 0 || !inputActive.getAsBoolean()
                || nativeKey != null && pressed.test(nativeKey.getAsInt())) {
            resetZoom();
            return;
        }
        held = pressed.test(key);
        // A plain release keeps the divisor, so fieldOfView still eases it back to 1.
        if (!held) wheelOffset = 0F;
    }

    /** Negative codes from -100 map to mouse buttons, positive codes to keyboard keys. */
    static boolean isHeld(int code, IntPredicate keyboard, IntPredicate mouse) {
        // Codes -100..-1 test mouse buttons 0..99 (e.g. -99 is button 1), 1..255 test keys, and
        // anything else is never held.
        if (code >= -100 && code < 0) return mouse.test(code + 100);
        return code > 0 && code < 256 && keyboard.test(code);
    }

    float mouseSensitivity(float vanilla) {
        if (!reduceSensitivity.isOn()) return vanilla;
        updateInput();
        return held ? vanilla * 0.5F : vanilla;
    }

    int mouseWheel(int vanilla) {
        if (!scroll.isOn() || vanilla == 0) return vanilla;
        updateInput();
        if (!held) return vanilla;
        // A delta counts as at least one notch: 30 and 120 give 1, -240 gives -2; each notch moves
        // zoom 0.5 within the setting's range, and returning 0 swallows the scroll.
        float wheels = Math.copySign(Math.max(1F, Math.abs(vanilla / 120F)), vanilla);
        float next = clamp(amount.getFloat() + wheelOffset + 0.5F * wheels);
        wheelOffset = next - amount.getFloat();
        return 0;
    }

    float fieldOfView(float base, boolean worldCamera) {
        if (!worldCamera) return base;
        updateInput();
        float target = ZoomMath.target(held, amount.getFloat(), wheelOffset,
                (float) amount.getMin(), (float) amount.getMax());
        long now = System.nanoTime();
        // The first sample after a reset assumes one 60 Hz frame; later gaps cap at 0.1 s so a
        // stall cannot jump the zoom in one step.
        double seconds = lastSample == 0L ? 1D / 60D : Math.min(0.1, (now - lastSample) * 1.0E-9);
        lastSample = now;
        divisor = ZoomMath.smooth(divisor, target, seconds, smooth.isOn());
        return base / divisor;
    }

    private float clamp(float value) {
        return Math.max((float) amount.getMin(), Math.min((float) amount.getMax(), value));
    }
}
