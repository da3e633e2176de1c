/*
 * Shows clicks per second of the left mouse button and, optionally, the right one. Each frame the
 * buttons are polled and a press is counted when a button goes down; the rate is the number of
 * presses in the last second. Clicks in menus are not counted.
 */
package neutron.core.module.hud;

import java.util.ArrayDeque;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

import org.lwjgl.input.Mouse;

/** Left (and right) clicks per second. */
public final class CpsModule extends HudElement {
    private final BoolSetting right = register(new BoolSetting("Show Right Click", true));
    private final HudFormat display = new HudFormat(this, style, "CPS", "{value} {label}",
            "{label} = unit, {value} left (| right) rate, {left}, {right}");
    private final ClickRate leftClicks = new ClickRate();
    private final ClickRate rightClicks = new ClickRate();

    public CpsModule(GameAccess game) {
        super(game, "CPS", "Shows your clicks per second.", Category.HUD,
                88f, 84f, HudLayout.Anchor.BOTTOM_RIGHT, -18f, -100f, -1);
    }

    @Override
    protected void onDisable() {
        leftClicks.clear();
        rightClicks.clear();
    }

    @Override
    protected void drawHud(Renderer renderer, int screenWidth, int screenHeight, float partialTicks) {
        long now = System.nanoTime();
        boolean polling = Mouse.isCreated() && !game.isScreenOpen();
        int left = leftClicks.sample(polling && Mouse.isButtonDown(0), now);
        int rightRate = rightClicks.sample(polling && Mouse.isButtonDown(1), now);
        String l = Integer.toString(left), r = Integer.toString(rightRate);
        String value = right.isOn() ? l + " | " + r : l;
        drawSingleValue(renderer, screenWidth, screenHeight, boxWidth.getFloat(), display, color(),
                display.row("CPS", value, "left", l, "right", r));
    }

    /** Presses of one button within the last second, counted from polled button states. */
    static final class ClickRate {
        private static final long WINDOW = 1_000_000_000L;
        private final ArrayDeque<Long> presses = new ArrayDeque<>();
        private boolean down;

        /** Records a press when the button went down since the last sample; returns the rate. */
        int sample(boolean buttonDown, long nanos) {
            if (buttonDown && !down) presses.addLast(nanos);
            down = buttonDown;
            while (!presses.isEmpty() && nanos - presses.peekFirst() >= WINDOW) presses.removeFirst();
            return presses.size();
        }

        void clear() {
            presses.clear();
            down = false;
        }
    }
}
