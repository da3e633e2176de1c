/*
 * Keeps the game's sprint binding pressed, and optionally sneak, while the player is in a world
 * with no screen open and the window focused, and scales flight speed while flying. Every tick
 * calls updateBindings, which presses the bindings or releases them when input is not accepted. On
 * release, the physical key state is read through PhysicalInput so that a key the player is really
 * holding stays pressed. The sprintHeld, sneakHeld and sneakHandbackPending flags record what this
 * module pressed, so release touches only those bindings. drawHud renders one or two status rows
 * built by SprintReadout.
 */
package neutron.core.module.hud;

import java.lang.reflect.Field;
import java.util.List;

import neutron.core.features.togglesprint.SprintReadout;
import neutron.core.game.GameAccess;
import neutron.core.game.GameAccessImpl;
import neutron.core.game.PlayerState;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

/** Holds sprint, optionally sneak, and boosts flight speed while flying. */
public final class ToggleSprintModule extends HudElement {
    private final HudFormat display = new HudFormat(this, style, "", "{label}{value}",
        "Each status: {label} prefix, {value} Sprint or Sneak Text, {state} Sprint or Sneak");
    private final BoolSetting toggleSneak = register(new BoolSetting("Toggle Sneak", false));
    private final BoolSetting flyBoost = register(new BoolSetting("Fly Boost", false));
    private final NumberSetting flyBoostSpeed = register(new NumberSetting("Fly Boost Speed", 1.2, 3.0, 0.1, 1.6));
    private final BoolSetting showSneak = register(new BoolSetting("Show Sneak", true));
    private final StringSetting sprintText = register(new StringSetting("Sprint Text", "[Sprinting (Toggled)]", 80));
    private final StringSetting sneakText = register(new StringSetting("Sneak Text", "[Sneaking (Toggled)]", 80));

    /**
     * Null when game is not a GameAccessImpl. Focus is then treated as given, and released
     * bindings are set unpressed instead of taking the physical key state.
     */
    private final PhysicalInput input;
    private boolean sprintHeld;
    private boolean sneakHeld;
    /**
     * Set when sneak was released while input was not accepted. The next focused release, or an
     * update with sneak untoggled, then restores the physical sneak key state.
     */
    private boolean sneakHandbackPending;

    public ToggleSprintModule(GameAccess game) {
        // Only a GameAccessImpl exposes the game objects that VanillaInput reflects on, so other
        // implementations get no physical input.
        this(game, game instanceof GameAccessImpl ? new VanillaInput((GameAccessImpl) game) : null);
    }

    ToggleSprintModule(GameAccess game, PhysicalInput input) {
        super(game, "Toggle Sprint", "Sprints without holding the key, with optional sneak and fly boost.",
            Category.MOVEMENT, 33, 80, HudLayout.Anchor.BOTTOM_LEFT, 24, -145, -1);
        this.input = input;
    }

    protected void onEnable() {
        updateBindings();
    }

    protected void onDisable() {
        // Passing whether input is accepted lets release poll real keys only when focused; an
        // unfocused release would flag a sneak handback, which the next line clears.
        releaseBindings(acceptsInput());
        sneakHandbackPending = false;
        game.setFlySpeedMultiplier(1.0F);
    }

    private boolean acceptsInput() {
        // Bindings are only held while in a world, with no screen open and the window focused.
        return game.isInWorld() && !game.isScreenOpen() && (input == null || input.focused());
    }

    /**
     * Hands each binding this module pressed back to the player. When focused, the binding takes
     * the real key state; otherwise it is set unpressed. Example: sprint and sneak held, window
     * unfocused, so both are set false and sneakHandbackPending becomes true.
     */
    private void releaseBindings(boolean focused) {
        boolean poll = focused && input != null;
        if (sprintHeld) {
            game.setSprintPressed(poll && input.down(false));
            sprintHeld = false;
        }
        // A pending handback is acted on only when focused, so an unfocused call with sneak not
        // held leaves the flag in place.
        if (sneakHeld || (focused && sneakHandbackPending)) {
            game.setSneakPressed(poll && input.down(true));
            sneakHeld = false;
            // Released without focus: hand the physical sneak key back once focus returns.
            sneakHandbackPending = !focused;
        }
    }

