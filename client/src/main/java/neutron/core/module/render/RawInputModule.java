/*
 * Raw Input: mouse look from LWJGL's own deltas only while the cursor is really captured. After
 * the game grabs the cursor (closing a menu, regaining focus) the first deltas carry the jump of
 * re-centring the pointer, which vanilla turns the camera by; the module drops them, and it drops
 * any motion that arrives while the game does not hold the pointer. No native raw-device library
 * is part of this build (neutron.boot.RawInput keeps no state), so the deltas stay LWJGL's.
 * The Controls screen gets a "Raw Input: ON/OFF" button that toggles the module.
 */
package neutron.core.module.render;

import java.util.List;
import java.util.function.Consumer;

import neutron.core.game.GameAccessImpl;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;

final class RawInputModule extends Module {
    private final RenderAccess.RawMouse access;
    private final Consumer<String> log;
    private final NumberSetting settle;

    /** Samples still to drop after the last grab. */
    private int discard;
    /** The button added to the open Controls screen and that screen's list; null when none. */
    private Object button;
    private List<Object> buttons;

    RawInputModule(GameAccessImpl game, RenderAccess.RawMouse access, Consumer<String> log) {
        super(game, "Raw Input", "Ignore the pointer jump after the cursor is captured", Category.PLAYER);
        this.access = access;
        this.log = log;
        this.settle = register(new NumberSetting("Settle Samples", 1D, 5D, 1D, 1D));
    }

    /**
     * How many samples to drop and whether this one is dropped, as {dropThis, remaining}: a
     * sample without motion does not use up the allowance, one with motion does.
     */
    static int[] settle(int remaining, boolean moved) {
        if (remaining <= 0) return new int[] { 0, 0 };
        return moved ? new int[] { 1, remaining - 1 } : new int[] { 0, remaining };
    }

    /** Runs after the mouse helper read LWJGL's deltas for this frame. */
    void sample(Object helper) {
        if (!access.grabbed()) {
            access.setMotion(helper, 0, 0);
            return;
        }
        int[] step = settle(discard, access.vanillaMoved(helper));
        discard = step[1];
        if (step[0] == 1) access.setMotion(helper, 0, 0);
    }

    /** The game just captured the cursor. */
    void onGrab() {
        discard = (int) settle.getDouble();
    }

    /** Adds the toggle button to a freshly built Controls screen. */
    void addButton(Object screen) {
        removeButton();
        Object created = access.newButton(screen);
        access.updateButton(created, status(), true);
        buttons = access.buttons(screen);
        buttons.add(created);
        button = created;
    }

    /** A Controls button was pressed; ours toggles the module by name. */
    void click(Object pressed, Consumer<String> toggle) {
        if (pressed == null || pressed != button) return;
        toggle.accept(getName());
        access.updateButton(button, status(), true);
        if (log != null) log.accept("Raw Input " + status());
    }

    /** Takes the button off the Controls screen it was added to. */
    void removeButton() {
        if (buttons != null && button != null) buttons.remove(button);
        buttons = null;
        button = null;
    }

    @Override
    protected void onDisable() {
        discard = 0;
    }

    private String status() {
        return isEnabled() ? "ON" : "OFF";
    }
}
