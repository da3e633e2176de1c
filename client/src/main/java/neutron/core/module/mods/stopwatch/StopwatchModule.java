/*
 * A HUD stopwatch: one key starts and stops it, another sets it back to zero. The keys work only
 * in a world with no screen open, so typing in chat does not start it. The time is drawn with the
 * running flag in the text colour and the stopped time dimmed.
 */
package neutron.core.module.mods.stopwatch;

import org.lwjgl.input.Keyboard;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

public final class StopwatchModule extends HudElement {
    private final HudFormat display = new HudFormat(this, "Stopwatch", "{label}: {value}");
    private final KeybindSetting startStop = register(new KeybindSetting("Start/Stop Key", Keyboard.KEY_P));
    private final KeybindSetting reset = register(new KeybindSetting("Reset Key", Keyboard.KEY_O));
    private final BoolSetting resetOnDisable = register(new BoolSetting("Reset When Disabled", false));
    private final Stopwatch watch = new Stopwatch();

    public StopwatchModule(GameAccess game) {
        super(game, "Stopwatch", "Times anything with a start/stop key and a reset key.", Category.HUD,
                50, 30, HudLayout.Anchor.TOP, 0, 60, -1);
    }

    @Override
    public void onKeyPressed(int keyCode) {
        if (!game.isInWorld() || game.isScreenOpen()) return;
        // A key bound to both actions only starts and stops.
        if (keyCode == startStop.get()) watch.toggle(now());
        else if (keyCode == reset.get()) watch.reset();
    }

    @Override
    protected void onDisable() {
        if (resetOnDisable.isOn()) watch.reset();
        // A running watch stops with the module and keeps its time.
        else if (watch.running()) watch.toggle(now());
    }

    @Override
    protected void drawHud(Renderer r, int w, int h, float partialTicks) {
        drawSingleValue(r, w, h, boxWidth.getFloat(), display, watch.running() ? color() : dimColor(),
                display.line(Stopwatch.format(watch.elapsed(now()))));
    }

    private static long now() {
        return System.nanoTime() / 1_000_000;
    }
}