    /**
     * Runs on enable and on every tick, so the bindings are pressed again each tick while input is
     * accepted.
     */
    private void updateBindings() {
        if (!acceptsInput()) {
            // Released as if unfocused: real keys are not read and a held sneak is deferred to a
            // handback.
            releaseBindings(false);
            return;
        }
        game.setSprintPressed(true);
        sprintHeld = true;
        if (toggleSneak.isOn()) {
            game.setSneakPressed(true);
            sneakHeld = true;
        } else if (sneakHeld || sneakHandbackPending) {
            game.setSneakPressed(input != null && input.down(true));
            sneakHeld = false;
            sneakHandbackPending = false;
        }
    }

    public void onTick() {
        updateBindings();
        // Outside a world, updateBindings has already released everything, because acceptsInput
        // requires being in a world; only the multiplier still needs resetting.
        if (!game.isInWorld()) {
            game.setFlySpeedMultiplier(1.0F);
            return;
        }
        if (flyBoost.isOn()) {
            PlayerState state = game.playerState();
            // A null player state counts as not flying. With the default setting the multiplier is
            // 1.6 while flying and 1.0 otherwise.
            game.setFlySpeedMultiplier(state != null && state.flying ? flyBoostSpeed.getFloat() : 1.0F);
        } else {
            game.setFlySpeedMultiplier(1.0F);
        }
    }

    /** Physical focus and key state, read directly from the window and input devices. */
    interface PhysicalInput {
        boolean focused();

        boolean down(boolean sneak);
    }

    /**
     * Reads the focus flag and binding key codes from the game object by reflection, with member
     * names resolved through the mappings. All field lookups happen once in the constructor, and
     * any reflective failure becomes an IllegalStateException.
     */
    private static final class VanillaInput implements PhysicalInput {
        private final Object minecraft;
        private final Field focus;
        private final Field settings;
        private final Field sprint;
        private final Field sneak;
        private final Field code;

        VanillaInput(GameAccessImpl game) {
            this.minecraft = game.visualMinecraft();
            neutron.core.mapping.Mappings mappings = game.visualMappings();
            try {
                Class<?> mc = minecraft.getClass();
                focus = mc.getField(Mappings.Member.GAME_FOCUS.in(mappings));
                settings = mc.getField(Mappings.Member.SETTINGS.in(mappings));
                Class<?> options = settings.getType();
                sprint = options.getField(Mappings.Member.KEY_BIND_SPRINT.in(mappings));
                sneak = options.getField(Mappings.Member.KEY_BIND_SNEAK.in(mappings));
                // The key code field is looked up as declared on the key binding type (taken from
                // the sprint field's type) and made accessible, so it may be non-public.
                code = sprint.getType().getDeclaredField(Mappings.Member.KEY_CODE.in(mappings));
                code.setAccessible(true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean focused() {
            try {
                // Requires both the game's focus flag and an active display.
                return focus.getBoolean(minecraft) && Display.isActive();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean down(boolean kind) {
            try {
                // The options object is read from the game object on every call rather than
                // cached, so a replaced options object is picked up.
                Object binding = (kind ? sneak : sprint).get(settings.get(minecraft));
                // A null binding reads as key 0, which fails the keyboard range check and reports
                // not down.
                int key = binding == null ? 0 : code.getInt(binding);
                if (key < 0) {
                    // Negative codes are mouse buttons offset by 100: -100 gives button 0 and -99
                    // gives button 1. The result must be below the mouse's button count.
                    int button = key + 100;
                    return button >= 0 && Mouse.isCreated() && button < Mouse.getButtonCount()
                        && Mouse.isButtonDown(button);
                }
                // Keyboard codes count only from 1 to 255; 0 and anything above report not down.
                return key > 0 && key < 256 && Keyboard.isCreated() && Keyboard.isKeyDown(key);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected void drawHud(Renderer renderer, int screenWidth, int screenHeight, float partialTicks) {
        if (!game.isInWorld()) {
            return;
        }

        List<SprintReadout.Row> rows = SprintReadout.rows(toggleSneak.isOn(), showSneak.isOn(),
            sprintText.get(), sneakText.get());
        HudFormat.Line[] text = new HudFormat.Line[rows.size()];
        int[] colors = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            SprintReadout.Row row = rows.get(i);
            // The label is empty and {state} receives the row's Sprint or Sneak name.
            text[i] = display.row("", row.text, "state", row.state);
            // The Sprint row uses the full color, and the Sneak row a faded copy of it.
            colors[i] = i == 0 ? color() : Theme.fade(color(), 0.65F);
        }
        drawValues(renderer, screenWidth, screenHeight, renderer.caption, display, colors, text);
    }
}
